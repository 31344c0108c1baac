// Paper API 替身（stand-in）：插件基类，命令类型也并入此处
package org.bukkit.plugin.java;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.util.logging.Logger;

import org.bukkit.Server;
import org.bukkit.configuration.file.FileConfiguration;
import org.yaml.snakeyaml.Yaml;

public abstract class JavaPlugin {
    private final Logger logger = Logger.getLogger(getClass().getSimpleName());
    private Server server;
    private File dataFolder;
    private FileConfiguration config;

    public interface PluginCommand {
        void setExecutor(CommandExecutor executor);
    }

    // 发送者是控制台，即服务器本身
    public interface CommandExecutor {
        boolean onCommand(Server sender, String command, String label, String[] args);
    }

    // 由服务器在 onEnable 之前调用
    public final void init(Server server, File dataFolder) {
        this.server = server;
        this.dataFolder = dataFolder;
    }

    public void onEnable() {
    }

    public Logger getLogger() {
        return logger;
    }

    public Server getServer() {
        return server;
    }

    public PluginCommand getCommand(String name) {
        return server.getCommand(name);
    }

    public void saveDefaultConfig() {
        File file = new File(dataFolder, "config.yml");
        if (file.exists()) return;
        dataFolder.mkdirs();
        try (InputStream in = getClass().getResourceAsStream("/config.yml")) {
            Files.copy(in, file.toPath());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /**
     * A missing config.yml throws here, whereas Bukkit logs it and falls back to the jar defaults.
     */
    public void reloadConfig() {
        try (Reader reader = new FileReader(new File(dataFolder, "config.yml"))) {
            config = new FileConfiguration(new Yaml().load(reader));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /**
     * Null until reloadConfig runs, whereas Bukkit loads the file on the first call.
     */
    public FileConfiguration getConfig() {
        return config;
    }
}
