/*
 * Keeps a Discord Gateway connection open for a Bukkit plugin and relays messages between the
 * server and one configured Discord channel. start() opens the socket through connect(), and the
 * listener passes each complete text message to handleMessage. A Hello message starts the
 * heartbeat and sends identify. Chat dispatches become server broadcasts, and slash-command
 * interactions run in handleInteractionCreate on the main server thread. Outgoing chat, log lines,
 * player events, command registration and interaction replies are asynchronous REST posts on one
 * shared HttpClient, while the running flag and the webSocket field decide whether retries and
 * reconnects happen.
 */
package com.example.discordconnective.discord;

import com.example.discordconnective.DiscordConnective;
import com.example.discordconnective.TpsMonitor;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.net.http.WebSocket;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.scheduler.BukkitTask;

public class DiscordBot {
  /**
   * One shared secure generator draws every character of every link code.
   */
  private static final SecureRandom RANDOM = new SecureRandom();
  private static final String LINK_CODE_ALPHABET = "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789";
  /**
   * Eight characters from the 36-symbol alphabet give 36^8 = 2,821,109,907,456 possible codes.
   */
  private static final int LINK_CODE_LENGTH = 8;

  private final DiscordConnective plugin;
  private WebSocket webSocket;
  private final HttpClient client;
  /**
   * Maps each live link code to the player who asked for it; generateLinkCode adds entries, and
   * /link or the expiry task removes them.
   */
  private final Map<String, UUID> pendingLinks = new java.util.HashMap<>();
  /**
   * Set by start() and cleared by shutdown(); connect(), the reconnect in onClose and the three
   * outgoing senders all check it before doing anything.
   */
  private boolean running = false;
  /**
   * -1 means no sequence number has arrived yet, and in that case the heartbeat sends a null
   * payload.
   */
  private long lastSequence = -1;
  private String sessionId;

  /**
   * Both endpoints can be replaced through JVM system properties; the defaults target Gateway and
   * REST API version 10.
   */
  private final String GATEWAY_URL = System.getProperty("discord.gateway", "wss://gateway.discord.gg/?v=10&encoding=json");
  private final String API_URL = System.getProperty("discord.api", "https://discord.com/api/v10");
  /**
   * At most one heartbeat timer exists at a time: startHeartbeat cancels the previous one, and
   * shutdown cancels and clears it.
   */
  private BukkitTask heartbeatTask;

  public DiscordBot(DiscordConnective plugin) {
    this.plugin = plugin;
    this.client = HttpClient.newHttpClient();
  }

  public void start() {
    if (running) {
      plugin.getLogger().info("Discord bot already running, skipping start.");
      return;
    }
    String token = plugin.getConfigManager().getBotToken();

    // A missing or empty token leaves running false, so the senders return early and start() can
    // be called again once the config is fixed.
    if (token == null || token.isEmpty()) {
      plugin.getLogger().warning("Discord Bot Token is not set! Bot will not start. Set it in config.yml");
      return;
    }

    // running must be set before connect(), which returns at once when it is false; command
    // registration goes over REST and does not wait for the socket.
    running = true;
    connect();
    registerCommands();
  }

  /**
   * Clears running first, so onClose and pending connect retries see it and do not reconnect.
   * The socket is dropped too, so its late onClose does not reconnect after a restart.
   */
  public void shutdown() {
    running = false;
    if (heartbeatTask != null) {
      heartbeatTask.cancel();
      heartbeatTask = null;
    }
    if (webSocket != null) {
      webSocket.sendClose(WebSocket.NORMAL_CLOSURE, "Shutting down");
      webSocket = null;
    }
  }

  /**
   * The order matters: shutdown clears running so that start does not stop at the already-running
   * check, and start then reads the token and guild id from the config again.
   */
  public void restart() {
    plugin.getLogger().info("Restarting Discord bot with updated settings...");
    shutdown();
    start();
  }

  /**
   * True from the moment connect() stores the socket, which can be before Discord answers
   * identify, so this does not mean READY has arrived.
   */
  public boolean isConnected() {
    return webSocket != null && running;
  }

  private void connect() {
    // This guard lets a retry scheduled before shutdown() end the retry chain instead of opening a
    // new socket.
    if (!running)
      return;
    plugin.getLogger().info("Attempting to connect to Discord Gateway...");
    client.newWebSocketBuilder()
        .buildAsync(URI.create(GATEWAY_URL), new WebSocketListener())
        .thenAccept(ws -> {
          // Restarts in quick succession can leave two connections in flight; only the first stays.
          if (!running || webSocket != null) {
            ws.sendClose(WebSocket.NORMAL_CLOSURE, "Already connected");
            return;
          }
          // The field is assigned only here, so it stays null between a lost connection and the
          // next successful one.
          webSocket = ws;
          plugin.getLogger().info("WebSocket connection established.");
        })
        .exceptionally(ex -> {
          plugin.getLogger().severe("Failed to connect to Discord: " + ex.getMessage());
          ex.printStackTrace();
          // On failure the method schedules itself again asynchronously after 200 ticks, and this
          // repeats until a connection succeeds or running is cleared.
          Bukkit.getScheduler().runTaskLaterAsynchronously(plugin, this::connect, 200L); // Retry in 10s
          return null;
        });
  }

  private void handleMessage(WebSocket ws, JsonObject msg) {
    // A message without op throws here, and the catch in onText logs it.
    int op = msg.get("op").getAsInt();

    // Any message with a non-null sequence updates lastSequence before the switch, so the next
    // heartbeat reports the newest one; ops other than 10 and 0 are used only for this.
    if (msg.has("s") && !msg.get("s").isJsonNull()) {
      lastSequence = msg.get("s").getAsLong();
    }

    switch (op) {
      case 10: // Hello
        JsonObject d = msg.get("d").getAsJsonObject();
        // heartbeat_interval is in milliseconds and is passed on unchanged; startHeartbeat
        // converts it to ticks.
        int heartbeatInterval = d.get("heartbeat_interval").getAsInt();
        // The first beat comes one interval later: the socket takes one send at a time, and a
        // beat sent with the identify payload would make one of them fail.
        startHeartbeat(ws, heartbeatInterval);
        identify(ws);
        break;
      case 0: // Dispatch
        // Only READY, MESSAGE_CREATE and INTERACTION_CREATE are acted on; other event types are
        // ignored.
        String t = msg.get("t").getAsString();
        JsonObject data = msg.get("d").getAsJsonObject();
        if (t.equals("READY")) {
          sessionId = data.get("session_id").getAsString();
          plugin.getLogger().info("Identified with Discord Gateway!");
        } else if (t.equals("MESSAGE_CREATE")) {
          // This runs on the socket listener thread; handleMessageCreate moves only the broadcast
          // to the main thread.
          handleMessageCreate(data);
        } else if (t.equals("INTERACTION_CREATE")) {
          // The whole handler runs on the main server thread because it reads online players and
          // the config and changes pendingLinks.
          Bukkit.getScheduler().runTask(plugin, () -> handleInteractionCreate(data));
        }
        break;
    }
  }

  private void identify(WebSocket ws) {
    JsonObject payload = new JsonObject();
    payload.addProperty("op", 2);

    JsonObject d = new JsonObject();
    // The token is read from the config again rather than cached, so identify after a restart uses
    // the current value; the intents below combine to 512 | 32768 = 33280.
    d.addProperty("token", plugin.getConfigManager().getBotToken());
    // Intents: GUILD_MESSAGES (1 << 9) | MESSAGE_CONTENT (1 << 15)
    d.addProperty("intents", (1 << 9) | (1 << 15));

    JsonObject properties = new JsonObject();
    properties.addProperty("os", "windows");
    properties.addProperty("browser", "DiscordConnective");
    properties.addProperty("device", "DiscordConnective");
    d.add("properties", properties);

    payload.add("d", d);
    // This is sent as one complete text message; the heartbeat cannot overlap it because its first
    // run waits a full interval.
    ws.sendText(payload.toString(), true);
  }

  private void startHeartbeat(WebSocket ws, int interval) {
    // Cancelling the earlier timer means a second Hello, for example after a reconnect, does not
    // leave two heartbeat loops running.
    if (heartbeatTask != null)
      heartbeatTask.cancel();

    // Bukkit schedules in 50 ms ticks, so the interval is divided by 50: 41250 ms becomes 825
    // ticks for both delay and period, and Math.max raises intervals under 50 ms to one tick.
    heartbeatTask = Bukkit.getScheduler().runTaskTimerAsynchronously(plugin, () -> {
      // The task keeps the socket it started with; once that socket's output is closed, the task
      // skips each beat until startHeartbeat or shutdown cancels it.
      if (ws != null && !ws.isOutputClosed()) {
        JsonObject p = new JsonObject();
        p.addProperty("op", 1);
        p.add("d", lastSequence == -1 ? null : new com.google.gson.JsonPrimitive(lastSequence));
        ws.sendText(p.toString(), true);
      }
    }, Math.max(1, interval / 50), Math.max(1, interval / 50));
  }

  private void handleMessageCreate(JsonObject data) {
    // Any author object that has a bot field is skipped, so messages this bot posts to the channel
    // are not broadcast back into the game.
    if (data.has("author") && data.get("author").getAsJsonObject().has("bot"))
      return;
    if (!plugin.getConfigManager().isCrossChat())
      return;

    // Only the configured channel is relayed; channel_id is compared as a string.
    String channelId = data.get("channel_id").getAsString();
    if (!channelId.equals(plugin.getConfigManager().getChannelId()))
      return;

    String content = data.get("content").getAsString();
    String author = data.get("author").getAsJsonObject().get("username").getAsString();

    // Bukkit.broadcastMessage is moved to the main thread with runTask because this method runs on
    // the socket listener thread.
    Bukkit.getScheduler().runTask(plugin, () -> Bukkit.broadcastMessage(
        ChatColor.GRAY + "[Discord] " + ChatColor.AQUA + author + ChatColor.GRAY + " >> " + ChatColor.WHITE + content));
  }

  /**
   * Builds one embed per slash command and always replies ephemerally. The user is read from
   * member.user, so an interaction without "member" throws here and is logged by the scheduler. An
   * unmatched command name still gets a reply, with an empty embed.
   */
  private void handleInteractionCreate(JsonObject data) {
    String interactionId = data.get("id").getAsString();
    String interactionToken = data.get("token").getAsString();
    JsonObject commandData = data.get("data").getAsJsonObject();
    String commandName = commandData.get("name").getAsString();
    String userDiscordId = data.get("member").getAsJsonObject().get("user").getAsJsonObject().get("id").getAsString();
    String userDiscordName = data.get("member").getAsJsonObject().get("user").getAsJsonObject().get("username")
        .getAsString();

    JsonObject responseData = new JsonObject();
    // Every branch below replies with this value, and no path sets it to false.
    boolean ephemeral = true; // Default to ephemeral (only visible to command user)

    if (commandName.equals("list")) {
      // The players are copied into a list because the returned collection has no sort; names sort
      // without regard to case, so Alice comes before bob.
      List<org.bukkit.entity.Player> players = new ArrayList<>(Bukkit.getOnlinePlayers());
      players.sort(Comparator.comparing(org.bukkit.entity.Player::getName, String.CASE_INSENSITIVE_ORDER));

      StringBuilder listBuilder = new StringBuilder();
      for (org.bukkit.entity.Player p : players) {
        listBuilder.append("- ").append(p.getName()).append(" (").append(p.getWorld().getName())
            .append(")\n");
      }

      // An empty builder means nobody is online; otherwise the lines, such as "- Alice (world)"
      // and "- bob (world_nether)", are wrapped in a code block.
      boolean hasPlayers = listBuilder.length() > 0;
      responseData.addProperty("title", "Online Players (" + players.size() + ")");
      responseData.addProperty("description",
          hasPlayers ? "```\n" + listBuilder + "```" : "No players online.");
      responseData.addProperty("color", hasPlayers ? 0x5865F2 : 0x99AAB5);
    } else if (commandName.equals("status")) {
      // Looks up the Minecraft account linked to the caller's own Discord id; null means no link.
      UUID playerId = plugin.getConfigManager().getPlayerId(userDiscordId);
      responseData.addProperty("title", "Account Status");

      if (playerId != null) {
        org.bukkit.OfflinePlayer offline = Bukkit.getOfflinePlayer(playerId);
        // Falls back to the UUID string when the server has no stored name for that player.
        String mcName = offline.getName() != null ? offline.getName() : playerId.toString();

        JsonArray fields = new JsonArray();
        JsonObject nameField = new JsonObject();
        nameField.addProperty("name", "Minecraft");
        nameField.addProperty("value", "`" + mcName + "`");
        nameField.addProperty("inline", true);
        fields.add(nameField);

        JsonObject linkedField = new JsonObject();
        linkedField.addProperty("name", "Linked");
        linkedField.addProperty("value", "`YES`");
        linkedField.addProperty("inline", true);
        fields.add(linkedField);

        org.bukkit.entity.Player online = Bukkit.getPlayer(playerId);
        // Bukkit.getPlayer returns null for a player who is not online, so both checks together
        // decide the Online field.
        boolean isOnline = online != null && online.isOnline();

        JsonObject statusField = new JsonObject();
        statusField.addProperty("name", "Online");
        statusField.addProperty("value", isOnline ? "`YES`" : "`NO`");
        statusField.addProperty("inline", true);
        fields.add(statusField);

        responseData.add("fields", fields);
        responseData.addProperty("description", "Your Discord account is linked.");
        responseData.add("thumbnail", createThumbnail(playerId));
        responseData.addProperty("color", 0x00FF00);
      } else {
        responseData.addProperty("description", "You are not linked to any Minecraft account.");
        responseData.addProperty("color", 0xFF0000);
      }
    } else if (commandName.equals("tps")) {
      // The thresholds split TPS into three bands, so 19.5 reads Stable, 18.0 Degraded and 16.9
      // Low; the value is printed with two decimals, as in 19.50.
      double tps = TpsMonitor.getTPSStatic();
      responseData.addProperty("title", "Server Performance");

      String status;
      int color;
      if (tps >= 19.0) {
        status = "Stable";
        color = 0x57F287;
      } else if (tps >= 17.0) {
        status = "Degraded";
        color = 0xFEE75C;
      } else {
        status = "Low";
        color = 0xED4245;
      }

      responseData.addProperty("description", String.format("TPS: **%.2f** (%s)", tps, status));
      responseData.addProperty("color", color);
    } else if (commandName.equals("link")) {
      // The first option is the required code string from the registered /link command.
      String code = commandData.get("options").getAsJsonArray().get(0).getAsJsonObject().get("value").getAsString();
      responseData.addProperty("title", "Account Linking");
      // Each code works once: remove takes it out of pendingLinks before the link is saved, so a
      // second /link with the same code gets the invalid reply.
      if (pendingLinks.containsKey(code)) {
        UUID playerId = pendingLinks.remove(code);
        plugin.getConfigManager().linkAccount(playerId, userDiscordId);
        // The in-game confirmation goes only to a player who is online right now.
        org.bukkit.entity.Player p = Bukkit.getPlayer(playerId);
        if (p != null)
          p.sendMessage(ChatColor.GREEN + "Successfully linked to Discord account: " + userDiscordName);
        responseData
            .addProperty("description", "Successfully linked to **" + Bukkit.getOfflinePlayer(playerId).getName() + "**");
        responseData.addProperty("color", 0x00FF00);
      } else {
        responseData.addProperty("description", "Invalid or expired code. Run `/link` in-game to get a new one.");
        responseData.addProperty("color", 0xFF0000);
      }
    } else if (commandName.equals("details")) {
      responseData.addProperty("title", "Link Details");

      // Stays null when no option has a value, which ends the command with an error embed.
      String targetDiscordId = null;
      String targetDisplayName = "Unknown User";

      if (commandData.has("options")) {
        JsonArray options = commandData.get("options").getAsJsonArray();

        // Prefer the "user" option if present, otherwise fall back to the last option with a value
        for (JsonElement optionEl : options) {
          // Each option with a value overwrites the target, and a user option stops the loop:
          // options x=1, user=2, y=3 give 2, and without user, x=1 and y=3 give 3.
          JsonObject option = optionEl.getAsJsonObject();
          String optionName = option.has("name") ? option.get("name").getAsString() : null;
          if (option.has("value")) {
            targetDiscordId = option.get("value").getAsString();
            if ("user".equals(optionName)) {
              break;
            }
          }
        }
      }

      if (targetDiscordId == null) {
        responseData.addProperty("description", "Unable to determine the requested user.");
        responseData.addProperty("color", 0xFF0000);
        // Replies and returns early so the lookups below never run with a null id.
        sendInteractionResponse(interactionId, interactionToken, responseData, ephemeral);
        return;
      }

      // The resolved users map, keyed by user id, supplies display names; if it lacks the target,
      // the name stays Unknown User.
      if (commandData.has("resolved")) {
        JsonObject resolved = commandData.get("resolved").getAsJsonObject();
        if (resolved.has("users")) {
          JsonObject users = resolved.get("users").getAsJsonObject();
          if (users.has(targetDiscordId)) {
            JsonObject user = users.get(targetDiscordId).getAsJsonObject();
            String username = user.has("username") ? user.get("username").getAsString() : null;
            String globalName = user.has("global_name") && !user.get("global_name").isJsonNull()
                ? user.get("global_name").getAsString()
                : null;
            // A non-empty global name is shown with the username in brackets, so global name Sam
            // and username sam_01 give "Sam (sam_01)"; otherwise the username is used alone.
            if (globalName != null && !globalName.isEmpty()) {
              targetDisplayName = globalName + " (" + (username == null ? "unknown" : username) + ")";
            } else if (username != null) {
              targetDisplayName = username;
            }
          }
        }
      }

      // The same lookup as /status, but for the chosen user rather than the caller.
      UUID targetPlayerId = plugin.getConfigManager().getPlayerId(targetDiscordId);

      if (targetPlayerId != null) {
        org.bukkit.OfflinePlayer offline = Bukkit.getOfflinePlayer(targetPlayerId);
        String mcName = offline.getName() != null ? offline.getName() : targetPlayerId.toString();
        org.bukkit.entity.Player online = Bukkit.getPlayer(targetPlayerId);
        boolean isOnline = online != null && online.isOnline();

        StringBuilder descBuilder = new StringBuilder();
        descBuilder.append("Discord User: **").append(targetDisplayName).append("**\n");
        descBuilder.append("Linked Minecraft: **").append(mcName).append("**\n");
        descBuilder.append("Online: ").append(isOnline ? "`YES`" : "`NO`");

        responseData.addProperty("description", descBuilder.toString());
        // A linked user gets one colour when online and another when offline; an unlinked user
        // gets the error colour.
        responseData.addProperty("color", isOnline ? 0x00FF00 : 0xFFA500);
      } else {
        responseData.addProperty("description",
            "Discord User: **" + targetDisplayName + "**\nNot linked to any Minecraft account.");
        responseData.addProperty("color", 0xFF0000);
      }
    }

    sendInteractionResponse(interactionId, interactionToken, responseData, ephemeral);
  }

  /**
   * Answers an interaction by posting to its callback URL; no bot Authorization header is sent,
   * because the interaction id and token in the path identify the reply.
   */
  private void sendInteractionResponse(String id, String token, JsonObject embedData, boolean ephemeral) {
    JsonObject payload = new JsonObject();
    payload.addProperty("type", 4); // CHANNEL_MESSAGE_WITH_SOURCE

    JsonObject data = new JsonObject();
    JsonArray embeds = new JsonArray();
    embeds.add(embedData);
    data.add("embeds", embeds);

    if (ephemeral) {
      data.addProperty("flags", 64); // EPHEMERAL flag (1 << 6)
    }

    payload.add("data", data);

    HttpRequest request = HttpRequest.newBuilder()
        .uri(URI.create(
            API_URL + "/interactions/" + id + "/" + token + "/callback"))
        .header("Content-Type", "application/json")
        .POST(HttpRequest.BodyPublishers.ofString(payload.toString()))
        .build();

    // The response future is not kept, so the status and body are never inspected.
    client.sendAsync(request, HttpResponse.BodyHandlers.ofString());
  }

  /**
   * Relays one in-game chat line to the configured channel only while running with cross chat on;
   * a missing channel id returns quietly.
   */
  public void sendChatMessage(org.bukkit.entity.Player player, String message) {
    if (!running)
      return;
    if (!plugin.getConfigManager().isCrossChat())
      return;
    String channelId = plugin.getConfigManager().getChannelId();
    if (channelId == null || channelId.isEmpty())
      return;

    // The player name and message are escaped, but the world name is not; world world with player
    // a_b saying hi gives `[world]` **a\_b** >> hi.
    String formattedMessage = "`[" + player.getWorld().getName() + "]` **" + escapeMarkdown(player.getName()) + "** >> "
        + escapeMarkdown(message);

    // Simple POST to Discord to send the message; mentions typed in chat ping no one.
    JsonObject json = new JsonObject();
    json.addProperty("content", formattedMessage);
    JsonObject allowedMentions = new JsonObject();
    allowedMentions.add("parse", new JsonArray());
    json.add("allowed_mentions", allowedMentions);

    // The bot token is read from the config for each request.
    HttpRequest request = HttpRequest.newBuilder()
        .uri(URI.create(API_URL + "/channels/" + channelId + "/messages"))
        .header("Authorization", "Bot " + plugin.getConfigManager().getBotToken())
        .header("Content-Type", "application/json")
        .POST(HttpRequest.BodyPublishers.ofString(json.toString()))
        .build();

    client.sendAsync(request, HttpResponse.BodyHandlers.ofString());
  }

  /**
   * Posts a plain text line prefixed with [Server]. Unlike sendChatMessage, it checks only running
   * and the channel id, not cross chat, and it sends the text without markdown escaping.
   */
  public void sendPlayerLog(String logMessage) {
    if (!running)
      return;
    String channelId = plugin.getConfigManager().getChannelId();
    if (channelId == null || channelId.isEmpty())
      return;

    JsonObject json = new JsonObject();
    json.addProperty("content", "[Server] " + logMessage);

    HttpRequest request = HttpRequest.newBuilder()
        .uri(URI.create(API_URL + "/channels/" + channelId + "/messages"))
        .header("Authorization", "Bot " + plugin.getConfigManager().getBotToken())
        .header("Content-Type", "application/json")
        .POST(HttpRequest.BodyPublishers.ofString(json.toString()))
        .build();

    client.sendAsync(request, HttpResponse.BodyHandlers.ofString());
  }

  public void sendPlayerEvent(org.bukkit.entity.Player player, String eventType, String message) {
    if (!running)
      return;
    String channelId = plugin.getConfigManager().getChannelId();
    if (channelId == null || channelId.isEmpty())
      return;

    String title;
    String action;
    int color;

    // Lower-casing lets QUIT or Death match; any type not listed falls into the join branch, as
    // join itself does.
    switch (eventType.toLowerCase()) {
      case "quit":
        title = "Player Quit";
        action = "Quit";
        color = 0xFEE75C; // Yellow
        break;
      case "death":
        title = "Player Death";
        action = "Died";
        color = 0xED4245; // Red
        break;
      case "join":
      default:
        title = "Player Join";
        action = "Joined";
        color = 0x57F287; // Green
        break;
    }

    StringBuilder desc = new StringBuilder();
    // The description holds the action with the escaped name, then the world, then an optional
    // escaped message, each on its own line, as in Died: **Steve** followed by World:
    // `world_nether`.
    desc.append(action).append(": **").append(escapeMarkdown(player.getName())).append("**");
    desc.append("\nWorld: `").append(player.getWorld().getName()).append("`");

    if (message != null && !message.isEmpty()) {
      desc.append("\n").append(escapeMarkdown(message));
    }

    JsonObject embed = new JsonObject();
    embed.addProperty("title", title);
    embed.addProperty("description", desc.toString());
    embed.addProperty("color", color);
    embed.add("thumbnail", createThumbnail(player.getUniqueId()));

    JsonArray embedsArray = new JsonArray();
    embedsArray.add(embed);

    JsonObject json = new JsonObject();
    json.add("embeds", embedsArray);

    HttpRequest request = HttpRequest.newBuilder()
        .uri(URI.create(API_URL + "/channels/" + channelId + "/messages"))
        .header("Authorization", "Bot " + plugin.getConfigManager().getBotToken())
        .header("Content-Type", "application/json")
        .POST(HttpRequest.BodyPublishers.ofString(json.toString()))
        .build();

    client.sendAsync(request, HttpResponse.BodyHandlers.ofString());
  }

  /**
   * Returns an embed thumbnail object whose url is a head-image address built from the UUID; both
   * /status and player events use it.
   */
  private JsonObject createThumbnail(UUID uuid) {
    JsonObject thumb = new JsonObject();
    // Use Crafatar for player head skin
    String url = "https://crafatar.com/avatars/" + uuid.toString() + "?size=80&overlay";
    thumb.addProperty("url", url);
    return thumb;
  }

  /**
   * Backslashes are doubled first so that the backslashes added for the other characters are not
   * doubled again: a_b* becomes a\_b\*, and null gives an empty string.
   */
  private String escapeMarkdown(String text) {
    if (text == null)
      return "";
    return text.replace("\\", "\\\\")
        .replace("*", "\\*")
        .replace("_", "\\_")
        .replace("`", "\\`")
        .replace("~", "\\~");
  }

  /**
   * Creates a new code, records it for the player and returns it for the caller to show; putting a
   * code that already exists replaces its player.
   */
  public String generateLinkCode(UUID playerId) {
    StringBuilder codeBuilder = new StringBuilder(LINK_CODE_LENGTH);
    for (int i = 0; i < LINK_CODE_LENGTH; i++) {
      codeBuilder.append(LINK_CODE_ALPHABET.charAt(RANDOM.nextInt(LINK_CODE_ALPHABET.length())));
    }
    String code = codeBuilder.toString();
    pendingLinks.put(code, playerId);
    // The expiry task runs on the main thread after 6000 ticks; if /link has already used the
    // code, its remove does nothing.
    Bukkit.getScheduler().runTaskLater(plugin, () -> pendingLinks.remove(code), 6000L); // 5 mins
    return code;
  }

  private void registerCommands() {
    try {
      String token = plugin.getConfigManager().getBotToken();
      // The first dot-separated part of the token is Base64-decoded and used as the application
      // id; a token that does not decode throws, and the catch below logs it.
      String[] parts = token.split("\\.");
      String appId = new String(Base64.getDecoder().decode(parts[0]));

      String guildId = plugin.getConfigManager().getGuildId();
      // Without a guild id no commands are registered, because every registration targets the
      // guild commands endpoint of that one guild.
      if (guildId == null || guildId.isEmpty()) {
        return;
      }

      // Register /list
      registerCommand(appId, guildId, "list", "List active players");

      // Register /status
      registerCommand(appId, guildId, "status", "Show your linked Minecraft account");

      // Register /tps
      registerCommand(appId, guildId, "tps", "View server TPS");

      // Register /details (User Option)
      JsonObject detailsCmd = new JsonObject();
      // The required user option is what gives handleInteractionCreate a user option value and a
      // resolved users map for /details.
      detailsCmd.addProperty("name", "details");
      detailsCmd.addProperty("description", "Check the Minecraft link for a Discord user");
      detailsCmd.addProperty("type", 1); // CHAT_INPUT

      JsonArray options = new JsonArray();
      JsonObject optUser = new JsonObject();
      optUser.addProperty("type", 6); // USER
      optUser.addProperty("name", "user");
      optUser.addProperty("description", "Select a Discord user");
      optUser.addProperty("required", true);
      options.add(optUser);

      detailsCmd.add("options", options);
      registerCommandJson(appId, guildId, detailsCmd);

      // Register /link with option
      JsonObject linkCommand = new JsonObject();
      linkCommand.addProperty("name", "link");
      linkCommand.addProperty("description", "Link your account with a code");
      linkCommand.addProperty("type", 1); // ChatInput

      JsonArray linkOptions = new JsonArray();
      JsonObject option = new JsonObject();
      option.addProperty("type", 3); // STRING
      // This must stay the first and only option, because the interaction handler reads options[0]
      // as the code.
      option.addProperty("name", "code");
      option.addProperty("description", "The code from /link");
      option.addProperty("required", true);
      linkOptions.add(option);
      linkCommand.add("options", linkOptions);

      registerCommandJson(appId, guildId, linkCommand);

    } catch (Exception e) {
      // A failure here is logged and the bot keeps running; only command registration is skipped.
      plugin.getLogger().warning("Could not register commands: " + e.getMessage());
    }
  }

  /**
   * Builds a chat-input command with no options and posts it through registerCommandJson.
   */
  private void registerCommand(String appId, String guildId, String name, String description) {
    JsonObject cmd = new JsonObject();
    cmd.addProperty("name", name);
    cmd.addProperty("description", description);
    cmd.addProperty("type", 1);
    registerCommandJson(appId, guildId, cmd);
  }

  /**
   * Each command is posted separately to the guild commands endpoint, and the response is not
   * inspected.
   */
  private void registerCommandJson(String appId, String guildId, JsonObject jsonCommand) {
    HttpRequest request = HttpRequest.newBuilder()
        .uri(URI.create(API_URL + "/applications/" + appId + "/guilds/" + guildId + "/commands"))
        .header("Authorization", "Bot " + plugin.getConfigManager().getBotToken())
        .header("Content-Type", "application/json")
        .POST(HttpRequest.BodyPublishers.ofString(jsonCommand.toString()))
        .build();
    client.sendAsync(request, HttpResponse.BodyHandlers.ofString());
  }

  private class WebSocketListener implements WebSocket.Listener {
    /**
     * Collects text fragments until the last part of a message arrives, and only then parses the
     * whole JSON.
     */
    StringBuilder buffer = new StringBuilder();

    @Override
    public void onOpen(WebSocket webSocket) {
      plugin.getLogger().info("Discord WebSocket Opened.");
      // Asks for the first message; the listener receives nothing until it requests demand.
      webSocket.request(1);
      WebSocket.Listener.super.onOpen(webSocket);
    }

    @Override
    public java.util.concurrent.CompletionStage<?> onText(WebSocket webSocket, CharSequence data, boolean last) {
      buffer.append(data);
      if (last) {
        String json = buffer.toString();
        // A new buffer for each message keeps a failed parse from carrying into the next one.
        buffer = new StringBuilder(); // Reset buffer
        try {
          JsonObject msg = JsonParser.parseString(json).getAsJsonObject();
          handleMessage(webSocket, msg);
        } catch (Exception e) {
          plugin.getLogger().warning("Error parsing Discord message: " + e.getMessage());
        }
        // Requests the next message once a complete one has been handled.
        webSocket.request(1);
      }
      // The default onText implementation also requests one more invocation, so every fragment
      // adds demand.
      return WebSocket.Listener.super.onText(webSocket, data, last);
    }

    @Override
    public java.util.concurrent.CompletionStage<?> onClose(WebSocket webSocket, int statusCode, String reason) {
      plugin.getLogger().warning("Discord WebSocket closed: " + statusCode + " - " + (reason == null ? "" : reason));
      // Reconnects after 100 ticks (5 s) unless shutdown() cleared running or this is no longer
      // the bot's socket (a restart closed it and may already have opened the next one).
      if (running && webSocket == DiscordBot.this.webSocket) {
        DiscordBot.this.webSocket = null;
        Bukkit.getScheduler().runTaskLaterAsynchronously(plugin, DiscordBot.this::connect, 100L);
      }
      return WebSocket.Listener.super.onClose(webSocket, statusCode, reason);
    }

    @Override
    public void onError(WebSocket webSocket, Throwable error) {
      // Only logs the error; no reconnect is scheduled here.
      plugin.getLogger().severe("Discord WebSocket error: " + error.getMessage());
      WebSocket.Listener.super.onError(webSocket, error);
    }
  }
}
