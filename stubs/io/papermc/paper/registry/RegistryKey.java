// Paper API 替身（stand-in）
package io.papermc.paper.registry;

public enum RegistryKey {
    ENCHANTMENT
}
