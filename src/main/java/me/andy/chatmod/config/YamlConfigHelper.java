package me.andy.chatmod.config;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.ToNumberPolicy;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.io.InputStream;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import me.andy.chatmod.Broadcaster;

import org.jetbrains.annotations.Nullable;
import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.Yaml;

/**
 * Reads and writes the mod's YAML files as plain maps. Failures are logged and give an empty map;
 * nothing is thrown at the caller.
 */
public final class YamlConfigHelper {

    /** The maps whose keys are names the user chose, such as a broadcast's or a page's. */
    private static final Set<String> USER_NAMED = Set.of("predefined_broadcasts", "custom_placeholders",
            "player_hover_profiles", "pages", "items");
    private static final Gson GSON = new GsonBuilder().setObjectToNumberStrategy(ToNumberPolicy.LONG_OR_DOUBLE).create();

    private YamlConfigHelper() {}

    /**
     * The YAML file when it exists; else the legacy JSON file, migrated to the YAML file as
     * {@link #migrated} says; else the bundled /defaults/ resource, copied to the YAML file;
     * else an empty map. Map keys are always text.
     */
    @SuppressWarnings("unchecked")
    public static Map<String, Object> load(File yamlFile, @Nullable String defaultResource, @Nullable File legacyJsonFile) {
        try {
            if (yamlFile.exists()) return readYaml(yamlFile);
            if (legacyJsonFile != null && legacyJsonFile.exists()) {
                Map<String, Object> migrated;
                try (Reader reader = Files.newBufferedReader(legacyJsonFile.toPath(), StandardCharsets.UTF_8)) {
                    Map<String, Object> json = GSON.fromJson(reader, new TypeToken<Map<String, Object>>() {}.getType());
                    migrated = (Map<String, Object>) migrated(json != null ? json : Map.of(), false);
                }
                save(yamlFile, migrated);
                Broadcaster.LOGGER.info("[ChatMod] Migrated {} to {}", legacyJsonFile.getName(), yamlFile.getName());
                return migrated;
            }
            if (defaultResource != null) {
                try (InputStream in = YamlConfigHelper.class.getResourceAsStream("/defaults/" + defaultResource)) {
                    if (in != null) {
                        yamlFile.getParentFile().mkdirs();
                        Files.copy(in, yamlFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
                        return readYaml(yamlFile);
                    }
                }
            }
        } catch (Exception e) {
            Broadcaster.LOGGER.error("[ChatMod] Failed to load {}: {}", yamlFile.getName(), e.getMessage());
        }
        return new LinkedHashMap<>();
    }

    /** Writes the map as block-style YAML, making the parent folders. */
    public static void save(File file, Map<String, Object> data) {
        DumperOptions options = new DumperOptions();
        options.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
        options.setIndent(2);
        options.setSplitLines(false);
        try {
            file.getParentFile().mkdirs();
            try (Writer writer = Files.newBufferedWriter(file.toPath(), StandardCharsets.UTF_8)) {
                new Yaml(options).dump(data, writer);
            }
        } catch (Exception e) {
            Broadcaster.LOGGER.error("[ChatMod] Failed to save {}: {}", file.getName(), e.getMessage());
        }
    }

    private static Map<String, Object> readYaml(File file) throws Exception {
        try (Reader reader = Files.newBufferedReader(file.toPath(), StandardCharsets.UTF_8)) {
            Object root = new Yaml().load(reader);
            if (root == null) return new LinkedHashMap<>();
            if (root instanceof Map<?, ?> map) return textKeys(map);
            Broadcaster.LOGGER.warn("[ChatMod] {} does not hold a map of settings; ignoring it.", file.getName());
            return new LinkedHashMap<>();
        }
    }

    /** The value with every map key, nested ones included, turned into text. */
    private static Object withKeys(Object value) {
        if (value instanceof Map<?, ?> map) {
            Map<String, Object> out = new LinkedHashMap<>();
            map.forEach((k, v) -> out.put(String.valueOf(k), withKeys(v)));
            return out;
        }
        if (value instanceof List<?> list) {
            List<Object> out = new ArrayList<>();
            for (Object o : list) out.add(withKeys(o));
            return out;
        }
        return value;
    }

    /**
     * The older version's JSON, written from its config classes' fields, in the keys read now: each
     * key in snake_case, but for the names the user chose (the entries of the USER_NAMED maps), which
     * stay as written; playerCountIntervals under broadcast_player_count_intervals, and the
     * extraLineSets of a broadcast as lines1, lines2, ...
     */
    private static Object migrated(Object value, boolean userNames) {
        if (value instanceof Map<?, ?> map) {
            Map<String, Object> out = new LinkedHashMap<>();
            map.forEach((k, v) -> {
                String key = snakeCase(String.valueOf(k));
                if (userNames) {
                    out.put(String.valueOf(k), migrated(v, false));
                } else if (key.equals("extra_line_sets") && v instanceof List<?> sets) {
                    for (int i = 0; i < sets.size(); i++) out.put("lines" + (i + 1), sets.get(i));
                } else {
                    out.put(key.equals("player_count_intervals") ? "broadcast_player_count_intervals" : key,
                            migrated(v, USER_NAMED.contains(key)));
                }
            });
            return out;
        }
        return value instanceof List<?> list ? new ArrayList<>(list.stream().map(o -> migrated(o, false)).toList()) : value;
    }

    /** YAML reads a key like 3: as a number; every key is turned into text, nested maps included. */
    @SuppressWarnings("unchecked")
    private static Map<String, Object> textKeys(Map<?, ?> map) {
        return (Map<String, Object>) withKeys(map);
    }

    /** The older version wrote its JSON from the config classes' fields: permissionNode → permission_node. */
    private static String snakeCase(String key) {
        return key.replaceAll("([a-z0-9])([A-Z])", "$1_$2").toLowerCase();
    }

    public static String getString(Map<String, Object> map, String key, String def) {
        Object value = map.get(key);
        return value == null ? def : value.toString();
    }

    public static boolean getBoolean(Map<String, Object> map, String key, boolean def) {
        Object value = map.get(key);
        if (value instanceof Boolean b) return b;
        if (value instanceof String s && (s.trim().equalsIgnoreCase("true") || s.trim().equalsIgnoreCase("false"))) {
            return Boolean.parseBoolean(s.trim());
        }
        return def;
    }

    public static int getInt(Map<String, Object> map, String key, int def) {
        Object value = map.get(key);
        if (value instanceof Number n) return n.intValue();
        if (value instanceof String s) {
            try {
                return Integer.parseInt(s.trim());
            } catch (NumberFormatException ignored) {
                // not a number: the default
            }
        }
        return def;
    }

    /** The list under the key, or an empty list. */
    @SuppressWarnings("unchecked")
    public static List<Object> getList(Map<String, Object> map, String key) {
        Object value = map.get(key);
        return value instanceof List<?> list ? (List<Object>) list : new ArrayList<>();
    }

    /** The map under the key with its keys as text, or an empty map. */
    public static Map<String, Object> getMap(Map<String, Object> map, String key) {
        Object value = map.get(key);
        return value instanceof Map<?, ?> m ? textKeys(m) : new LinkedHashMap<>();
    }
}
