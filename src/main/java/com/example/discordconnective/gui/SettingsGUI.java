package com.example.discordconnective.gui;

import com.example.discordconnective.DiscordConnective;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

/**
 * The in-game settings GUI: one item a setting. A click on a toggle flips it; a click on a text
 * setting puts the player in edit mode, where their next chat line becomes its value. Each change
 * is saved to config.yml and restarts the bot.
 */
public class SettingsGUI implements Listener {

    private static final String TITLE = "Discord Settings";
    private static final String[] KEYS = {"bot-token", "channel-id", "guild-id", "discord-invite", "cross-chat", "force-link"};
    private static final String[] NAMES = {"Bot Token", "Channel ID", "Guild ID", "Discord Invite", "Cross-Chat", "Force Link"};
    /** Slots from here on are the on/off toggles. */
    private static final int FIRST_TOGGLE = 4;

    /** Players in edit mode, with the config key their next chat line sets. */
    private static final Map<UUID, String> editing = new ConcurrentHashMap<>();

    private final DiscordConnective plugin;

    public SettingsGUI(DiscordConnective plugin) {
        this.plugin = plugin;
    }

    public static boolean isEditing(Player player) {
        return editing.containsKey(player.getUniqueId());
    }

    public void open(Player player) {
        Inventory inventory = Bukkit.createInventory(null, 9, TITLE);
        for (int slot = 0; slot < KEYS.length; slot++) {
            boolean on = plugin.getConfig().getBoolean(KEYS[slot]);
            ItemStack item = new ItemStack(slot < FIRST_TOGGLE ? Material.PAPER : on ? Material.LIME_DYE : Material.GRAY_DYE);
            ItemMeta meta = item.getItemMeta();
            meta.setDisplayName(ChatColor.AQUA + NAMES[slot] + (slot < FIRST_TOGGLE ? "" : on ? ": ON" : ": OFF"));
            item.setItemMeta(meta);
            inventory.setItem(slot, item);
        }
        player.openInventory(inventory);
    }

    @EventHandler
    public void onClick(InventoryClickEvent e) {
        if (!TITLE.equals(e.getView().getTitle()))
            return;
        e.setCancelled(true);
        int slot = e.getRawSlot();
        if (!(e.getWhoClicked() instanceof Player player) || slot < 0 || slot >= KEYS.length)
            return;
        if (slot >= FIRST_TOGGLE) {
            save(KEYS[slot], !plugin.getConfig().getBoolean(KEYS[slot]));
            open(player);
        } else {
            player.closeInventory();
            editing.put(player.getUniqueId(), KEYS[slot]);
            player.sendMessage(ChatColor.YELLOW + "Type the new " + NAMES[slot] + " in chat.");
        }
    }

    /** Takes an edit-mode line; PlayerEvents, registered first, has already left it alone. */
    @EventHandler
    public void onChat(AsyncPlayerChatEvent e) {
        String key = editing.remove(e.getPlayer().getUniqueId());
        if (key == null)
            return;
        e.setCancelled(true);
        // Chat may come on another thread; the change is made on the main thread.
        Bukkit.getScheduler().runTask(plugin, () -> {
            save(key, e.getMessage());
            e.getPlayer().sendMessage(ChatColor.GREEN + "Saved " + key + ".");
        });
    }

    private void save(String key, Object value) {
        plugin.getConfigManager().set(key, value);
        plugin.getDiscordBot().restart();
    }
}
