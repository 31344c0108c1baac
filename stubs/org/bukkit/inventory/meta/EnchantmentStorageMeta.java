// Paper API 替身（stand-in）：附魔书的 meta
package org.bukkit.inventory.meta;

import java.util.Map;

import org.bukkit.enchantments.Enchantment;

public class EnchantmentStorageMeta extends ItemMeta {
    public Map<Enchantment, Integer> getStoredEnchants() {
        return stored;
    }

    /**
     * The flag is ignored, the level is always stored and nothing is returned, unlike Bukkit's
     * boolean result.
     */
    public void addStoredEnchant(Enchantment enchantment, int level, boolean ignoreLevelRestriction) {
        stored.put(enchantment, level);
    }
}
