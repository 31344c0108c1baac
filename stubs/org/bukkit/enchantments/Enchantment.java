// Paper API 替身（stand-in）：部分附魔，数值同原版
package org.bukkit.enchantments;

import org.bukkit.inventory.ItemStack;

public enum Enchantment {
    SHARPNESS(5, 1, 1, "_SWORD"),
    SMITE(5, 2, 1, "_SWORD"),
    BANE_OF_ARTHROPODS(5, 2, 1, "_SWORD"),
    PROTECTION(4, 1, 2, "_CHESTPLATE"),
    FIRE_PROTECTION(4, 2, 2, "_CHESTPLATE"),
    BLAST_PROTECTION(4, 4, 2, "_CHESTPLATE"),
    PROJECTILE_PROTECTION(4, 2, 2, "_CHESTPLATE"),
    UNBREAKING(3, 2, 0, "");

    private final int maxLevel;
    private final int anvilCost;
    // 互斥组，0 表示不与其他附魔冲突
    private final int exclusiveSet;
    // 可附魔物品的材料名后缀，且须有耐久
    private final String itemSuffix;

    Enchantment(int maxLevel, int anvilCost, int exclusiveSet, String itemSuffix) {
        this.maxLevel = maxLevel;
        this.anvilCost = anvilCost;
        this.exclusiveSet = exclusiveSet;
        this.itemSuffix = itemSuffix;
    }

    public int getMaxLevel() {
        return maxLevel;
    }

    public int getAnvilCost() {
        return anvilCost;
    }

    public boolean conflictsWith(Enchantment other) {
        return exclusiveSet != 0 && exclusiveSet == other.exclusiveSet;
    }

    /**
     * Fit is judged here by material-name suffix and durability, not by Paper's enchantable item
     * tags.
     */
    public boolean canEnchantItem(ItemStack item) {
        return item.getType().getMaxDurability() > 0 && item.getType().name().endsWith(itemSuffix);
    }
}
