// Paper API 替身（stand-in）：铁砧的格子与视图都并入事件本身
package org.bukkit.event.inventory;

import org.bukkit.inventory.ItemStack;

public class PrepareAnvilEvent {
    private final ItemStack firstItem;
    private final ItemStack secondItem;
    private ItemStack result;
    private int repairCost;
    /**
     * Zero unless a handler sets it, whereas Paper's default is 40.
     */
    private int maximumRepairCost;

    public PrepareAnvilEvent(ItemStack firstItem, ItemStack secondItem) {
        this.firstItem = firstItem;
        this.secondItem = secondItem;
    }

    /**
     * Both getters return the event itself, not Paper's anvil inventory and view.
     */
    public PrepareAnvilEvent getInventory() {
        return this;
    }

    public PrepareAnvilEvent getView() {
        return this;
    }

    public ItemStack getFirstItem() {
        return firstItem;
    }

    public ItemStack getSecondItem() {
        return secondItem;
    }

    public ItemStack getResult() {
        return result;
    }

    public void setResult(ItemStack result) {
        this.result = result;
    }

    public int getRepairCost() {
        return repairCost;
    }

    public void setRepairCost(int repairCost) {
        this.repairCost = repairCost;
    }

    public int getMaximumRepairCost() {
        return maximumRepairCost;
    }

    public void setMaximumRepairCost(int maximumRepairCost) {
        this.maximumRepairCost = maximumRepairCost;
    }
}
