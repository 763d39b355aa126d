/*
 * Holds the named broadcast definitions from predefined_broadcasts.yml and answers lookups and
 * permission checks on them. The constructor creates the chatmod config folder and loads at once;
 * parseConfig turns the raw map into PredefinedBroadcast objects keyed by lower-cased name, and
 * buildMap writes them back for saveConfig. Lookups lower-case the requested name to match those
 * keys, and the permission checks are built on that lookup, so every query path depends on the
 * keys having been lower-cased during parsing.
 */
package me.andy.chatmod.manager;

import java.io.File;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.stream.Collectors;

import me.andy.chatmod.Broadcaster;
import me.andy.chatmod.command.BroadcasterCommand;
import me.andy.chatmod.config.PredefinedBroadcast;
import me.andy.chatmod.config.PredefinedBroadcastsConfig;
import me.andy.chatmod.config.YamlConfigHelper;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.commands.CommandSourceStack;

/**
 * Manages predefined_broadcasts.yml
 */
public class PredefinedBroadcastManager {
    private static final String DEFAULT_RESOURCE = "predefined_broadcasts.yml";
    private final File yamlFile;
    private final File legacyJsonFile;
    /**
     * Replaced as a whole by loadConfig; lookups that run while it is null return null or an empty
     * list instead of failing.
     */
    private PredefinedBroadcastsConfig config;

    public PredefinedBroadcastManager() {
        Path modConfigDir = FabricLoader.getInstance().getConfigDir().resolve("chatmod");
        modConfigDir.toFile().mkdirs();
        this.yamlFile = modConfigDir.resolve(DEFAULT_RESOURCE).toFile();
        this.legacyJsonFile = modConfigDir.resolve("predefined_broadcasts.json").toFile();
        this.loadConfig();
    }

    public void loadConfig() {
        Map<String, Object> raw = YamlConfigHelper.load(this.yamlFile, DEFAULT_RESOURCE, this.legacyJsonFile);
        this.config = this.parseConfig(raw);
        Broadcaster.LOGGER.info("[ChatMod] Loaded predefined_broadcasts.yml ({} broadcasts).", this.config.getBroadcasts().size());
    }

    public void saveConfig() {
        YamlConfigHelper.save(this.yamlFile, this.buildMap(this.config));
    }

    /**
     * Uses Locale.ROOT to match the keys stored by parseConfig, so "Welcome" and "WELCOME" both
     * find the "welcome" entry; once a config is loaded, name must not be null.
     */
    public PredefinedBroadcast getBroadcast(String name) {
        if (this.config != null && this.config.getBroadcasts() != null) {
            return this.config.getBroadcasts().get(name.toLowerCase(Locale.ROOT));
        }
        return null;
    }

    public List<String> getAllBroadcastNames() {
        if (this.config != null && this.config.getBroadcasts() != null) {
            // Returns a fresh list, so callers can change it without touching the loaded config.
            return new ArrayList<>(this.config.getBroadcasts().keySet());
        }
        return Collections.emptyList();
    }

    public List<String> getPermittedBroadcastNames(CommandSourceStack source) {
        if (this.config != null && this.config.getBroadcasts() != null) {
            // Each key goes through hasPermissionForBroadcast, which looks it up again; because
            // keys are already lower case, that lookup always finds them. The result is sorted in
            // natural String order, unlike getAllBroadcastNames.
            return this.config.getBroadcasts().entrySet().stream().filter(e -> this.hasPermissionForBroadcast(source, e.getKey())).map(Map.Entry::getKey).sorted().collect(Collectors.toList());
        }
        return Collections.emptyList();
    }

    /**
     * Decides access in this order: an unknown name is denied, a broadcast with no permission
     * requirement is allowed, and otherwise the result of checkPermission on its node is used. For
     * example, permission_required true with node "chat.bc" depends on checkPermission for that
     * node.
     */
    public boolean hasPermissionForBroadcast(CommandSourceStack source, String broadcastName) {
        PredefinedBroadcast bc = this.getBroadcast(broadcastName);
        if (bc == null) {
            return false;
        }
        if (!bc.isPermissionRequired()) {
            return true;
        }
        String node = bc.getPermissionNode();
        if (node != null && !node.isEmpty()) {
            return BroadcasterCommand.checkPermission(source, node);
        }
        // Reached only when a permission is required but the node is null or empty, so a
        // misconfigured broadcast stays locked rather than open.
        Broadcaster.LOGGER.warn("[ChatMod] Broadcast '{}' requires permission but has no node. Access denied.", broadcastName);
        return false;
    }

    // ================================================================
    // Parse
    // ================================================================

    @SuppressWarnings("unchecked")
    private PredefinedBroadcastsConfig parseConfig(Map<String, Object> raw) {
        PredefinedBroadcastsConfig c = new PredefinedBroadcastsConfig();
        // LinkedHashMap keeps the file's order, which getAllBroadcastNames and buildMap both
        // follow.
        c.predefined_broadcasts = new LinkedHashMap<>();

        Map<String, Object> broadcasts = YamlConfigHelper.getMap(raw, "predefined_broadcasts");
        for (Map.Entry<String, Object> entry : broadcasts.entrySet()) {
            // Entries that are not maps are skipped and so are lost on the next saveConfig.
            if (!(entry.getValue() instanceof Map)) continue;
            Map<String, Object> def = (Map<String, Object>) entry.getValue();

            List<String> lines = new ArrayList<>();
            // Each line is converted with toString, so non-text YAML values become their text
            // form; an empty item (null) is dropped.
            for (Object o : YamlConfigHelper.getList(def, "lines")) if (o != null) lines.add(o.toString());

            // Fallbacks apply per field: a definition with only lines becomes a CHAT broadcast
            // lasting 10 seconds, with no permission requirement and a PURPLE PROGRESS boss bar.
            String type = YamlConfigHelper.getString(def, "type", "CHAT");
            boolean permRequired = YamlConfigHelper.getBoolean(def, "permission_required", false);
            String permNode = YamlConfigHelper.getString(def, "permission_node", "");
            int duration = YamlConfigHelper.getInt(def, "duration_seconds", 10);
            String color = YamlConfigHelper.getString(def, "boss_bar_color", "PURPLE");
            String overlay = YamlConfigHelper.getString(def, "boss_bar_overlay", "PROGRESS");

            // Keys are lower-cased here, so two YAML names that differ only in case collapse into
            // one, and the later entry overwrites the earlier.
            c.predefined_broadcasts.put(
                    entry.getKey().toLowerCase(Locale.ROOT),
                    new PredefinedBroadcast(lines, type, permRequired, permNode, duration, color, overlay)
            );
        }
        return c;
    }

    // ================================================================
    // Build map for writing
    // ================================================================

    private Map<String, Object> buildMap(PredefinedBroadcastsConfig c) {
        Map<String, Object> root = new LinkedHashMap<>();
        Map<String, Object> broadcasts = new LinkedHashMap<>();

        // The keys written back are the lower-cased ones, so the original capitalisation in the
        // file is lost after a save.
        for (Map.Entry<String, PredefinedBroadcast> entry : c.getBroadcasts().entrySet()) {
            PredefinedBroadcast bc = entry.getValue();
            Map<String, Object> def = new LinkedHashMap<>();
            def.put("type", bc.getType());
            def.put("lines", bc.getLines());
            def.put("permission_required", bc.isPermissionRequired());
            def.put("permission_node", bc.getPermissionNode());
            def.put("duration_seconds", bc.getDurationSeconds());
            def.put("boss_bar_color", bc.getBossBarColor());
            def.put("boss_bar_overlay", bc.getBossBarOverlay());
            broadcasts.put(entry.getKey(), def);
        }

        root.put("predefined_broadcasts", broadcasts);
        return root;
    }
}
