/*
 * Each test starts a new Server on a fresh temporary plugins folder. The Server reads plugin.yml,
 * creates the plugin and enables it, so a default config.yml appears under EnchantMerge. The tests
 * then talk to the plugin only through console lines. An "anvil A B" line passed to handle fires
 * an anvil event for two parsed items and returns "result ITEM cost N/MAX" or "no result", and
 * other lines run plugin commands. Config changes are text replacements in config.yml that take
 * effect only after "enchantmerge reload" is sent.
 */
package cn.belranix.enchantMerge;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.bukkit.Server;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * 经替身服务器的控制台测试插件：按 plugin.yml 加载，再发命令和铁砧事件
 */
class EnchantMergeTest {

    /**
     * Both items carry sharpness IV. SWORD_RESULT expects sharpness V at cost 5 under the default
     * limit of 40, with repair_cost raised from 0 to 1.
     */
    private static final String SWORD_AND_BOOK = "anvil DIAMOND_SWORD,sharpness=4 ENCHANTED_BOOK,sharpness=4";
    private static final String SWORD_RESULT = "result DIAMOND_SWORD,sharpness=5,damage=0,repair_cost=1 cost 5/40";

    @TempDir
    Path plugins;
    Server server;

    @BeforeEach
    void start() throws Exception {
        server = new Server(plugins.toFile());
    }

    // 改写数据目录中的 config.yml，并不重载
    private void edit(String from, String to) throws Exception {
        Path config = plugins.resolve("EnchantMerge/config.yml");
        Files.writeString(config, Files.readString(config).replace(from, to));
    }

    private void reconfigure(String from, String to) throws Exception {
        edit(from, to);
        server.handle("enchantmerge reload");
    }

    @Test
    void startWritesDefaultConfigAndMerges() throws Exception {
        assertTrue(Files.exists(plugins.resolve("EnchantMerge/config.yml")));
        assertEquals(SWORD_RESULT, server.handle(SWORD_AND_BOOK));
    }

    @Test
    void reloadAppliesChangedConfigOnlyAfterCommand() throws Exception {
        // The lower limit is only on disk at first, so the next merge still succeeds. Once reload
        // reads it, the cost of 5 is above 4 and the merge gives no result.
        edit("default_experience_limit: 40", "default_experience_limit: 4");
        assertEquals(SWORD_RESULT, server.handle(SWORD_AND_BOOK));
        assertEquals("§aReloaded successfully", server.handle("enchantmerge reload"));
        assertEquals("no result", server.handle(SWORD_AND_BOOK));
        assertEquals("§cUsage: /enchantmerge reload", server.handle("enchantmerge foo"));
    }

    @Test
    void mergesWithBookOrTwin() throws Exception {
        assertEquals("result DIAMOND_SWORD,sharpness=5,unbreaking=3,damage=0,repair_cost=1 cost 3/40",
                server.handle("anvil DIAMOND_SWORD,sharpness=5,unbreaking=2 ENCHANTED_BOOK,sharpness=5,unbreaking=2"));
        // The expected numbers work out as follows: each sword has 1561-1000=561 durability left,
        // and adding 12% of 1561 (187) gives 1309, so damage is 252. The higher repair_cost, 3,
        // becomes 3*2+1=7.
        assertEquals("result DIAMOND_SWORD,sharpness=4,damage=252,repair_cost=7 cost 7/40",
                server.handle("anvil DIAMOND_SWORD,sharpness=2,damage=1000,repair_cost=3 DIAMOND_SWORD,sharpness=4,damage=1000,repair_cost=1"));
        assertEquals("no result", server.handle("anvil DIAMOND_SWORD,sharpness=1 ENCHANTED_BOOK,smite=1"));
    }

    @Test
    void groupedEnchantsStayTogether() throws Exception {
        assertEquals("result DIAMOND_CHESTPLATE,fire_protection=3,protection=4,damage=0,repair_cost=1 cost 4/50",
                server.handle("anvil DIAMOND_CHESTPLATE,protection=3,fire_protection=3 ENCHANTED_BOOK,protection=3"));
        assertEquals("no result",
                server.handle("anvil DIAMOND_CHESTPLATE,protection=3,fire_protection=3 ENCHANTED_BOOK,blast_protection=1"));
    }

    @Test
    void experienceLimitOfItem() throws Exception {
        // This expects a limit of 60 for this item instead of 40. A repair_cost of 50 becomes 101
        // and the cost of 52 fits, while a repair_cost of 59 makes the next merge fail.
        assertEquals("result NETHERITE_SWORD,sharpness=2,damage=0,repair_cost=101 cost 52/60",
                server.handle("anvil NETHERITE_SWORD,sharpness=1,repair_cost=50 ENCHANTED_BOOK,sharpness=1"));
        assertEquals("no result", server.handle("anvil NETHERITE_SWORD,sharpness=1,repair_cost=59 ENCHANTED_BOOK,sharpness=1"));
    }

    @Test
    void levelsPastVanillaMaximum() throws Exception {
        reconfigure("allow-exceed-limit: false", "allow-exceed-limit: true");
        assertEquals("result DIAMOND_SWORD,sharpness=6,damage=0,repair_cost=1 cost 6/40",
                server.handle("anvil DIAMOND_SWORD,sharpness=5 ENCHANTED_BOOK,sharpness=5"));
        String beyondCustom = "anvil DIAMOND_SWORD,sharpness=12 ENCHANTED_BOOK,sharpness=12";
        // Level 12 on both sides gives 10 at cost 0 while reset-to-vanilla-limit is on, and stays
        // 12 once it is off.
        assertEquals("result DIAMOND_SWORD,sharpness=10,damage=0,repair_cost=1 cost 0/40", server.handle(beyondCustom));
        reconfigure("reset-to-vanilla-limit: true", "reset-to-vanilla-limit: false");
        assertEquals("result DIAMOND_SWORD,sharpness=12,damage=0,repair_cost=1 cost 0/40", server.handle(beyondCustom));
    }

    @Test
    void disabledLeavesEventAsItWas() throws Exception {
        // With the plugin disabled, nothing sets a result, so handle reports no result.
        reconfigure("enable: true", "enable: false");
        assertEquals("no result", server.handle(SWORD_AND_BOOK));
    }
}
