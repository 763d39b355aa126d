package me.andy.chatmod.data;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import me.andy.chatmod.Broadcaster;

import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.storage.LevelResource;

/**
 * Manages persistent chat colour overrides per player.
 *
 * Data is persisted to a JSON file in the world save directory
 * ({@code chatmod_chatcolors.json}).
 */
public class PlayerChatColorManager {

    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

    // UUID → stored colour value
    private final Map<UUID, String> colorMap = new ConcurrentHashMap<>();
    private File dataFile;

    // ─────────────────────────────────────────────
    // Persistence
    // ─────────────────────────────────────────────

    public void loadData(MinecraftServer server) {
        // The path is set before the existence check, so a later save still writes a new file in
        // the world root.
        dataFile = server.getWorldPath(LevelResource.ROOT).resolve("chatmod_chatcolors.json").toFile();
        if (!dataFile.exists()) {
            Broadcaster.LOGGER.info("[ChatMod] No chat-colour data file found; starting fresh.");
            return;
        }
        try (FileReader reader = new FileReader(dataFile)) {
            Type type = new TypeToken<HashMap<String, String>>(){}.getType();
            // Gson returns null for an empty file, hence the null check below.
            Map<String, String> loaded = GSON.fromJson(reader, type);
            if (loaded != null) {
                loaded.forEach((uuidStr, color) -> {
                    // Entries whose key is not a valid UUID string are dropped silently. Colour
                    // values are stored as read, without any check.
                    try { colorMap.put(UUID.fromString(uuidStr), color); }
                    catch (IllegalArgumentException ignored) {}
                });
                // Loading merges into the map without clearing it, so this count includes any
                // entries that were already present.
                Broadcaster.LOGGER.info("[ChatMod] Loaded chat colours for {} players.", colorMap.size());
            }
        } catch (IOException e) {
            Broadcaster.LOGGER.error("[ChatMod] Failed to load chat colour data.", e);
        }
    }

    public void saveData() {
        // Saves made before loadData has run do nothing, because there is no path yet.
        if (dataFile == null) return;
        Map<String, String> out = new HashMap<>();
        // Copies the map into string keys, the same shape that loadData reads back.
        colorMap.forEach((uuid, color) -> out.put(uuid.toString(), color));
        // Each save rewrites the whole file. An IOException is only logged, and the in-memory map
        // keeps the change.
        try (FileWriter writer = new FileWriter(dataFile)) {
            GSON.toJson(out, writer);
        } catch (IOException e) {
            Broadcaster.LOGGER.error("[ChatMod] Failed to save chat colour data.", e);
        }
    }

    // ─────────────────────────────────────────────
    // Accessors
    // ─────────────────────────────────────────────

    /** Returns the stored colour for a player, or null if none is set. */
    public String getColor(UUID playerUuid) {
        return colorMap.get(playerUuid);
    }

    /**
     * Sets (or updates) a player's persistent chat colour and saves the data.
     *
     * @param playerUuid The player's UUID.
     * @param colorCode  The colour value to store.
     */
    public void setColor(UUID playerUuid, String colorCode) {
        colorMap.put(playerUuid, colorCode);
        // Every change writes the full file at once, on the calling thread.
        saveData();
    }

    /** Removes any stored override for the given player. */
    public void clearColor(UUID playerUuid) {
        // A file write happens only when an entry was actually removed. Clearing a player with no
        // colour does no I/O.
        if (colorMap.remove(playerUuid) != null) {
            saveData();
        }
    }

    /**
     * Converts a named Minecraft colour to its equivalent legacy &code.
     * Returns null if the name is not a recognised Minecraft colour name.
     */
    public static String namedColorToCode(String name) {
        // Matching ignores case, so "RED" and "red" both give "&c".
        return switch (name.toLowerCase()) {
            case "black"        -> "&0";
            case "dark_blue"    -> "&1";
            case "dark_green"   -> "&2";
            case "dark_aqua"    -> "&3";
            case "dark_red"     -> "&4";
            case "dark_purple"  -> "&5";
            case "gold"         -> "&6";
            case "gray"         -> "&7";
            case "dark_gray"    -> "&8";
            case "blue"         -> "&9";
            case "green"        -> "&a";
            case "aqua"         -> "&b";
            case "red"          -> "&c";
            case "light_purple" -> "&d";
            case "yellow"       -> "&e";
            case "white"        -> "&f";
            default             -> null;
        };
    }

    // ─────────────────────────────────────────────
    // Permission helpers
    // ─────────────────────────────────────────────

    /**
     * Returns the permission node for a named Minecraft colour.
     * e.g. permissionForNamedColor("red") → "chatmod.chatcolor.red"
     */
    public static String permissionForNamedColor(String name) {
        return "chatmod.chatcolor." + name.toLowerCase();
    }

    /**
     * Returns the corresponding named-colour permission for a legacy code character.
     * e.g. permissionForLegacyCode('c') → "chatmod.chatcolor.red"
     * Returns null if the character is not a colour code.
     */
    public static String permissionForLegacyCode(char code) {
        // Same table as namedColorToCode, so a code and its name map to the same node: 'c' and
        // "red" both give "chatmod.chatcolor.red".
        String name = switch (Character.toLowerCase(code)) {
            case '0' -> "black";
            case '1' -> "dark_blue";
            case '2' -> "dark_green";
            case '3' -> "dark_aqua";
            case '4' -> "dark_red";
            case '5' -> "dark_purple";
            case '6' -> "gold";
            case '7' -> "gray";
            case '8' -> "dark_gray";
            case '9' -> "blue";
            case 'a' -> "green";
            case 'b' -> "aqua";
            case 'c' -> "red";
            case 'd' -> "light_purple";
            case 'e' -> "yellow";
            case 'f' -> "white";
            default  -> null;
        };
        return name != null ? "chatmod.chatcolor." + name : null;
    }

    /**
     * Returns the permission node for a hex colour.
     * e.g. permissionForHexColor("ff5733") → "chatmod.chatcolor.ff5733"
     */
    public static String permissionForHexColor(String hexDigits) {
        // The digits are not checked. Lowercasing makes "FF5733" and "ff5733" share one node.
        return "chatmod.chatcolor." + hexDigits.toLowerCase();
    }
}
