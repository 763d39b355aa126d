/*
 * Loads and saves the broadcaster settings as a YAML file under the Fabric config directory,
 * translating between a raw key/value map and a BroadcasterConfig. loadConfig hands the YAML path,
 * a bundled resource name and a legacy JSON path to YamlConfigHelper, then parseConfig turns the
 * returned map into a fresh config. saveConfig goes the other way through buildMap. The parsed
 * config is cached in one field: getConfig fills it on first use, and setConfig replaces it and
 * writes it out at once.
 */
package me.andy.chatmod.config;

import java.io.File;
import java.nio.file.Path;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import me.andy.chatmod.Broadcaster;

import net.fabricmc.loader.api.FabricLoader;

public class ConfigManager {

    private static final String DEFAULT_RESOURCE = "chatmod.yml";

    private final File yamlFile;
    private final File legacyJsonFile;

    /**
     * Null until loadConfig or setConfig runs; getConfig relies on this to load on first use.
     */
    private BroadcasterConfig config;

    public ConfigManager() {
        // Both files live in a chatmod subfolder of the loader's config directory; mkdirs creates
        // it if absent, and its result is ignored.
        Path modConfigDir = FabricLoader.getInstance().getConfigDir().resolve("chatmod");
        modConfigDir.toFile().mkdirs();
        yamlFile = modConfigDir.resolve(DEFAULT_RESOURCE).toFile();
        legacyJsonFile = modConfigDir.resolve("chatmod.json").toFile();
    }

    public void loadConfig() {
        // YamlConfigHelper is given the target file, the bundled default resource name and the
        // legacy JSON file, and it returns the raw map.
        Map<String, Object> raw = YamlConfigHelper.load(yamlFile, DEFAULT_RESOURCE, legacyJsonFile);
        config = parseConfig(raw);
        Broadcaster.LOGGER.info("[ChatMod] Loaded chatmod.yml (motd={}, broadcast={}, randomize={})",
                config.motdEnabled, config.broadcastEnabled, config.broadcastRandomize);
    }

    public void saveConfig() {
        // Writes the cached config through buildMap, so the saved file follows buildMap's key
        // order and key names.
        YamlConfigHelper.save(yamlFile, buildMap(config));
    }

    public BroadcasterConfig getConfig() {
        if (config == null) {
            loadConfig();
        }
        return config;
    }

    /**
     * Replaces the cached config and persists it immediately, so callers need no separate
     * saveConfig call.
     */
    public void setConfig(BroadcasterConfig cfg) {
        this.config = cfg;
        saveConfig();
    }

    // ---------------------------------------------------------------------
    // YAML ↔ BroadcasterConfig mapping
    // ---------------------------------------------------------------------

    private BroadcasterConfig parseConfig(Map<String, Object> raw) {
        // Starts from a new BroadcasterConfig, but the MOTD and broadcast samples its constructor
        // seeds are replaced below, so only entries from the file survive.
        BroadcasterConfig c = new BroadcasterConfig();
        c.serverTimezone = YamlConfigHelper.getString(raw, "server_timezone", ZoneId.systemDefault().getId());
        c.motdEnabled = YamlConfigHelper.getBoolean(raw, "motd_enabled", true);
        c.broadcastEnabled = YamlConfigHelper.getBoolean(raw, "broadcast_enabled", true);
        c.broadcastIntervalSeconds = YamlConfigHelper.getInt(raw, "broadcast_interval_seconds", 300);
        // Support both keys: broadcast_randomize or randomize_broadcast (the latter wins when present)
        boolean randomize = YamlConfigHelper.getBoolean(raw, "broadcast_randomize", false);
        // buildMap writes only randomize_broadcast, so a file saved by this class always uses this
        // key.
        if (raw.containsKey("randomize_broadcast")) {
            randomize = YamlConfigHelper.getBoolean(raw, "randomize_broadcast", false);
        }
        c.broadcastRandomize = randomize;
        c.logChatToConsole = YamlConfigHelper.getBoolean(raw, "log_chat_to_console", true);

        // MOTD messages
        c.motdMessages = new ArrayList<>();
        // Items that are not maps are skipped silently; each map's lines pass through
        // toStringList.
        for (Object obj : YamlConfigHelper.getList(raw, "motd_messages")) {
            if (obj instanceof Map<?, ?> rawMap) {
                @SuppressWarnings("unchecked")
                Map<String, Object> entry = (Map<String, Object>) rawMap;
                List<String> lines = toStringList(YamlConfigHelper.getList(entry, "lines"));
                c.motdMessages.add(new BroadcasterConfig.MOTDDefinition(lines));
            }
        }

        // Broadcast messages
        c.broadcastMessages = new ArrayList<>();
        for (Object obj : YamlConfigHelper.getList(raw, "broadcast_messages")) {
            if (obj instanceof Map<?, ?> rawMap) {
                @SuppressWarnings("unchecked")
                Map<String, Object> entry = (Map<String, Object>) rawMap;
                BroadcasterConfig.BroadcastMessageDefinition def = new BroadcasterConfig.BroadcastMessageDefinition();
                // Missing keys take the same defaults as the class fields: CHAT, 10 seconds,
                // PURPLE and PROGRESS.
                def.type = YamlConfigHelper.getString(entry, "type", "CHAT");
                def.lines = toStringList(YamlConfigHelper.getList(entry, "lines"));
                def.durationSeconds = YamlConfigHelper.getInt(entry, "duration_seconds", 10);
                def.bossBarColor = YamlConfigHelper.getString(entry, "boss_bar_color", "PURPLE");
                def.bossBarOverlay = YamlConfigHelper.getString(entry, "boss_bar_overlay", "PROGRESS");

                // collect lines1, lines2, ... (in numeric order) into extraLineSets
                def.extraLineSets = new ArrayList<>();
                // Only the word lines followed by digits matches, so the plain lines key is left
                // to the line above; lines2 gives index 2.
                Pattern linesNPattern = Pattern.compile("^lines(\\d+)$");
                // The TreeMap orders sets by number, not by map order: keys lines10 and lines2 end
                // up as [lines2, lines10]. Values that are not lists are skipped, and null items
                // are dropped.
                TreeMap<Integer, List<String>> extraSorted = new TreeMap<>();
                for (Map.Entry<String, Object> kv : entry.entrySet()) {
                    Matcher lm = linesNPattern.matcher(kv.getKey());
                    if (lm.matches()) {
                        int idx = Integer.parseInt(lm.group(1));
                        if (kv.getValue() instanceof List) {
                            List<?> rawList = (List<?>) kv.getValue();
                            List<String> set = new ArrayList<>();
                            for (Object o : rawList) if (o != null) set.add(o.toString());
                            extraSorted.put(idx, set);
                        }
                    }
                }
                // Only the order is kept, not the numbers, so lines3 and lines7 become the first
                // and second extra sets, and buildMap later writes them back as lines1 and lines2.
                def.extraLineSets.addAll(extraSorted.values());
                c.broadcastMessages.add(def);
            }
        }

        // Broadcast player count intervals
        c.playerCountIntervals = new ArrayList<>();
        // Keyed by minPlayers so each threshold appears once; insertion order is kept, and a later
        // put for an existing key changes the value but not its position.
        Map<Integer, Integer> intervalMap = new LinkedHashMap<>();
        // 1. Parse block-style YAML
        for (Object obj : YamlConfigHelper.getList(raw, "broadcast_player_count_intervals")) {
            if (obj instanceof Map<?, ?> rawMap) {
                @SuppressWarnings("unchecked")
                Map<String, Object> entry = (Map<String, Object>) rawMap;
                // A block entry missing min_players counts as threshold 1, and one missing
                // interval_seconds as 300; two entries with the same min_players leave the later
                // value.
                int minPlayers = YamlConfigHelper.getInt(entry, "min_players", 1);
                int intervalSeconds = YamlConfigHelper.getInt(entry, "interval_seconds", 300);
                intervalMap.put(minPlayers, intervalSeconds);
            }
        }
        // 2. Parse direct YAML keys like players_10_interval_seconds: 90
        Pattern playerIntervalPattern = Pattern.compile("^players_(\\d+)_interval_seconds$");
        // Scans every top-level key; the digits in the key are the threshold, so
        // players_10_interval_seconds: 90 yields threshold 10 with 90 seconds.
        for (Map.Entry<String, Object> entry : raw.entrySet()) {
            Matcher m = playerIntervalPattern.matcher(entry.getKey());
            if (m.matches()) {
                try {
                    int minPlayers = Integer.parseInt(m.group(1));
                    // Numbers are truncated by intValue, so 90.7 becomes 90. Anything else is
                    // parsed from its string form, so "90" works, while a null value becomes
                    // "null" and lands in the catch.
                    int intervalSeconds = entry.getValue() instanceof Number n
                            ? n.intValue()
                            : Integer.parseInt(String.valueOf(entry.getValue()));
                    // If both styles set same players value, direct key overrides block-style
                    intervalMap.put(minPlayers, intervalSeconds);
                } catch (NumberFormatException ignored) {
                    // A bad value is logged and only that key is skipped; the other intervals
                    // still load.
                    Broadcaster.LOGGER.warn("[ChatMod] Invalid value for key '{}': {}", entry.getKey(), entry.getValue());
                }
            }
        }
        // 3. Save all intervals into config
        intervalMap.forEach((min, secs) -> c.playerCountIntervals.add(
                new BroadcasterConfig.PlayerCountInterval(min, secs)));

        return c;
    }

    /**
     * Uses a LinkedHashMap so keys are saved in this fixed order; the getters supply empty lists
     * when a list field is null.
     */
    private Map<String, Object> buildMap(BroadcasterConfig c) {
        Map<String, Object> root = new LinkedHashMap<>();
        root.put("server_timezone", c.serverTimezone);
        root.put("motd_enabled", c.motdEnabled);

        // MOTD messages
        List<Map<String, Object>> motds = new ArrayList<>();
        for (BroadcasterConfig.MOTDDefinition m : c.getMotdMessages()) {
            Map<String, Object> e = new LinkedHashMap<>();
            e.put("lines", m.lines);
            motds.add(e);
        }
        root.put("motd_messages", motds);

        root.put("broadcast_enabled", c.broadcastEnabled);
        root.put("broadcast_interval_seconds", c.broadcastIntervalSeconds);
        // Randomize is always saved under this key name, which parseConfig lets override
        // broadcast_randomize.
        root.put("randomize_broadcast", c.broadcastRandomize);
        root.put("log_chat_to_console", c.logChatToConsole);

        // Player count intervals
        for (BroadcasterConfig.PlayerCountInterval t : c.getPlayerCountIntervals()) {
            // Intervals are flattened into top-level keys rather than the block list, so threshold
            // 10 with 90 seconds becomes players_10_interval_seconds: 90; parseConfig reads both
            // styles.
            root.put("players_" + t.minPlayers + "_interval_seconds", t.intervalSeconds);
        }
        // Broadcast messages
        List<Map<String, Object>> broadcasts = new ArrayList<>();
        for (BroadcasterConfig.BroadcastMessageDefinition def : c.getBroadcastMessages()) {
            Map<String, Object> e = new LinkedHashMap<>();
            e.put("type", def.type);
            e.put("lines", def.lines);
            // export extra line sets alongside 'lines'
            if (def.extraLineSets != null) {
                for (int i = 0; i < def.extraLineSets.size(); i++) {
                    // Numbering comes from list position starting at 1, so the first extra set is
                    // always saved as lines1.
                    e.put("lines" + (i + 1), def.extraLineSets.get(i));
                }
            }
            e.put("duration_seconds", def.durationSeconds);
            e.put("boss_bar_color", def.bossBarColor);
            e.put("boss_bar_overlay", def.bossBarOverlay);
            broadcasts.add(e);
        }
        root.put("broadcast_messages", broadcasts);
        return root;
    }

    /**
     * Converts each non-null element with toString and drops nulls, so [Hi, 5, null] becomes
     * ["Hi", "5"]; the list passed in must not be null.
     */
    private List<String> toStringList(List<Object> raw) {
        List<String> out = new ArrayList<>();
        for (Object o : raw) if (o != null) out.add(o.toString());
        return out;
    }
}
