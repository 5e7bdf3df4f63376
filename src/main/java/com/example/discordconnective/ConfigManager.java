/*
 * Reads settings fresh from plugin.getConfig() on every call, so a change made through set shows
 * on the next read. Account links sit in the same config, one key per Discord id holding the
 * player UUID as text. Writes go through set, which saves the file at once.
 */
package com.example.discordconnective;

import java.util.UUID;

import org.bukkit.configuration.ConfigurationSection;

/**
 * The plug-in's settings and account links, read from and saved to config.yml. Links are kept
 * under "links", from Discord user id to player UUID.
 */
public class ConfigManager {

    private final DiscordConnective plugin;

    public ConfigManager(DiscordConnective plugin) {
        this.plugin = plugin;
    }

    public String getBotToken() {
        return plugin.getConfig().getString("bot-token");
    }

    public String getChannelId() {
        return plugin.getConfig().getString("channel-id");
    }

    public String getGuildId() {
        return plugin.getConfig().getString("guild-id");
    }

    public boolean isCrossChat() {
        return plugin.getConfig().getBoolean("cross-chat");
    }

    public boolean isForceLink() {
        return plugin.getConfig().getBoolean("force-link");
    }

    public String getDiscordInvite() {
        return plugin.getConfig().getString("discord-invite");
    }

    public boolean isLinked(UUID playerId) {
        ConfigurationSection links = plugin.getConfig().getConfigurationSection("links");
        // Scans the values of all links, so the check costs one pass over every link and finds the
        // player whatever Discord id holds them.
        return links != null && links.getValues(false).containsValue(playerId.toString());
    }

    public UUID getPlayerId(String discordId) {
        String playerId = plugin.getConfig().getString("links." + discordId);
        // An unlinked id gives null; a stored value that is not a UUID makes UUID.fromString throw
        // IllegalArgumentException.
        return playerId == null ? null : UUID.fromString(playerId);
    }

    /**
     * Linking an already linked Discord id overwrites its player; an older link of the same player
     * is kept.
     */
    public void linkAccount(UUID playerId, String discordId) {
        set("links." + discordId, playerId.toString());
    }

    /** Sets a value and saves config.yml. */
    public void set(String path, Object value) {
        plugin.getConfig().set(path, value);
        plugin.saveConfig();
    }
}
