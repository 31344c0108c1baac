// Paper API 替身（stand-in）
package org.bukkit.inventory;

import java.util.HashMap;
import java.util.Map;

import org.bukkit.Material;
import org.bukkit.inventory.meta.EnchantmentStorageMeta;
import org.bukkit.inventory.meta.ItemMeta;

public class ItemStack {
    private final Material type;
    private ItemMeta meta;
    // 数据组件，未设置时读到 0（原版的默认修复成本）
    private final Map<String, Integer> data = new HashMap<>();

    public ItemStack(Material type) {
        this.type = type;
        this.meta = type == Material.ENCHANTED_BOOK ? new EnchantmentStorageMeta() : new ItemMeta();
    }

    public Material getType() {
        return type;
    }

    public ItemMeta getItemMeta() {
        return meta.clone();
    }

    public void setItemMeta(ItemMeta meta) {
        this.meta = meta.clone();
    }

    /**
     * Paper gives null for an unset component; this stub gives 0.
     */
    public Integer getData(String type) {
        return data.getOrDefault(type, 0);
    }

    public void setData(String type, int value) {
        data.put(type, value);
    }

    @Override
    public ItemStack clone() {
        ItemStack copy = new ItemStack(type);
        copy.setItemMeta(meta);
        copy.data.putAll(data);
        return copy;
    }
}
