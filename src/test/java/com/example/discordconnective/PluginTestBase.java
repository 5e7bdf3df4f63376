/*
 * Gives each test a fresh test server rooted in a temporary folder, with an optional config.yml
 * written before the plug-in starts. Log lines from the DiscordConnective logger are collected for
 * tests to wait on. Helpers expose what Discord received, what a player saw, and a polling await;
 * the server is stopped after each test.
 */
package com.example.discordconnective;

import static org.junit.jupiter.api.Assertions.fail;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.io.TempDir;

import standin.GameServer;

/** Runs the plug-in in the stand-in server, with the stand-in Discord. */
abstract class PluginTestBase {
    /**
     * A config holding this exact token makes start wait for the bot; CONFIG always includes it.
     */
    static final String TOKEN = "MTIzNDU2Nzg5MDEyMzQ1Njc4.test.token";
    /**
     * Channel 555 is the one the chat tests send to and expect posts in.
     */
    static final String CONFIG = "bot-token: " + TOKEN + "\nchannel-id: '555'\nguild-id: '777'\ncross-chat: true\n";

    @TempDir
    File root;
    GameServer server;
    final List<String> logged = new CopyOnWriteArrayList<>();

    /** Starts with this config.yml (none when null); with a token, waits until the bot is up. */
    GameServer start(String config) throws Exception {
        // Records each message logged by the plug-in so tests can wait on lines such as the
        // gateway identify.
        Logger.getLogger("DiscordConnective").addHandler(new Handler() {
            public void publish(LogRecord record) {
                logged.add(record.getMessage());
            }

            public void flush() {
            }

            public void close() {
            }
        });
        if (config != null) {
            // A fresh temp folder has no plug-in folder yet, so it must exist before the file is
            // written.
            configFile().toFile().getParentFile().mkdirs();
            Files.writeString(configFile(), config);
        }
        server = new GameServer(root);
        // Waits for one session and all five slash commands, so such tests begin with the bot
        // fully up; configs without the token skip this.
        if (config != null && config.contains(TOKEN))
            await(() -> server.discord.sessions() == 1 && server.discord.commands.size() == 5);
        return server;
    }

    Path configFile() {
        return root.toPath().resolve("plugins/DiscordConnective/config.yml");
    }

    DiscordConnective plugin() {
        return (DiscordConnective) server.plugin;
    }

    String posted() {
        return server.discord.messages.toString();
    }

    String replied() {
        return server.discord.replies.toString();
    }

    List<String> seen(String player) {
        return server.player(player).seen;
    }

    static void await(BooleanSupplier condition) throws InterruptedException {
        // 500 tries of 20 ms bound the wait to about 10 s plus time spent in the check; the
        // condition is tested before the first sleep.
        for (int i = 0; i < 500; i++) {
            if (condition.getAsBoolean())
                return;
            Thread.sleep(20);
        }
        fail("condition not met in 10 s");
    }

    @AfterEach
    void stop() throws Exception {
        if (server != null)
            server.stop();
    }
}
