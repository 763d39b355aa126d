/*
 * Loads sprites.yml from the chatmod config directory and sorts its top-level entries into two
 * maps: name aliases and item-id replacements. Entries inside the vanilla_replacements section go
 * to replacements. So do top-level keys whose text before the first slash is one of the listed
 * namespaces, and all other keys become aliases. Keys are stored lowercased and lookups lowercase
 * their argument, so matching ignores case. loadConfig builds new maps and then swaps them in, so
 * calling it again acts as a reload.
 */
package me.andy.chatmod.manager;

import java.io.File;
import java.nio.file.Path;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import me.andy.chatmod.Broadcaster;
import me.andy.chatmod.config.YamlConfigHelper;

import net.fabricmc.loader.api.FabricLoader;

public class SpritesManager {
    private static final String DEFAULT_RESOURCE = "sprites.yml";
    private static final String VANILLA_REPLACEMENTS_KEY = "vanilla_replacements";
    /**
     * Entries are lowercase and are compared against the lowercased prefix, so "Create/x" still
     * counts as a replacement key.
     */
    private static final Set<String> ITEM_NAMESPACES = Set.of(
            "minecraft", "create", "quark", "supplementaries", "farmersdelight"
    );

    private final File yamlFile;
    private Map<String, String> aliases = new LinkedHashMap<>();
    private Map<String, String> vanillaReplacements = new LinkedHashMap<>();

    public SpritesManager() {
        Path modConfigDir = FabricLoader.getInstance().getConfigDir().resolve("chatmod");
        modConfigDir.toFile().mkdirs();
        this.yamlFile = modConfigDir.resolve(DEFAULT_RESOURCE).toFile();
        loadConfig();
    }

    @SuppressWarnings("unchecked")
    public void loadConfig() {
        Map<String, Object> raw = YamlConfigHelper.load(this.yamlFile, DEFAULT_RESOURCE, null);

        // Entries removed from the file disappear on reload, but views returned earlier by the
        // getters still wrap the old maps.
        aliases = new LinkedHashMap<>();
        vanillaReplacements = new LinkedHashMap<>();

        for (Map.Entry<String, Object> entry : raw.entrySet()) {
            String key = entry.getKey();
            Object value = entry.getValue();

            if (VANILLA_REPLACEMENTS_KEY.equals(key)) {
                if (value instanceof Map) {
                    for (Map.Entry<?, ?> ve : ((Map<?, ?>) value).entrySet()) {
                        // Pairs with a null key or value are skipped; keys are lowercased and
                        // values are kept as written.
                        if (ve.getKey() != null && ve.getValue() != null)
                            vanillaReplacements.put(ve.getKey().toString().toLowerCase(), ve.getValue().toString());
                    }
                }
                // A section that is not a map is ignored entirely, and its key never becomes an
                // alias.
                continue;
            }

            if (value == null) continue;
            String strValue = value.toString();
            // For example, "minecraft/stone" becomes a replacement, while "Heart" becomes the
            // alias "heart".
            if (isVanillaReplacementKey(key)) {
                vanillaReplacements.put(key.toLowerCase(), strValue);
            } else {
                aliases.put(key.toLowerCase(), strValue);
            }
        }

        Broadcaster.LOGGER.info("[ChatMod] Loaded sprites.yml ({} aliases, {} vanilla replacements).",
                aliases.size(), vanillaReplacements.size());

        if (!vanillaReplacements.isEmpty())
            Broadcaster.LOGGER.debug("[ChatMod] Vanilla replacements: {}", vanillaReplacements);
    }

    private static boolean isVanillaReplacementKey(String key) {
        if (key == null) return false;
        int slash = key.indexOf('/');
        // Rejects a key with no slash (-1) and a key with a leading slash (0), since either has an
        // empty namespace.
        if (slash < 1) return false;
        String ns = key.substring(0, slash).toLowerCase();
        return ITEM_NAMESPACES.contains(ns);
    }

    public String resolve(String name) {
        if (name == null) return "";
        // Unknown names come back unchanged and in their original case.
        return aliases.getOrDefault(name.toLowerCase(), name);
    }

    public String resolveVanillaReplacement(String namespacedItemId) {
        if (namespacedItemId == null) return null;
        // Unlike resolve, this returns null when there is no entry, so callers can tell "none"
        // apart from a match.
        return vanillaReplacements.get(namespacedItemId.toLowerCase());
    }

    public Map<String, String> getAliases() {
        return Collections.unmodifiableMap(aliases);
    }

    public Map<String, String> getVanillaReplacements() {
        return Collections.unmodifiableMap(vanillaReplacements);
    }
}
