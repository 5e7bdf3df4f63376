/*
 * Bridges player activity to the Discord bot and enforces Discord linking on the server. Join,
 * quit, chat and death events are forwarded through the plugin's bot, while the config manager
 * decides whether chat is relayed and whether linking is required. When force-link is on, unlinked
 * players get a warning at join, cannot walk horizontally and cannot interact until the config
 * manager reports them linked.
 */
package com.example.discordconnective.listeners;

import com.example.discordconnective.DiscordConnective;
import com.example.discordconnective.gui.SettingsGUI;

import org.bukkit.ChatColor;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;

public class PlayerEvents implements Listener {

    /**
     * Shared plugin instance, read on every event for its config manager and Discord bot.
     */
    private final DiscordConnective plugin;

    public PlayerEvents(DiscordConnective plugin) {
        this.plugin = plugin;
    }

    @EventHandler
    public void onJoin(PlayerJoinEvent e) {
        Player player = e.getPlayer();

        // Check Link Requirement
        if (plugin.getConfigManager().isForceLink() && !plugin.getConfigManager().isLinked(player.getUniqueId())) {
            // String.valueOf turns the first operand into a String so the two ChatColor values
            // concatenate as text instead of failing to compile.
            player.sendMessage(String.valueOf(ChatColor.RED) + ChatColor.BOLD + "ATTENTION!");
            player.sendMessage(ChatColor.RED + "This server requires you to link your Discord account to play.");
            player.sendMessage(ChatColor.RED + "Please use " + ChatColor.YELLOW + "/link" + ChatColor.RED + " to generate a code.");
        }

        String invite = plugin.getConfigManager().getDiscordInvite();
        if (invite != null && !invite.isEmpty()) {
            player.sendMessage(ChatColor.DARK_AQUA + "[Discord] " + ChatColor.GRAY + "Join our Discord: " + ChatColor.AQUA + ChatColor.UNDERLINE + invite);
        }

        // Join is forwarded for every player, linked or not, with an empty detail string.
        plugin.getDiscordBot().sendPlayerEvent(e.getPlayer(), "join", "");
    }

    @EventHandler
    public void onQuit(PlayerQuitEvent e) {
        plugin.getDiscordBot().sendPlayerEvent(e.getPlayer(), "quit", "");
    }

    @EventHandler
    public void onMove(org.bukkit.event.player.PlayerMoveEvent e) {
        if (!plugin.getConfigManager().isForceLink())
            return;
        Player p = e.getPlayer();
        if (!plugin.getConfigManager().isLinked(p.getUniqueId())) {
            // Only horizontal movement is blocked; looking around and falling stay allowed
            if (e.getFrom().getX() != e.getTo().getX() || e.getFrom().getZ() != e.getTo().getZ()) {
                e.setCancelled(true);
                // The title fades in over 0 ticks, stays 20 and fades out over 10. It is resent on
                // each blocked move, so it stays up while the player keeps trying to walk.
                p.sendTitle(ChatColor.RED + "Discord Link Required!",
                        ChatColor.GRAY + "Type /link to start", 0, 20, 10);
            }
        }
    }

    @EventHandler
    public void onInteract(org.bukkit.event.player.PlayerInteractEvent e) {
        if (!plugin.getConfigManager().isForceLink())
            return;
        Player p = e.getPlayer();
        if (!plugin.getConfigManager().isLinked(p.getUniqueId())) {
            // Every interaction is cancelled, and the warning is sent once per interact event.
            e.setCancelled(true);
            p.sendMessage(
                    ChatColor.RED + "You must link your Discord account to interact!");
        }
    }

    @EventHandler
    public void onChat(AsyncPlayerChatEvent event) {
        // Ignore if player is in settings edit mode
        if (SettingsGUI.isEditing(event.getPlayer())) {
            // Returning here keeps settings input out of Discord; the chat event itself is not
            // cancelled.
            return;
        }

        if (plugin.getConfigManager().isCrossChat()) {
            // This event can run off the main thread, so the bot is called from that thread with
            // color codes removed.
            plugin.getDiscordBot().sendChatMessage(event.getPlayer(), ChatColor.stripColor(event.getMessage()));
        }
    }

    @EventHandler
    public void onDeath(org.bukkit.event.entity.PlayerDeathEvent e) {
        Player p = e.getEntity();
        String deathMessage = e.getDeathMessage();
        // Strip colors for Discord
        plugin.getDiscordBot().sendPlayerEvent(p, "death", deathMessage == null ? "Died." : ChatColor.stripColor(deathMessage));
    }
}
