package com.example.discordconnective;

import com.example.discordconnective.discord.DiscordBot;
import com.example.discordconnective.gui.SettingsGUI;
import com.example.discordconnective.listeners.PlayerEvents;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * The plug-in's main class: loads the config, starts the Discord bot and registers the listeners.
 */
public class DiscordConnective extends JavaPlugin {

    private ConfigManager configManager;
    private DiscordBot discordBot;
    private SettingsGUI settingsGUI;

    @Override
    public void onEnable() {
        saveDefaultConfig();
        configManager = new ConfigManager(this);
        discordBot = new DiscordBot(this);
        settingsGUI = new SettingsGUI(this);
        // PlayerEvents comes first, so its chat handler sees a settings edit-mode line before it ends.
        Bukkit.getPluginManager().registerEvents(new PlayerEvents(this), this);
        Bukkit.getPluginManager().registerEvents(settingsGUI, this);
        Bukkit.getScheduler().runTaskTimer(this, new TpsMonitor(), 1L, 1L);
        discordBot.start();
    }

    @Override
    public void onDisable() {
        discordBot.shutdown();
    }

    /** /link gives the player a code for Discord's /link; /dcsettings opens the settings GUI. */
    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (!(sender instanceof Player player)) {
            sender.sendMessage(ChatColor.RED + "Only a player can use /" + command.getName() + ".");
        } else if (command.getName().equals("link")) {
            String code = discordBot.generateLinkCode(player.getUniqueId());
            player.sendMessage(ChatColor.GREEN + "Your link code: " + ChatColor.YELLOW + code);
            player.sendMessage(ChatColor.GRAY + "Run /link " + code + " in Discord within 5 minutes.");
        } else {
            settingsGUI.open(player);
        }
        return true;
    }

    public ConfigManager getConfigManager() {
        return configManager;
    }

    public DiscordBot getDiscordBot() {
        return discordBot;
    }
}
