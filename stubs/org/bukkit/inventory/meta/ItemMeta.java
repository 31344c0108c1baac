// Paper API 替身（stand-in）：每个 meta 都可带耐久
package org.bukkit.inventory.meta;

import java.util.HashMap;
import java.util.Map;

import org.bukkit.enchantments.Enchantment;

public class ItemMeta implements Damageable, Cloneable {
    Map<Enchantment, Integer> enchants = new HashMap<>();
    // 附魔书存储的附魔
    Map<Enchantment, Integer> stored = new HashMap<>();
    private int damage;

    /**
     * This is the live map, so callers can change it, whereas Bukkit returns an immutable copy.
     */
    public Map<Enchantment, Integer> getEnchants() {
        return enchants;
    }

    /**
     * The flag is ignored and nothing is returned.
     */
    public void addEnchant(Enchantment enchantment, int level, boolean ignoreLevelRestriction) {
        enchants.put(enchantment, level);
    }

    @Override
    public int getDamage() {
        return damage;
    }

    @Override
    public void setDamage(int damage) {
        this.damage = damage;
    }

    @Override
    public ItemMeta clone() {
        try {
            ItemMeta copy = (ItemMeta) super.clone();
            copy.enchants = new HashMap<>(enchants);
            copy.stored = new HashMap<>(stored);
            return copy;
        } catch (CloneNotSupportedException e) {
            throw new AssertionError(e);
        }
    }
}
