/*
 * Starts the plug-in against the test Discord and checks it end to end: startup without a token,
 * gateway identify and reconnect, chat relayed both ways, event embeds, force-link holds, and the
 * list and tps commands. Each test gets its own server and config from PluginTestBase and checks
 * what Discord received and what players saw.
 */
package com.example.discordconnective;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Set;
import java.util.UUID;

import org.junit.jupiter.api.Test;

class DiscordConnectiveTest extends PluginTestBase {

    @Test
    void withoutTokenTheDefaultConfigIsWrittenAndTheBotStaysOff() throws Exception {
        start(null);
        assertTrue(Files.readString(configFile()).contains("bot-token: ''"));
        assertTrue(logged.contains("Discord Bot Token is not set! Bot will not start. Set it in config.yml"));
        // The pause gives a bot that wrongly started time to open a session before the count is
        // checked.
        Thread.sleep(300);
        assertEquals(0, server.discord.sessions());
        assertFalse(plugin().getDiscordBot().isConnected());
    }

    @Test
    void theBotIdentifiesRegistersItsCommandsReconnectsAndShutsDown() throws Exception {
        start(CONFIG);
        assertEquals(Set.of("list", "status", "tps", "details", "link"), server.discord.commands.keySet());
        // Dropping the gateway should make the bot identify a second time while leaving only one
        // open session.
        server.discord.disconnect();
        await(() -> logged.stream().filter("Identified with Discord Gateway!"::equals).count() == 2);
        assertEquals(1, server.discord.sessions());
        plugin().onDisable();
        await(() -> server.discord.sessions() == 0);
        assertFalse(plugin().getDiscordBot().isConnected());
    }

    @Test
    void chatGoesBothWays() throws Exception {
        start(CONFIG);
        server.run("join Steve");
        // The colour code and stars test outgoing text: the colour is to be stripped, the stars
        // escaped and mentions turned off.
        server.run("chat Steve hello \u00a7cworld *@everyone*");
        // In Java source four backslashes are two in the text, which in JSON is one backslash
        // before each star.
        await(() -> posted().contains("`[world]` **Steve** >> hello world \\\\*@everyone\\\\*\",\"allowed_mentions\":{\"parse\":[]}"));
        // Channel 556 is not the configured 555, so only the second line may reach the game, and
        // the count of one below proves it.
        server.run("discord say 556 alice elsewhere");
        server.run("discord say 555 alice hi there");
        await(() -> seen("Steve").contains("[Discord] alice >> hi there"));
        assertEquals(1, seen("Steve").stream().filter(line -> line.startsWith("[Discord]")).count());

        // This sets cross-chat without restarting the bot, so the test passes only if the setting
        // is read again for each message.
        plugin().getConfigManager().set("cross-chat", false);
        server.run("chat Steve quiet");
        server.run("discord say 555 alice unheard");
        // Nothing should arrive, so a fixed wait gives any wrongly relayed message time to show
        // before absence is checked.
        Thread.sleep(300);
        assertFalse(posted().contains("quiet"));
        assertFalse(seen("Steve").contains("[Discord] alice >> unheard"));
    }

    @Test
    void joinQuitAndDeathArePostedAsEmbeds() throws Exception {
        start(CONFIG);
        server.run("join Steve");
        server.run("die Steve");
        server.run("quit Steve");
        plugin().getDiscordBot().sendPlayerLog("backup done");
        // Four messages: the join, death and quit embeds plus the plain sendPlayerLog line.
        await(() -> server.discord.messages.size() == 4);
        for (String part : new String[] {"Player Join\",\"description\":\"Joined: **Steve**\\nWorld: `world`\"",
                "Player Death\",\"description\":\"Died: **Steve**\\nWorld: `world`\\nSteve died\"", "Player Quit",
                "\"content\":\"[Server] backup done\""})
            assertTrue(posted().contains(part), part);
    }

    @Test
    void forceLinkHoldsAnUnlinkedPlayerOnly() throws Exception {
        // Links Discord id 42 to a UUID derived from Alex's name, so Alex starts linked and Steve
        // does not.
        String linked = "links:\n  '42': " + UUID.nameUUIDFromBytes("OfflinePlayer:Alex".getBytes(StandardCharsets.UTF_8)) + "\n";
        start(CONFIG + "force-link: true\ndiscord-invite: https://discord.gg/x\n" + linked);
        server.run("join Steve");
        // Moving and using are the actions force-link is expected to block for Steve.
        server.run("move Steve 0 3");
        server.run("use Steve");
        assertTrue(seen("Steve").contains("This server requires you to link your Discord account to play."));
        assertTrue(seen("Steve").contains("[Discord] Join our Discord: https://discord.gg/x"));
        assertTrue(seen("Steve").contains("title: Discord Link Required! / Type /link to start"));
        assertTrue(seen("Steve").contains("You must link your Discord account to interact!"));

        server.run("join Alex");
        server.run("move Alex 0 3");
        server.run("use Alex");
        // Alex saw only one line, so none of the force-link messages or titles reached the linked
        // player.
        assertEquals(1, seen("Alex").size());
    }

    @Test
    void listAndTpsAnswerInDiscord() throws Exception {
        start(CONFIG);
        server.run("join bob");
        server.run("join Alex");
        server.run("discord cmd carol list");
        // The half-second pause lets about ten ticks pass at 20 per second before tps is asked.
        Thread.sleep(500);
        server.run("discord cmd carol tps");
        await(() -> server.discord.replies.size() == 2);
        // bob joined first, yet Alex is listed first, so the list is expected sorted by name, not
        // join order.
        assertTrue(replied().contains("Online Players (2)\",\"description\":\"```\\n- Alex (world)\\n- bob (world)\\n```\""));
        // The pattern accepts 19.50 through 20.99, with two decimals and the Stable label.
        assertTrue(replied().matches(".*TPS: \\*\\*(19\\.[5-9]\\d|20\\.\\d\\d)\\*\\* \\(Stable\\).*"));
    }
}
