// Stand-in for the Bukkit API: a plug-in's config.yml, loaded and saved by JavaPlugin.
package org.bukkit.configuration.file;

import java.util.Map;

import org.bukkit.configuration.ConfigurationSection;

public class FileConfiguration extends ConfigurationSection {
    public FileConfiguration(Map<String, Object> map) {
        super(map);
    }
}
