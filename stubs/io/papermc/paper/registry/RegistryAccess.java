// Paper API 替身（stand-in）：只有附魔注册表
package io.papermc.paper.registry;

import java.util.HashMap;
import java.util.Map;

import org.bukkit.NamespacedKey;
import org.bukkit.enchantments.Enchantment;

public final class RegistryAccess {
    private static final RegistryAccess INSTANCE = new RegistryAccess();
    private final Map<NamespacedKey, Enchantment> enchantments = new HashMap<>();

    private RegistryAccess() {
        for (Enchantment enchantment : Enchantment.values()) {
            enchantments.put(NamespacedKey.minecraft(enchantment.name().toLowerCase()), enchantment);
        }
    }

    public static RegistryAccess registryAccess() {
        return INSTANCE;
    }

    /**
     * The key is ignored here and the enchantment map always comes back, unlike Paper, which
     * returns the registry for that key.
     */
    public Map<NamespacedKey, Enchantment> getRegistry(RegistryKey key) {
        return enchantments;
    }
}
