/*
 * Keeps the chat placeholder settings in memory and moves them between that memory and
 * placeholders.yml in the mod's chatmod config folder. The constructor creates the folder, fixes
 * the YAML and older JSON file paths, then loads at once. loadConfig hands both paths and the
 * bundled resource name to YamlConfigHelper.load, and parseConfig turns the returned raw map into
 * a PlaceholdersConfig. saveConfig takes the reverse path through buildMap, which rebuilds a
 * nested ordered map from the current config for YamlConfigHelper.save. The single config field is
 * the shared state: every save writes whatever it holds, and each load replaces it as a whole.
 */
package me.andy.chatmod.manager;

import java.io.File;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import me.andy.chatmod.Broadcaster;
import me.andy.chatmod.config.PlaceholdersConfig;
import me.andy.chatmod.config.YamlConfigHelper;

import net.fabricmc.loader.api.FabricLoader;

public class PlaceholdersManager {
    private static final String DEFAULT_RESOURCE = "placeholders.yml";
    private final File yamlFile;
    private final File legacyJsonFile;
    /**
     * Replaced as a whole on each loadConfig; getConfig hands out this same object, so edits made
     * to it are what the next saveConfig writes.
     */
    private PlaceholdersConfig config;

    public PlaceholdersManager() {
        Path modConfigDir = FabricLoader.getInstance().getConfigDir().resolve("chatmod");
        // mkdirs returns false when the folder already exists; the result is not checked, so
        // construction simply goes on.
        modConfigDir.toFile().mkdirs();
        this.yamlFile = modConfigDir.resolve(DEFAULT_RESOURCE).toFile();
        this.legacyJsonFile = modConfigDir.resolve("placeholders.json").toFile();
        // Loading in the constructor means config is normally set before any caller reaches
        // getConfig.
        this.loadConfig();
    }

    public void loadConfig() {
        Map<String, Object> raw = YamlConfigHelper.load(this.yamlFile, DEFAULT_RESOURCE, this.legacyJsonFile);
        this.config = this.parseConfig(raw);
        // The count logged covers custom placeholders only, not hover profiles or the format
        // strings.
        Broadcaster.LOGGER.info("[ChatMod] Loaded placeholders.yml ({} custom placeholders).", this.config.custom_placeholders.size());
    }

    public void saveConfig() {
        YamlConfigHelper.save(this.yamlFile, this.buildMap(this.config));
    }

    public PlaceholdersConfig getConfig() {
        // The constructor has already loaded once, so this reload only runs while config is still
        // null.
        if (this.config == null) {
            this.loadConfig();
        }
        return this.config;
    }

    @SuppressWarnings("unchecked")
    private PlaceholdersConfig parseConfig(Map<String, Object> raw) {
        PlaceholdersConfig c = new PlaceholdersConfig();
        // Each format string gets its own fallback passed to getString; for example, a file with
        // no item_held_format key is expected to give "&8[%item%&8]".
        c.item_held_format = YamlConfigHelper.getString(raw, "item_held_format", "&8[%item%&8]");
        c.item_predefined_format = YamlConfigHelper.getString(raw, "item_predefined_format", "&6[%item%&6]");
        c.item_icon_format = YamlConfigHelper.getString(raw, "item_icon_format", "%icon% &8[%item%&8]");
        c.item_icon_only_format = YamlConfigHelper.getString(raw, "item_icon_only_format", "%icon%");
        c.player_tag_format = YamlConfigHelper.getString(raw, "player_tag_format", "&e@%player%");
        c.everyone_tag_format = YamlConfigHelper.getString(raw, "everyone_tag_format", "&c@everyone");
        c.player_name_format = YamlConfigHelper.getString(raw, "player_name_format", "&a%player%");
        c.player_icon_name_format = YamlConfigHelper.getString(raw, "player_icon_name_format", "%icon% &a%player%");
        c.player_icon_only_format = YamlConfigHelper.getString(raw, "player_icon_only_format", "%icon%");

        // A LinkedHashMap keeps profiles in the order they are read, and buildMap later writes
        // them in that same order.
        c.player_hover_profiles = new LinkedHashMap<>();
        Map<String, Object> profilesRaw = YamlConfigHelper.getMap(raw, "player_hover_profiles");
        for (Map.Entry<String, Object> profileEntry : profilesRaw.entrySet()) {
            // A profile whose value is not a nested map is skipped; it never reaches the config,
            // so the next saveConfig leaves it out of the file.
            if (!(profileEntry.getValue() instanceof Map)) {
                continue;
            }
            Map<String, Object> pRaw = (Map<String, Object>) profileEntry.getValue();

            PlaceholdersConfig.PlayerHoverProfile p = new PlaceholdersConfig.PlayerHoverProfile();
            p.permission = YamlConfigHelper.getString(pRaw, "permission", "");
            p.player_command = YamlConfigHelper.getString(pRaw, "player_command", "");
            p.chat_command = YamlConfigHelper.getString(pRaw, "chat_command", "");
            // Both line lists go through toStringList, so null items are dropped and other values
            // are stored as text.
            p.player_lines = toStringList(YamlConfigHelper.getList(pRaw, "player_lines"));
            p.chat_lines = toStringList(YamlConfigHelper.getList(pRaw, "chat_lines"));
            c.player_hover_profiles.put(profileEntry.getKey(), p);
        }

        // Custom placeholders follow the same rules as profiles: insertion order is kept, and
        // entries that are not maps are skipped.
        c.custom_placeholders = new LinkedHashMap<>();
        Map<String, Object> customs = YamlConfigHelper.getMap(raw, "custom_placeholders");
        for (Map.Entry<String, Object> entry : customs.entrySet()) {
            if (!(entry.getValue() instanceof Map)) {
                continue;
            }
            Map<String, Object> def = (Map<String, Object>) entry.getValue();
            PlaceholdersConfig.CustomPlaceholderDefinition d = new PlaceholdersConfig.CustomPlaceholderDefinition();
            d.permission = YamlConfigHelper.getString(def, "permission", "");
            d.typed = YamlConfigHelper.getString(def, "typed", "");
            d.chatmod = YamlConfigHelper.getString(def, "chatmod", "");
            d.hover = YamlConfigHelper.getString(def, "hover", "");
            d.icon = YamlConfigHelper.getString(def, "icon", "");
            d.item = YamlConfigHelper.getString(def, "item", "");
            d.runcommand = YamlConfigHelper.getString(def, "runcommand", "");
            d.sugcommand = YamlConfigHelper.getString(def, "sugcommand", "");
            d.openurl = YamlConfigHelper.getString(def, "openurl", "");
            c.custom_placeholders.put(entry.getKey(), d);
        }
        return c;
    }

    /**
     * Builds the exact nested structure that parseConfig reads, so a save followed by a load gives
     * back the same values.
     */
    private Map<String, Object> buildMap(PlaceholdersConfig c) {
        Map<String, Object> root = new LinkedHashMap<>();
        root.put("item_held_format", c.item_held_format);
        root.put("item_predefined_format", c.item_predefined_format);
        root.put("item_icon_format", c.item_icon_format);
        root.put("item_icon_only_format", c.item_icon_only_format);
        root.put("player_tag_format", c.player_tag_format);
        root.put("everyone_tag_format", c.everyone_tag_format);
        root.put("player_name_format", c.player_name_format);
        root.put("player_icon_name_format", c.player_icon_name_format);
        root.put("player_icon_only_format", c.player_icon_only_format);

        Map<String, Object> profilesMap = new LinkedHashMap<>();
        // A null profile map still writes an empty player_hover_profiles section rather than
        // leaving the key out.
        if (c.player_hover_profiles != null) {
            for (Map.Entry<String, PlaceholdersConfig.PlayerHoverProfile> pe : c.player_hover_profiles.entrySet()) {
                PlaceholdersConfig.PlayerHoverProfile p = pe.getValue();
                Map<String, Object> pm = new LinkedHashMap<>();
                pm.put("permission", p.permission);
                // The keys are written in a different order than parseConfig reads them, which is
                // harmless because parsing looks them up by name.
                pm.put("player_lines", p.player_lines);
                pm.put("player_command", p.player_command);
                pm.put("chat_lines", p.chat_lines);
                pm.put("chat_command", p.chat_command);
                profilesMap.put(pe.getKey(), pm);
            }
        }
        root.put("player_hover_profiles", profilesMap);

        Map<String, Object> customs = new LinkedHashMap<>();
        for (Map.Entry<String, PlaceholdersConfig.CustomPlaceholderDefinition> entry : c.custom_placeholders.entrySet()) {
            PlaceholdersConfig.CustomPlaceholderDefinition d = entry.getValue();
            Map<String, Object> dm = new LinkedHashMap<>();
            dm.put("permission", d.permission);
            dm.put("typed", d.typed);
            dm.put("chatmod", d.chatmod);
            dm.put("hover", d.hover);
            dm.put("icon", d.icon);
            dm.put("item", d.item);
            dm.put("runcommand", d.runcommand);
            dm.put("sugcommand", d.sugcommand);
            dm.put("openurl", d.openurl);
            customs.put(entry.getKey(), dm);
        }
        root.put("custom_placeholders", customs);
        return root;
    }

    /**
     * Drops null items and turns every other element into text with toString, so a YAML list of 5,
     * null and "hi" becomes "5" and "hi".
     */
    private List<String> toStringList(List<Object> raw) {
        List<String> out = new ArrayList<>();
        for (Object o : raw) {
            if (o != null) {
                out.add(o.toString());
            }
        }
        return out;
    }
}
