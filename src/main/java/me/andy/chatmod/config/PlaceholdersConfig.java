/*
 * Holds the defaults for chat placeholder rendering: format strings for items and player tags,
 * hover profiles per player, and custom text placeholders. The two nested types are plain value
 * holders. The constructor seeds two hover profiles (default and admin) and two custom
 * placeholders (example and spawn) into insertion-ordered maps. Field names are already
 * snake_case, so they can match file keys as written.
 */
package me.andy.chatmod.config;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Uses public snake_case fields, unlike MessagesConfig, whose camelCase names are converted into
 * keys by MessagesManager.
 */
public class PlaceholdersConfig {

    // ── Item placeholders ──────────────────────────────────────────
    public String item_held_format        = "&8[%item%&8]";
    public String item_predefined_format  = "&6[%item%&6]";
    public String item_icon_format        = "%icon% &8[%item%&8]";
    public String item_icon_only_format   = "%icon%";

    // ── Player hover profiles ──────────────────────────────────────
    public static class PlayerHoverProfile {
        /**
         * An empty permission string is the value the seeded default profile uses, while the admin
         * profile sets a node.
         */
        public String  permission    = "";
        /**
         * These start as empty mutable lists, but the constructor replaces them with List.of lists
         * for the seeded profiles.
         */
        public List<String> player_lines = new ArrayList<>();
        public String  player_command = "";
        public List<String> chat_lines = new ArrayList<>();
        public String  chat_command = "";
    }

    // ── Player tag formats ─────────────────────────────────────────
    public String player_tag_format     = "&e@%player%";
    public String everyone_tag_format   = "&c@everyone";
    public String player_name_format    = "&a%player%";
    public String player_icon_name_format = "%icon% &a%player%";
    public String player_icon_only_format = "%icon%";
    /**
     * Being a LinkedHashMap, the profiles keep insertion order, so default comes before admin when
     * the map is iterated.
     */
    public Map<String, PlayerHoverProfile> player_hover_profiles = new LinkedHashMap<>();

    // ── Custom text placeholders ───────────────────────────────────
    public static class CustomPlaceholderDefinition {
        /**
         * Every field defaults to an empty string rather than null, so a definition that sets only
         * a few fields, as spawn does, has no null members.
         */
        public String permission = "";
        public String typed      = "";
        public String chatmod    = "";
        public String hover      = "";
        public String item       = "";
        public String icon       = "";
        public String runcommand = "";
        public String sugcommand = "";
        public String openurl    = "";
    }
    /**
     * Keyed by the placeholder name; the matching text a player types is held separately in each
     * definition's typed field.
     */
    public Map<String, CustomPlaceholderDefinition> custom_placeholders = new LinkedHashMap<>();

    // ── Constructor: seed default values for map fields ────────────
    public PlaceholdersConfig() {
        // Default hover profiles
        PlayerHoverProfile defaultProfile = new PlayerHoverProfile();
        defaultProfile.permission    = "";
        // List.of gives an unmodifiable list, so code that appends to these seeded lists rather
        // than replacing them throws UnsupportedOperationException.
        defaultProfile.player_lines  = List.of(
                "[##@%player%] &b%player%",
                "&6Balance: &e%ecobal_balance_formatted%",
                "&9Rank: &7%luckperms:primary_group_name%"
        );
        // The command values keep a "suggest:" prefix in front of the command text, and the
        // %player% tokens are left unfilled.
        defaultProfile.player_command = "suggest:/msg %player% ";
        defaultProfile.chat_lines    = List.of(
                "[##@%player%] &b%player%",
                "&6Balance: &e%ecobal_balance_formatted%"
        );
        defaultProfile.chat_command = "suggest:/msg %player% ";
        player_hover_profiles.put("default", defaultProfile);

        PlayerHoverProfile adminProfile = new PlayerHoverProfile();
        adminProfile.permission    = "chatmod.hover.admin";
        adminProfile.player_lines  = List.of(
                "[##@%player%] &c[ADMIN] &b%player%",
                "&6Balance: &e%ecobal_balance_formatted%",
                "&9Rank: &7%luckperms:primary_group_name%",
                "&7Ping: &f%player_ping%ms &8| &7World: &f%player_world%",
                "&7UUID: &8%player_uuid%"
        );
        adminProfile.player_command = "suggest:/profile %player%";
        adminProfile.chat_lines    = List.of(
                "[##@%player%] &c[ADMIN] &b%player%",
                "&6Balance: &e%ecobal_balance_formatted%",
                "&7Ping: &f%player_ping%ms"
        );
        adminProfile.chat_command = "suggest:/profile %player%";
        player_hover_profiles.put("admin", adminProfile);

        // Default custom placeholders
        CustomPlaceholderDefinition example = new CustomPlaceholderDefinition();
        // The example definition fills every field, including item as "item:1" and an openurl, so
        // it shows each option together.
        example.permission = "chatmod.example";
        example.typed      = "[example]";
        example.chatmod    = "[&d%placeholder%&r]";
        example.hover      = "Example text";
        example.item       = "item:1";
        example.icon       = "";
        example.runcommand = "/example";
        example.sugcommand = "/example";
        example.openurl    = "https://www.example.com";
        custom_placeholders.put("example", example);

        CustomPlaceholderDefinition spawn = new CustomPlaceholderDefinition();
        // The spawn definition leaves permission, item, sugcommand and openurl at their empty
        // defaults.
        spawn.typed      = "[spawn]";
        spawn.chatmod    = "[&bspawn&r]";
        spawn.hover      = "&bClick me to teleport to spawn.";
        spawn.icon       = "";
        spawn.runcommand = "/spawn";
        custom_placeholders.put("spawn", spawn);
    }
}
