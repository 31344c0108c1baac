// Paper 服务器替身（stand-in）：按 plugin.yml 加载插件，从控制台读命令并触发铁砧事件
package org.bukkit;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Scanner;
import java.util.stream.Collectors;

import io.papermc.paper.datacomponent.DataComponentTypes;
import io.papermc.paper.registry.RegistryAccess;
import io.papermc.paper.registry.RegistryKey;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.PrepareAnvilEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.EnchantmentStorageMeta;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.plugin.java.JavaPlugin;
import org.yaml.snakeyaml.Yaml;

public final class Server {
    // plugin.yml 声明的命令及其执行者
    private final Map<String, JavaPlugin.CommandExecutor> commands = new HashMap<>();
    private final List<Listener> listeners = new ArrayList<>();
    private final List<String> messages = new ArrayList<>();

    /**
     * Unlike Paper, this server runs one plugin, creates it directly from plugin.yml's main class
     * and enables it inside the constructor.
     */
    public Server(File pluginsFolder) throws IOException, ReflectiveOperationException {
        Map<String, Object> description;
        try (InputStream in = Server.class.getResourceAsStream("/plugin.yml")) {
            description = new Yaml().load(in);
        }
        if (description.get("commands") instanceof Map<?, ?> declared) {
            declared.keySet().forEach(name -> commands.put((String) name, null));
        }
        JavaPlugin plugin = (JavaPlugin) Class.forName((String) description.get("main")).getDeclaredConstructor().newInstance();
        plugin.init(this, new File(pluginsFolder, (String) description.get("name")));
        plugin.onEnable();
    }

    public static void main(String[] args) throws Exception {
        Server server = new Server(new File("plugins"));
        Scanner in = new Scanner(System.in);
        while (in.hasNextLine()) {
            System.out.println(server.handle(in.nextLine()));
        }
    }

    public JavaPlugin.PluginCommand getCommand(String name) {
        return commands.containsKey(name) ? executor -> commands.put(name, executor) : null;
    }

    /**
     * Paper returns a separate PluginManager; here the server itself takes that role.
     */
    public Server getPluginManager() {
        return this;
    }

    public void registerEvents(Listener listener, JavaPlugin plugin) {
        listeners.add(listener);
    }

    public void sendMessage(String message) {
        messages.add(message);
    }

    // 处理控制台的一行，返回应打印的内容
    public String handle(String line) throws ReflectiveOperationException {
        messages.clear();
        String[] words = line.trim().split("\\s+");
        try {
            if (words.length == 3 && words[0].equals("anvil")) {
                PrepareAnvilEvent event = new PrepareAnvilEvent(parse(words[1]), parse(words[2]));
                for (Listener listener : listeners) {
                    for (Method method : listener.getClass().getMethods()) {
                        if (method.isAnnotationPresent(EventHandler.class) && method.getParameterTypes()[0].isInstance(event)) {
                            method.invoke(listener, event);
                        }
                    }
                }
                ItemStack result = event.getResult();
                sendMessage(result == null ? "no result"
                        : "result " + format(result) + " cost " + event.getRepairCost() + "/" + event.getMaximumRepairCost());
            } else if (commands.get(words[0]) != null) {
                commands.get(words[0]).onCommand(this, words[0], words[0], Arrays.copyOfRange(words, 1, words.length));
            } else {
                sendMessage("Unknown command");
            }
        } catch (IllegalArgumentException e) {
            // An unknown material or enchantment, or a level that is not a number, becomes the
            // printed reply instead of an exception.
            sendMessage(e.getMessage());
        }
        return String.join("\n", messages);
    }

    // 物品写法：MATERIAL[,附魔=等级...][,damage=N][,repair_cost=N]
    private static ItemStack parse(String text) {
        String[] parts = text.split(",");
        Material material = Material.getMaterial(parts[0]);
        if (material == null) throw new IllegalArgumentException("Unknown material: " + parts[0]);
        ItemStack item = new ItemStack(material);
        ItemMeta meta = item.getItemMeta();
        for (int i = 1; i < parts.length; i++) {
            String[] pair = parts[i].split("=", 2);
            int value = Integer.parseInt(pair[pair.length - 1]);
            switch (pair[0]) {
                case "damage" -> meta.setDamage(value);
                case "repair_cost" -> item.setData(DataComponentTypes.REPAIR_COST, value);
                default -> {
                    Enchantment enchantment = RegistryAccess.registryAccess().getRegistry(RegistryKey.ENCHANTMENT)
                            .get(NamespacedKey.minecraft(pair[0]));
                    if (enchantment == null) throw new IllegalArgumentException("Unknown enchantment: " + pair[0]);
                    if (meta instanceof EnchantmentStorageMeta storage) {
                        storage.addStoredEnchant(enchantment, value, true);
                    } else {
                        meta.addEnchant(enchantment, value, true);
                    }
                }
            }
        }
        item.setItemMeta(meta);
        return item;
    }

    private static String format(ItemStack item) {
        ItemMeta meta = item.getItemMeta();
        Map<Enchantment, Integer> enchants = meta instanceof EnchantmentStorageMeta storage ? storage.getStoredEnchants() : meta.getEnchants();
        return item.getType().name() + enchants.entrySet().stream()
                .map(entry -> "," + entry.getKey().name().toLowerCase() + "=" + entry.getValue())
                .sorted().collect(Collectors.joining())
                + ",damage=" + meta.getDamage() + ",repair_cost=" + item.getData(DataComponentTypes.REPAIR_COST);
    }
}
