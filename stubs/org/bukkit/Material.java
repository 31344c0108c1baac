// Paper API 替身（stand-in）：部分材料及其最大耐久
package org.bukkit;

/**
 * Only six materials exist here, so getMaterial gives null for any other name.
 */
public enum Material {
    ENCHANTED_BOOK(0),
    IRON_SWORD(250),
    DIAMOND_SWORD(1561),
    NETHERITE_SWORD(2031),
    DIAMOND_CHESTPLATE(528),
    NETHERITE_CHESTPLATE(592);

    private final int maxDurability;

    Material(int maxDurability) {
        this.maxDurability = maxDurability;
    }

    public int getMaxDurability() {
        return maxDurability;
    }

    public static Material getMaterial(String name) {
        for (Material material : values()) {
            if (material.name().equals(name)) return material;
        }
        return null;
    }
}
