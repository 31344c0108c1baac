/*
 * Replaces the anvil's merge result with custom rules. loadConfig reads the config into static
 * maps: an enchantment group per material, an experience limit per material, and custom maximum
 * levels. onPrepareAnvil reads those maps on every anvil update to build the merged item, its
 * durability, its repair cost and its experience price. It then either sets that result or clears
 * it. The reload command rebuilds each map locally and then swaps the static reference, so the
 * handler reads either the old map or the new one.
 */
package cn.belranix.enchantMerge;

import io.papermc.paper.datacomponent.DataComponentTypes;
import io.papermc.paper.registry.RegistryAccess;
import io.papermc.paper.registry.RegistryKey;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.PrepareAnvilEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.Damageable;
import org.bukkit.inventory.meta.EnchantmentStorageMeta;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * EnchantMerge 插件主类
 * 实现自定义的附魔合并逻辑，支持分组附魔、经验限制和超出原版等级的合并
 */
public final class EnchantMerge extends JavaPlugin implements Listener {

    // 静态变量（加载配置时的缓存）
    private static Map<String, Set<Enchantment>> CONFLICT_ENCHANTS_MAP = new ConcurrentHashMap<>();
    /**
     * Keyed by Material name; the value caps the total experience a merge on that material may
     * cost.
     */
    private static Map<String, Integer> EXPERIENCE_LIMITS = new ConcurrentHashMap<>();
    /**
     * Only consulted when allowExceedLimit is true.
     */
    private static Map<Enchantment, Integer> CUSTOM_MAX_LEVELS = new ConcurrentHashMap<>();

    /**
     * When false, onPrepareAnvil returns at once and the vanilla anvil result stands.
     */
    private static volatile boolean enable = true;
    /**
     * Switches getEffectiveMaxLevel from the vanilla maximum to CUSTOM_MAX_LEVELS.
     */
    private static boolean allowExceedLimit = false;
    /**
     * When true, merged levels above the effective maximum are clamped to it. When false, an
     * equal-level upgrade past the maximum keeps the base level, and higher existing levels pass
     * through unchanged.
     */
    private static boolean resetToVanillaLimit = true;
    /**
     * Used for materials with no experience_limits entry, and as the fallback when an entry is not
     * an integer.
     */
    private static int defaultExperienceLimit = 40;

    public final Logger logger = getLogger();

    @Override
    public void onEnable() {
        // Writes the bundled config only if none exists, so loadConfig below always has a file to
        // read.
        this.saveDefaultConfig();
        this.loadConfig();

        // getCommand returns null when the command is not declared, so registration is skipped
        // instead of failing.
        if (this.getCommand("enchantmerge") != null) {
            this.getCommand("enchantmerge").setExecutor((sender, command, label, args) -> {
                // No argument also reloads; any other first argument prints usage and returns
                // false.
                if (args.length == 0 || args[0].equalsIgnoreCase("reload")) {
                    loadConfig();
                    sender.sendMessage("§aReloaded successfully");
                    return true;
                }
                sender.sendMessage("§cUsage: /enchantmerge reload");
                return false;
            });
        }

        // Registered after loadConfig, so the first anvil event already sees the populated maps.
        getServer().getPluginManager().registerEvents(this, this);
        this.logger.info("EnchantMerge plugin enabled.");
    }

    private void loadConfig() {
        // Re-reads the file from disk, so the reload command picks up edits.
        this.reloadConfig();
        FileConfiguration config = this.getConfig();
        
        enable = config.getBoolean("enable", true);
        allowExceedLimit = config.getBoolean("limit.allow-exceed-limit", false);
        resetToVanillaLimit = config.getBoolean("limit.reset-to-vanilla-limit", true);
        defaultExperienceLimit = config.getInt("default_experience_limit", 40);

        // Built locally and assigned afterwards, so a reload never exposes a half-filled map to
        // the event handler.
        Map<Enchantment, Integer> newCustomMaxLevels = new ConcurrentHashMap<>();
        if (config.getConfigurationSection("limit.custom-max-levels") != null) {
            for (String key : config.getConfigurationSection("limit.custom-max-levels").getKeys(false)) {
                try {
                    // Names are taken as vanilla-namespace keys, for example "SHARPNESS" becomes
                    // minecraft:sharpness. Unknown names yield null and are dropped silently; only
                    // exceptions from invalid key text are logged.
                    NamespacedKey namespacedKey = NamespacedKey.minecraft(key.toLowerCase());
                    Enchantment enchantment = RegistryAccess.registryAccess().getRegistry(RegistryKey.ENCHANTMENT).get(namespacedKey);
                    if (enchantment != null) {
                        newCustomMaxLevels.put(enchantment, config.getInt("limit.custom-max-levels." + key));
                    }
                } catch (Exception e) {
                    logger.warning("Unknown enchantment in custom-max-levels: " + key);
                }
            }
        }
        CUSTOM_MAX_LEVELS = newCustomMaxLevels;


        Map<String, Set<Enchantment>> newEnchantsMap = new ConcurrentHashMap<>();
        Map<String, Integer> newExperienceLimits = new ConcurrentHashMap<>();


        // Maps an alias to a list of material names, so one enchants or experience_limits entry
        // can cover several materials.
        Map<String, List<String>> itemsMap = new HashMap<>();
        if (config.getConfigurationSection("items") != null) {
            for (String key : config.getConfigurationSection("items").getKeys(false)) {
                itemsMap.put(key, config.getStringList("items." + key));
            }
        }

        if (config.getConfigurationSection("enchants") != null) {
            for (String key : config.getConfigurationSection("enchants").getKeys(false)) {
                // A key matching an alias applies its group to every listed material; otherwise
                // the key itself is read as a material name.
                if (itemsMap.containsKey(key)) {
                    for (String materialName : itemsMap.get(key)) {
                        loadConflictGroup(materialName, key, config, newEnchantsMap);
                    }
                } else {
                    loadConflictGroup(key, key, config, newEnchantsMap);
                }
            }
        }

        if (config.getConfigurationSection("experience_limits") != null) {
            for (String key : config.getConfigurationSection("experience_limits").getKeys(false)) {
                int limit = config.getInt("experience_limits." + key, defaultExperienceLimit);
                if (itemsMap.containsKey(key)) {
                    for (String materialName : itemsMap.get(key)) {
                        // Unknown material names are skipped without a warning.
                        Material material = Material.getMaterial(materialName.toUpperCase());
                        if (material != null) newExperienceLimits.put(material.name(), limit);
                    }
                } else {
                    Material material = Material.getMaterial(key.toUpperCase());
                    if (material != null) newExperienceLimits.put(material.name(), limit);
                }
            }
        }

        // Enchanted books get the union of all groups unless the config names them explicitly.
        // This happens only when at least one group loaded.
        if (!newEnchantsMap.isEmpty() && !newEnchantsMap.containsKey(Material.ENCHANTED_BOOK.name())) {
            Set<Enchantment> allEnchants = newEnchantsMap.values().stream().flatMap(Set::stream).collect(Collectors.toSet());
            newEnchantsMap.put(Material.ENCHANTED_BOOK.name(), allEnchants);
        }

        // Reference swap; onPrepareAnvil reads whichever map is current.
        CONFLICT_ENCHANTS_MAP = newEnchantsMap;
        EXPERIENCE_LIMITS = newExperienceLimits;
    }

    /**
     * configKey locates the enchants list and materialName picks the map key; they differ when an
     * alias expands. A later call for the same material replaces the earlier set.
     */
    private void loadConflictGroup(String materialName, String configKey, FileConfiguration config, Map<String, Set<Enchantment>> targetMap) {
        Material material = Material.getMaterial(materialName.toUpperCase());
        if (material == null) return; 

        List<String> enchantNames = config.getStringList("enchants." + configKey + ".enchants");
        Set<Enchantment> enchantments = new HashSet<>();
        for (String name : enchantNames) {
            try {
                Enchantment enchantment = RegistryAccess.registryAccess()
                        .getRegistry(RegistryKey.ENCHANTMENT)
                        .get(NamespacedKey.minecraft(name.toLowerCase()));
                // Unknown names are skipped, as are names that throw while being parsed.
                if (enchantment != null) enchantments.add(enchantment);
            } catch (Exception ignored) {}
        }
        // Empty groups are not stored, so shouldApplySpecialMerge returns false for that material.
        if (!enchantments.isEmpty()) {
            targetMap.put(material.name(), enchantments);
        }
    }


    @EventHandler
    public void onPrepareAnvil(PrepareAnvilEvent event) {
        // Every early return below leaves the vanilla result in place.
        if (!enable) return;

        final ItemStack left = event.getInventory().getFirstItem();
        final ItemStack right = event.getInventory().getSecondItem();

        if (left == null || right == null) return;
        // A book merges only with a book; any other item takes the same type or a book on the
        // right. For example, sword+book proceeds, book+sword returns, and sword+pickaxe returns.
        if (left.getType() == Material.ENCHANTED_BOOK) {
            if (right.getType() != Material.ENCHANTED_BOOK) return;
        } else {
            if (left.getType() != right.getType() && right.getType() != Material.ENCHANTED_BOOK) return;
        }

        Map<Enchantment, Integer> leftEnchants = getAllEnchants(left);
        Map<Enchantment, Integer> rightEnchants = getAllEnchants(right);
        // The left item's material selects the group and the experience limit.
        String materialName = left.getType().name();

        // Special mode applies when either side holds at least two enchantments from the left
        // material's group.
        boolean specialMerge = shouldApplySpecialMerge(leftEnchants, rightEnchants, materialName);

        if (specialMerge) {
            // In special mode, conflicts between two group members are tolerated; every other
            // cross-item conflict still aborts.
            if (hasConflictOutsideGroup(leftEnchants, rightEnchants, left.getType().name())) return;
        } else {
            if (hasVanillaConflicts(leftEnchants, rightEnchants)) return;
        }

        // The side holding more group enchantments becomes the base; a tie keeps the left side.
        // The right count uses the right item's material, which for a book is the book's group.
        boolean leftIsBase = true;
        if (specialMerge) {
            int leftConflicts = countConflictEnchants(leftEnchants, left.getType().name());
            int rightConflicts = countConflictEnchants(rightEnchants, right.getType().name());
            if (rightConflicts > leftConflicts) leftIsBase = false;

            Map<Enchantment, Integer> baseEnchants = leftIsBase ? leftEnchants : rightEnchants;
            Map<Enchantment, Integer> otherEnchants = leftIsBase ? rightEnchants : leftEnchants;
            
            // The base must already hold every group enchantment from the other side. For example,
            // base {A,B} with other {A} passes, but other {C} aborts.
            if (!containsAllConflictEnchants(baseEnchants, otherEnchants, left.getType().name())) return;
        }

        // Non-special merges always use the left item as base.
        Map<Enchantment, Integer> finalEnchants = calculateMergedEnchants(
                leftIsBase ? leftEnchants : rightEnchants,
                leftIsBase ? rightEnchants : leftEnchants
        );

        ItemStack result = left.clone();
        ItemMeta meta = result.getItemMeta();
        if (meta == null) return;


        // Applies only to two damageable tools, never to book input. With max 250 and damages 100
        // and 200: (int)530 − 300 = 230, below the cap, so damage becomes 20. Two undamaged items
        // cap at 250, so damage becomes 0.
        if (left.getType().getMaxDurability() > 0 && right.getType() != Material.ENCHANTED_BOOK) {
            int maxDurability = left.getType().getMaxDurability();
            int leftDamage = ((Damageable) left.getItemMeta()).getDamage();
            int rightDamage = ((Damageable) right.getItemMeta()).getDamage();
            // 两件剩余耐久相加，再加上最大耐久 12% 的奖励
            int mergedDurability = (int) (maxDurability * 2.12) - leftDamage - rightDamage;
            mergedDurability = Math.min(mergedDurability, maxDurability);
            ((Damageable) meta).setDamage(maxDurability - mergedDurability);
        }

        // The larger prior repair cost counts in full; the smaller one adds only floor(log2)
        // through getEnchantCost.
        int leftRepairCost = left.getData(DataComponentTypes.REPAIR_COST);
        int rightRepairCost = right.getData(DataComponentTypes.REPAIR_COST);
        int maxRepairCost = Math.max(0, Math.max(leftRepairCost, rightRepairCost));
        int minRepairCost = Math.max(0, Math.min(leftRepairCost, rightRepairCost));

        // Aborts when none of the right item's enchantments fits the left item; a book on the left
        // accepts all of them.
        if (validateEnchants(left, rightEnchants).isEmpty()) return; 
        // Drops merged enchantments the result cannot carry; books keep everything.
        finalEnchants = validateEnchants(result, finalEnchants);

        // A mutable holder, because the lambda below adds to it. For example, repair costs 7 and 3
        // start at 7 + floor(log2 3) = 8.
        AtomicInteger totalExp = new AtomicInteger(maxRepairCost + getEnchantCost(minRepairCost));
        
        finalEnchants.forEach((enchant, level) -> {
            // 应用附魔，忽略等级限制
            if (meta instanceof EnchantmentStorageMeta storageMeta) {
                // Books receive stored enchantments and other items applied ones; the true flag
                // bypasses level restrictions.
                storageMeta.addStoredEnchant(enchant, level, true);
            } else {
                meta.addEnchant(enchant, level, true);
            }
            
            // Only enchantments new to the left item, or raised above its level, add cost. The
            // cost is anvil cost × final level, halved (minimum 1) when the right item is a book.
            // For example, anvil cost 4 at level 5 from a book gives 2 × 5 = 10.
            if (!leftEnchants.containsKey(enchant) || leftEnchants.containsKey(enchant) && leftEnchants.get(enchant) < level) {
                int cost = enchant.getAnvilCost();
                
                if (right.getItemMeta() instanceof EnchantmentStorageMeta) {
                    cost = Math.max(1, cost >> 1);
                }

                totalExp.addAndGet(cost * level);
            }
        });

        result.setItemMeta(meta);
        // 计算新的 repairCost
        result.setData(DataComponentTypes.REPAIR_COST, (maxRepairCost + 1 << 1) - 1);

        // Enchanted books use the book entry only if the config lists one; otherwise they use the
        // default.
        int maxLimit = EXPERIENCE_LIMITS.getOrDefault(materialName, defaultExperienceLimit);
        if (totalExp.get() > maxLimit) {
            // Unlike the earlier returns, exceeding the limit clears the result slot entirely.
            event.setResult(null);
        } else {
            event.setResult(result);
            event.getView().setRepairCost(totalExp.get());
            // Raises the view's ceiling to the configured limit, so costs up to that value remain
            // takeable.
            event.getView().setMaximumRepairCost(maxLimit);
        }
    }

    /**
     * 附魔合并与等级升级算法 (以模仿原版铁砧逻辑)
     */
    private Map<Enchantment, Integer> calculateMergedEnchants(Map<Enchantment, Integer> base, Map<Enchantment, Integer> other) {
        // With maximum 5 and resetToVanillaLimit on: 5+5 gives 5, 6+6 gives 5, and 7 against 3
        // gives 5. With it off, those give 5, 6 and 7.
        Map<Enchantment, Integer> result = new HashMap<>();

        base.forEach((enchant, baseLevel) -> {
            int maxLevel = getEffectiveMaxLevel(enchant);

            if (other.containsKey(enchant)) {
                int otherLevel = other.get(enchant);
                if (baseLevel == otherLevel) {
                    // 等级相同的时候升级（+1）
                    int upgraded = baseLevel + 1;
                    result.put(enchant, upgraded > maxLevel ? (resetToVanillaLimit ? maxLevel : baseLevel) : upgraded);
                } else {
                    // 等级不同的时候取较大值
                    int max = Math.max(baseLevel, otherLevel);
                    result.put(enchant, (resetToVanillaLimit && max > maxLevel) ? maxLevel : max);
                }
            } else {
                // base 独有的附魔，受限制的附魔可能被截断到上限
                result.put(enchant, (resetToVanillaLimit && baseLevel > maxLevel) ? maxLevel : baseLevel);
            }
        });

        // Adds enchantments present only on the other side, clamped the same way as base-only
        // ones.
        other.forEach((enchant, otherLevel) -> {
            if (!base.containsKey(enchant)) {
                int maxLevel = getEffectiveMaxLevel(enchant);
                result.put(enchant, (resetToVanillaLimit && otherLevel > maxLevel) ? maxLevel : otherLevel);
            }
        });

        return result;
    }

    // ================================= 辅助逻辑 =================================

    private int getEffectiveMaxLevel(Enchantment enchant) {
        // Without a custom entry, the vanilla maximum applies even when exceeding is allowed.
        if (allowExceedLimit) {
            return CUSTOM_MAX_LEVELS.getOrDefault(enchant, enchant.getMaxLevel());
        }
        return enchant.getMaxLevel();
    }

    private boolean shouldApplySpecialMerge(Map<Enchantment, Integer> left, Map<Enchantment, Integer> right, String type) {
        // No group for the material means a vanilla merge.
        Set<Enchantment> group = CONFLICT_ENCHANTS_MAP.get(type);
        if (group == null) return false;
        return left.keySet().stream().filter(group::contains).count() >= 2 || 
               right.keySet().stream().filter(group::contains).count() >= 2;
    }

    /**
     * Checks only pairs across the two items. Identical enchantments and pairs where both belong
     * to the group are skipped; the rest use vanilla conflictsWith.
     */
    private boolean hasConflictOutsideGroup(Map<Enchantment, Integer> a, Map<Enchantment, Integer> b, String type) {
        Set<Enchantment> group = CONFLICT_ENCHANTS_MAP.get(type);
        for (Enchantment eA : a.keySet()) {
            for (Enchantment eB : b.keySet()) {
                if (eA.equals(eB)) continue;
                boolean aIn = group != null && group.contains(eA);
                boolean bIn = group != null && group.contains(eB);
                if (aIn && bIn) continue; 
                if (eA.conflictsWith(eB)) return true;
            }
        }
        return false;
    }

    /**
     * Cross-item vanilla conflict check; enchantments within one item are not compared.
     */
    private boolean hasVanillaConflicts(Map<Enchantment, Integer> a, Map<Enchantment, Integer> b) {
        for (Enchantment eA : a.keySet()) {
            for (Enchantment eB : b.keySet()) {
                if (!eA.equals(eB) && eA.conflictsWith(eB)) return true;
            }
        }
        return false;
    }

    private int countConflictEnchants(Map<Enchantment, Integer> enchants, String type) {
        Set<Enchantment> group = CONFLICT_ENCHANTS_MAP.get(type);
        // With no group for the material, the count is 0.
        return group == null ? 0 : (int) enchants.keySet().stream().filter(group::contains).count();
    }

    private boolean containsAllConflictEnchants(Map<Enchantment, Integer> base, Map<Enchantment, Integer> other, String type) {
        Set<Enchantment> group = CONFLICT_ENCHANTS_MAP.get(type);
        // Without a group there is nothing to require.
        if (group == null) return true;
        // Collects the other side's group enchantments, which the base must already contain.
        Set<Enchantment> conflicts = other.keySet().stream().filter(group::contains).collect(Collectors.toSet());
        return base.keySet().containsAll(conflicts);
    }

    /**
     * Books report stored enchantments; other items, or a book whose meta is not storage meta,
     * report applied ones.
     */
    private Map<Enchantment, Integer> getAllEnchants(ItemStack item) {
        if (item == null || item.getItemMeta() == null) return Collections.emptyMap();
        ItemMeta meta = item.getItemMeta();
        if (item.getType() == Material.ENCHANTED_BOOK && meta instanceof EnchantmentStorageMeta storage) {
            return storage.getStoredEnchants();
        }
        return meta.getEnchants();
    }

    private Map<Enchantment, Integer> validateEnchants(ItemStack target, Map<Enchantment, Integer> enchants) {
        Map<Enchantment, Integer> valid = new HashMap<>();
        enchants.forEach((e, l) -> {
            // Keeps the input levels; only applicability filters.
            if (e.canEnchantItem(target) || target.getType() == Material.ENCHANTED_BOOK) {
                valid.put(e, l);
            }
        });
        return valid;
    }

    private int getEnchantCost(int cost) {
        // Floor of log2, with 0 for values below 1; for example 1→0, 5→2, 15→3.
        return cost < 1 ? 0 : (int) (Math.log(cost) / Math.log(2));
    }
}
