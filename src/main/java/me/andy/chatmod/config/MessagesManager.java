/*
 * Loads the mod's messages from chatmod/messages.yml in the Fabric config directory into a
 * MessagesConfig, matching fields by reflection. Each non-static field of MessagesConfig maps to
 * the snake_case form of its name, through camelToSnake. loadMessages parses whatever keys exist
 * and keeps the class defaults for the rest, then rewrites the file when keys are missing.
 * saveMessages writes the current object back out in the same key form.
 */
package me.andy.chatmod.config;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;

import me.andy.chatmod.Broadcaster;

import net.fabricmc.loader.api.FabricLoader;

public class MessagesManager {

    /**
     * The bundled default resource name, handed to YamlConfigHelper.load together with the YAML
     * path and the old JSON path.
     */
    private static final String DEFAULT_RESOURCE = "messages.yml";

    private final File yamlFile;
    private final File legacyJsonFile;

    private MessagesConfig messagesConfig;

    public MessagesManager() {
        Path modConfigDir = FabricLoader.getInstance().getConfigDir().resolve("chatmod");
        // Creates the chatmod directory before any file inside it is resolved or written; the
        // boolean result of mkdirs is not checked.
        modConfigDir.toFile().mkdirs();
        this.yamlFile = modConfigDir.resolve("messages.yml").toFile();
        // The old messages.json path is only passed to the loader; this class never reads it or
        // writes it directly.
        this.legacyJsonFile = modConfigDir.resolve("messages.json").toFile();
        // The constructor loads eagerly, so getMessagesConfig normally returns straight away
        // without loading.
        loadMessages();
    }

    public void loadMessages() {
        Map<String, Object> raw = YamlConfigHelper.load(yamlFile, DEFAULT_RESOURCE, legacyJsonFile);
        MessagesConfig loaded = parseMessages(raw);

        // Merge any missing keys from the default config
        MessagesConfig defaults = new MessagesConfig();
        // The file is rewritten only when mergeDefaults reports a change, or when the file is
        // missing or lacks a key (parsing already gave that field its default). A file that reads
        // as empty, as one that failed to parse does, is left as the user wrote it.
        boolean updated = mergeDefaults(loaded, defaults)
                || (!raw.isEmpty() || !yamlFile.exists()) && !raw.keySet().containsAll(buildMap(loaded).keySet());

        // Assigned before saveMessages runs, because saveMessages serialises this field rather
        // than the local variable.
        this.messagesConfig = loaded;

        if (updated) {
            Broadcaster.LOGGER.info("[ChatMod] messages.yml updated with new default keys.");
            saveMessages();
        }
    }

    public void saveMessages() {
        YamlConfigHelper.save(yamlFile, buildMap(messagesConfig));
    }

    public MessagesConfig getMessagesConfig() {
        // A lazy fallback used when no config is held yet; it goes through the same load-and-merge
        // path as a reload.
        if (messagesConfig == null) loadMessages();
        return messagesConfig;
    }

    // ── Reflection parse / serialise ───────────────────────────────

    private MessagesConfig parseMessages(Map<String, Object> raw) {
        MessagesConfig config = new MessagesConfig();
        for (Field field : MessagesConfig.class.getDeclaredFields()) {
            // Static fields are skipped so that only per-instance message values become YAML keys.
            if (Modifier.isStatic(field.getModifiers())) continue;
            field.setAccessible(true);
            String yamlKey = camelToSnake(field.getName());
            Object value = raw.get(yamlKey);
            // A missing key leaves the field's default from new MessagesConfig() in place.
            if (value == null) continue;
            try {
                if (field.getType() == boolean.class) {
                    // Boolean.parseBoolean accepts only "true" in any case, so a value such as yes
                    // or 1 becomes false.
                    field.setBoolean(config, Boolean.parseBoolean(value.toString()));
                } else if (field.getType() == String.class) {
                    // Any non-null value is stored through toString, so a YAML number such as 5
                    // becomes the text "5". Fields of any other type are left at their defaults.
                    field.set(config, value.toString());
                }
            } catch (IllegalAccessException e) {
                Broadcaster.LOGGER.warn("[ChatMod] Could not set MessagesConfig field {}: {}", field.getName(), e.getMessage());
            }
        }
        return config;
    }

    private Map<String, Object> buildMap(MessagesConfig config) {
        // A LinkedHashMap keeps the keys in the order reflection returns the fields, which is the
        // order they are written to the file.
        Map<String, Object> root = new LinkedHashMap<>();
        for (Field field : MessagesConfig.class.getDeclaredFields()) {
            if (Modifier.isStatic(field.getModifiers())) continue;
            field.setAccessible(true);
            try {
                root.put(camelToSnake(field.getName()), field.get(config));
            } catch (IllegalAccessException ignored) {}
        }
        return root;
    }

    /** Copies any null fields in 'loaded' from 'defaults'. Returns true if any were added. */
    private boolean mergeDefaults(MessagesConfig loaded, MessagesConfig defaults) {
        boolean changed = false;
        for (Field field : MessagesConfig.class.getDeclaredFields()) {
            if (Modifier.isStatic(field.getModifiers())) continue;
            field.setAccessible(true);
            try {
                Object loadedVal  = field.get(loaded);
                Object defaultVal = field.get(defaults);
                if (loadedVal == null && defaultVal != null) {
                    field.set(loaded, defaultVal);
                    changed = true;
                    Broadcaster.LOGGER.info("[ChatMod] Added missing messages.yml key: {}", camelToSnake(field.getName()));
                }
            } catch (IllegalAccessException ignored) {}
        }
        return changed;
    }

    private static String camelToSnake(String s) {
        // Every capital letter gets an underscore before it and the whole name is then
        // lower-cased, so msgBcNowPlayerSent becomes msg_bc_now_player_sent.
        return s.replaceAll("([A-Z])", "_$1").toLowerCase();
    }
}
