/*
 * Drives the settings GUI as a player would: open it with /dcsettings, click a slot, type a value
 * or flip a toggle. Checks that the value lands in config.yml, that the bot restarts and uses it,
 * and that the typed line never reaches chat.
 */
package com.example.discordconnective;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;

import org.junit.jupiter.api.Test;

class SettingsGUITest extends PluginTestBase {

    @Test
    void aTypedChannelIdIsSavedAndTheBotRestartsWithIt() throws Exception {
        start(CONFIG);
        server.run("join Admin");
        server.run("cmd Admin dcsettings");
        // Slot 1 is Channel ID, a text setting, so this click puts Admin in edit mode.
        server.run("click Admin 1");
        server.run("chat Admin 999");
        // A second identify shows the save restarted the bot.
        await(() -> logged.stream().filter("Identified with Discord Gateway!"::equals).count() == 2);
        assertTrue(Files.readString(configFile()).contains("channel-id: '999'"));
        server.run("chat Admin hi");
        server.run("discord say 999 alice hello");
        await(() -> seen("Admin").contains("[Discord] alice >> hello"));
        // After this wait there must still be a single session and the Discord line shown only
        // once.
        Thread.sleep(5500);
        assertEquals(1, server.discord.sessions());
        assertEquals(1, seen("Admin").stream().filter(line -> line.contains("hello")).count());
        assertTrue(posted().contains("\"content\":\"`[world]` **Admin** >> hi\""));
        assertTrue(posted().contains("\"channel_id\":\"999\",\"author\":{\"id\":\"123456789012345678\""));
        // The typed 999 was an edit-mode line, so neither Discord nor the game may show it as
        // chat.
        assertFalse(posted().contains(">> 999") || seen("Admin").contains("<Admin> 999"));
    }

    @Test
    void aToggleFlipsCrossChat() throws Exception {
        start(CONFIG);
        server.run("join Admin");
        server.run("cmd Admin dcsettings");
        // Slot 4 is the first toggle, Cross-Chat, so one click turns true into false.
        server.run("click Admin 4");
        assertFalse(plugin().getConfigManager().isCrossChat());
        // The toggle reopens the GUI, so Admin's last seen line is expected to show the redrawn
        // slot as OFF.
        assertTrue(seen("Admin").get(seen("Admin").size() - 1).contains("4 Cross-Chat: OFF"));
    }
}
