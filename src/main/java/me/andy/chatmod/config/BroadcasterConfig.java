/*
 * Holds the chat mod's settings as public fields with defaults: server time zone, MOTD blocks,
 * timed broadcasts, per-player-count intervals and chat logging. The constructor seeds sample MOTD
 * and broadcast entries. Three nested classes each carry one MOTD block, one broadcast message or
 * one player-count interval. The getters at the end check values on read: an invalid time zone
 * falls back to the system zone, a non-positive interval falls back to 300 seconds, and null lists
 * come back empty.
 */
package me.andy.chatmod.config;

import java.time.ZoneId;
import java.util.ArrayList;
import java.util.List;

import me.andy.chatmod.Broadcaster;

public class BroadcasterConfig {
    /**
     * Starts as the JVM's default zone ID; getServerTimezone validates whatever string ends up
     * here.
     */
    public String serverTimezone = ZoneId.systemDefault().getId();

    public boolean motdEnabled = true;
    public List<MOTDDefinition> motdMessages = new ArrayList<>();
    public boolean broadcastEnabled = true;
    public int broadcastIntervalSeconds = 300; // This is the fallback/base interval
    public boolean broadcastRandomize = false;
    public boolean logChatToConsole = true;
    /**
     * Starts empty and the constructor adds nothing to it, so any intervals come from whoever
     * fills this list later.
     */
    public List<PlayerCountInterval> playerCountIntervals = new ArrayList<>();
    public List<BroadcastMessageDefinition> broadcastMessages = new ArrayList<>();

    /**
     * Seeds one MOTD block and eight broadcast definitions so a fresh instance has sample content;
     * code that assigns new lists to these fields discards the samples.
     */
    public BroadcasterConfig() {
        // MOTD: default welcome block with playtime and last-seen placeholders
        List<String> defaultMotdLines = new ArrayList<>();
        defaultMotdLines.add("-----------------------------------------------------");
        defaultMotdLines.add("&+&bWelcome, %player%&b to Our Amazing Server!");
        defaultMotdLines.add("&7Your total playtime: &e%playtime%");
        defaultMotdLines.add("&7Last joined: &e%last_play_time% {We're glad to see you again!}");
        defaultMotdLines.add("&7Type &a/rules&7 to see the server rules (if example info file is enabled).");
        defaultMotdLines.add("&m                                                                                 ");
        motdMessages.add(new MOTDDefinition(defaultMotdLines));
        // Broadcast: defaults cover the 4 broadcast types and click actions
        broadcastMessages.add(new BroadcastMessageDefinition("CHAT", List.of(
                "&a[Server Info] &eThis is a &lCHAT&r&e type broadcast.",
                "&eYou can use multiple lines and &c&lformatting codes&e.",
                "&7Currently &e%online_players%/%max_players%&7 players online.",
                "&7Server time: &e%time% &7(&e%date%&7)"
        )));
        // The broadcast samples use List.of, which is immutable, so adding to def.lines of a
        // sample throws UnsupportedOperationException; the MOTD sample above uses a mutable
        // ArrayList.
        broadcastMessages.add(new BroadcastMessageDefinition("ACTION_BAR", List.of("&b[ACTION BAR] &aThis message appears above your XP bar!")));
        broadcastMessages.add(new BroadcastMessageDefinition("TITLE", List.of("&6&lWelcome to the Event!", "&eStarting in %countdown%!")));
        // Only this sample sets the boss bar fields; the other samples keep the class defaults of
        // PURPLE, PROGRESS and 10 seconds.
        broadcastMessages.add(new BroadcastMessageDefinition("BOSSBAR", List.of("&d[BOSSBAR] &5Server Announcement!"), 15, "BLUE", "PROGRESS")); // 15 seconds for boss bar
        broadcastMessages.add(new BroadcastMessageDefinition("CHAT", List.of("&a[Click Me]{Click to run a command!}<action:run_command,/say Hello from %player%>")));
        broadcastMessages.add(new BroadcastMessageDefinition("CHAT", List.of("&b[Suggest Help]{Click to suggest /help}<action:suggest_command,/help>")));
        broadcastMessages.add(new BroadcastMessageDefinition("CHAT", List.of("&9[Visit Website]{Click to open our website!}<action:open_url,https://example.com>")));
        // The three click elements are concatenated into a single string, so one chat line carries
        // all three actions, separated by spaces.
        broadcastMessages.add(new BroadcastMessageDefinition("CHAT", List.of(
                "&a[Click Me]{Click to run a command!}<action:run_command,/say Hello from %player%>"
                        + "         &b[Suggest Help]{Click to suggest /help}<action:suggest_command,/help>"
                        + "         &9[Visit Website]{Click to open our website!}<action:open_url,https://example.com>"
        )));
    }

    /**
     * One MOTD block, kept as an ordered list of lines.
     */
    public static class MOTDDefinition {
        public List<String> lines = new ArrayList<>();

        public MOTDDefinition() {}

        /**
         * Stores the caller's list itself, not a copy, so later edits to that list show up here.
         */
        public MOTDDefinition(List<String> lines) {
            this.lines = lines;
        }
    }

    /**
     * One broadcast entry: lines is the main set, and extraLineSets holds further sets that
     * ConfigManager reads from numbered keys.
     */
    public static class BroadcastMessageDefinition {
        public String type = "CHAT"; // CHAT, ACTION_BAR, TITLE, BOSSBAR
        public List<String> lines = new ArrayList<>();
        /**
         * Stays empty unless ConfigManager finds keys such as lines1 and lines2; the sets are
         * ordered by those numbers.
         */
        public List<List<String>> extraLineSets = new ArrayList<>();
        /**
         * The two-argument constructor leaves this at 10; only the five-argument one changes it.
         */
        public int durationSeconds = 10;
        // For BOSSBAR type
        public String bossBarColor = "PURPLE";
        public String bossBarOverlay = "PROGRESS";

        public BroadcastMessageDefinition() {}

        public BroadcastMessageDefinition(String type, List<String> lines) {
            this.type = type;
            this.lines = lines;
        }

        public BroadcastMessageDefinition(String type, List<String> lines, int durationSeconds, String bossBarColor, String bossBarOverlay) {
            this.type = type;
            this.lines = lines;
            this.durationSeconds = durationSeconds;
            this.bossBarColor = bossBarColor;
            this.bossBarOverlay = bossBarOverlay;
        }
    }

    /**
     * Pairs a player-count threshold with a broadcast interval; ConfigManager keeps at most one
     * entry per minPlayers value.
     */
    public static class PlayerCountInterval {
        public int minPlayers;
        public int intervalSeconds;

        public PlayerCountInterval() {}

        public PlayerCountInterval(int minPlayers, int intervalSeconds) {
            this.minPlayers = minPlayers;
            this.intervalSeconds = intervalSeconds;
        }
    }

    /**
     * Checks the stored string with ZoneId.of and returns it unchanged if it parses. Any
     * exception, including one from a null or unknown ID such as Mars/Base, is logged, and the
     * system zone ID is returned without being written back to the field.
     */
    public String getServerTimezone() {
        try {
            ZoneId.of(serverTimezone); // Validate
            return serverTimezone;
        } catch (Exception e) {
            Broadcaster.LOGGER.warn("Invalid serverTimezone '{}' in config, defaulting to system default '{}'",
                    serverTimezone, ZoneId.systemDefault().getId());
            return ZoneId.systemDefault().getId(); // Fallback
        }
    }
    public boolean isMotdEnabled() { return motdEnabled; }
    /**
     * A null list comes back as a new empty list that is not stored, so additions to that result
     * are lost; the two list getters below do the same.
     */
    public List<MOTDDefinition> getMotdMessages() { return motdMessages == null ? new ArrayList<>() : motdMessages; }
    public boolean isBroadcastEnabled() { return broadcastEnabled; }
    public boolean isBroadcastRandomize() { return broadcastRandomize; }
    public boolean isLogChatToConsole() { return logChatToConsole; }
    /**
     * Values of zero or less fall back to 300: 0 or -5 both give 300, while 45 stays 45.
     */
    public int getBroadcastIntervalSeconds() { return broadcastIntervalSeconds <= 0 ? 300 : broadcastIntervalSeconds; }
    public List<BroadcastMessageDefinition> getBroadcastMessages() { return broadcastMessages == null ? new ArrayList<>() : broadcastMessages; }
    public List<PlayerCountInterval> getPlayerCountIntervals() { return playerCountIntervals == null ? new ArrayList<>() : playerCountIntervals; }
}
