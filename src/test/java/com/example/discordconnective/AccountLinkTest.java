/*
 * Drives one link round trip: the player gets a code in game, one Discord user redeems it, and a
 * second user's reuse must fail like a wrong code.
 */
package com.example.discordconnective;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class AccountLinkTest extends PluginTestBase {

    @Test
    void aCodeFromTheGameLinksTheDiscordUserOnce() throws Exception {
        start(CONFIG + "force-link: true\n");
        server.run("join Steve");
        server.run("cmd Steve link");
        // /link sends the code line and then the instruction line, so the code is on Steve's
        // second-to-last line.
        String code = seen("Steve").get(seen("Steve").size() - 2).substring("Your link code: ".length());
        server.run("discord cmd alice link WRONG123");
        server.run("discord cmd alice link " + code);
        server.run("discord cmd bob link " + code);
        // One reply is expected for each of the three Discord commands above.
        await(() -> server.discord.replies.size() == 3);
        // Splitting gives one more piece than there are matches, so minus one counts the rejected
        // tries: WRONG123 and bob's reuse.
        assertEquals(2, replied().split("Invalid or expired code").length - 1);
        assertTrue(replied().contains("Successfully linked to **Steve**"));
        assertTrue(seen("Steve").contains("Successfully linked to Discord account: alice"));

        server.run("discord cmd alice status");
        server.run("discord cmd bob details alice");
        await(() -> server.discord.replies.size() == 5);
        assertTrue(replied().contains("\"name\":\"Minecraft\",\"value\":\"`Steve`\",\"inline\":true},{\"name\":\"Linked\",\"value\":\"`YES`\""));
        assertTrue(replied().contains("Discord User: **alice**\\nLinked Minecraft: **Steve**\\nOnline: `YES`"));
        server.run("move Steve 5 5");
        // Once linked, moving must no longer bring the force-link title.
        assertFalse(seen("Steve").contains("title: Discord Link Required! / Type /link to start"));
    }
}
