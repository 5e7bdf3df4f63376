// Stand-in for the Bukkit API: the base of a plug-in's main class; config.yml in the data folder.
package org.bukkit.plugin.java;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.io.Writer;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.logging.Logger;

import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.plugin.Plugin;
import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.Yaml;

public abstract class JavaPlugin implements Plugin {
    private Logger logger;
    private File dataFolder;
    private FileConfiguration config;

    /** Called by the server before onEnable. */
    public final void init(String name, File dataFolder) {
        this.logger = Logger.getLogger(name);
        this.dataFolder = dataFolder;
    }

    public void onEnable() {
    }

    public void onDisable() {
    }

    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        return false;
    }

    public Logger getLogger() {
        return logger;
    }

    public File getDataFolder() {
        return dataFolder;
    }

    private File configFile() {
        return new File(dataFolder, "config.yml");
    }

    public void saveDefaultConfig() {
        if (configFile().exists())
            return;
        try (InputStream in = getClass().getResourceAsStream("/config.yml")) {
            dataFolder.mkdirs();
            Files.copy(in, configFile().toPath());
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    public FileConfiguration getConfig() {
        if (config == null) {
            Map<String, Object> map = null;
            if (configFile().exists()) {
                try (Reader in = Files.newBufferedReader(configFile().toPath())) {
                    map = new Yaml().load(in);
                } catch (IOException e) {
                    throw new IllegalStateException(e);
                }
            }
            // Only the file's values are read; unlike Bukkit, the jar's config.yml is not attached
            // as defaults, so keys missing from the file have no value.
            config = new FileConfiguration(map == null ? new LinkedHashMap<>() : map);
        }
        return config;
    }

    public void saveConfig() {
        DumperOptions options = new DumperOptions();
        options.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
        // The data folder is not created here, unlike Bukkit's save, which makes parent folders
        // first.
        try (Writer out = Files.newBufferedWriter(configFile().toPath())) {
            new Yaml(options).dump(getConfig().getValues(true), out);
        } catch (IOException e) {
            logger.severe("Could not save config.yml: " + e.getMessage());
        }
    }
}
