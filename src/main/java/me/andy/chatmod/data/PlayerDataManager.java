/*
 * Keeps each player's login times and total playtime in memory, keyed by UUID, and mirrors them to
 * a pretty-printed JSON file in the world root. loadPlayerData sets the file path and merges the
 * file into the map. savePlayerData writes the whole map back, and resolves the path itself if
 * loading never ran. The join and leave hooks record login times and add each finished session to
 * the total. A separate set of UUIDs marks players flagged for mod-handled chat, and both hooks
 * clear that flag.
 */
package me.andy.chatmod.data;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.lang.reflect.Type;
import java.nio.file.Path;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import me.andy.chatmod.Broadcaster;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.storage.LevelResource;

public class PlayerDataManager {
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    /**
     * Concurrent map, so the hooks and saves can use it from different threads; nothing in this
     * class removes an entry.
     */
    private final Map<UUID, PlayerData> playerDataMap = new ConcurrentHashMap<>();
    private File playerDataFile;
    /**
     * Set view backed by a ConcurrentHashMap; adding a UUID already present or removing one that
     * is absent changes nothing.
     */
    private final Set<UUID> playersWithModHandledChat = Collections.newSetFromMap(new ConcurrentHashMap<>());

    public void loadPlayerData(MinecraftServer server) {
        Path worldDir = server.getWorldPath(LevelResource.ROOT);
        playerDataFile = worldDir.resolve("chatmod_playerdata.json").toFile();

        // The path is stored before this return, so a later save still creates the file.
        if (!playerDataFile.exists()) {
            Broadcaster.LOGGER.info("No existing player data file found. A new one will be created on save.");
            return;
        }

        try (FileReader reader = new FileReader(playerDataFile)) {
            Type type = new TypeToken<HashMap<UUID, PlayerData>>(){}.getType();
            Map<UUID, PlayerData> loadedMap = GSON.fromJson(reader, type);
            if (loadedMap != null) {
                // Merges rather than replaces: records already in memory stay unless the file has
                // the same UUID, in which case the file's record wins. Loaded records have no
                // session start, because that field is transient.
                playerDataMap.putAll(loadedMap);
                Broadcaster.LOGGER.info("Loaded data for {} players.", loadedMap.size());
            }
        } catch (IOException e) {
            Broadcaster.LOGGER.error("Failed to load player data.", e);
        }
    }

    public void savePlayerData(MinecraftServer server) {
        if (playerDataFile == null && server != null) { // Ensure playerDataFile is initialized
            Path worldDir = server.getWorldPath(LevelResource.ROOT);
            playerDataFile = worldDir.resolve("chatmod_playerdata.json").toFile();
        }

        if (playerDataFile == null) {
            Broadcaster.LOGGER.error("Player data file path is not set. Cannot save player data.");
            return;
        }

        // Each save overwrites the file with the full map; if writing fails, the error is only
        // logged and the in-memory data is kept.
        try (FileWriter writer = new FileWriter(playerDataFile)) {
            GSON.toJson(playerDataMap, writer);
            Broadcaster.LOGGER.info("Saved data for {} players.", playerDataMap.size());
        } catch (IOException e) {
            Broadcaster.LOGGER.error("Failed to save player data.", e);
        }
    }

    public PlayerData getPlayerData(ServerPlayer player) {
        // Creates and stores a fresh record on first lookup, so this overload never returns null;
        // the UUID overload below only reads and can return null.
        return playerDataMap.computeIfAbsent(player.getUUID(), k -> new PlayerData(System.currentTimeMillis()));
    }
    
    public PlayerData getPlayerData(UUID uuid) {
        return playerDataMap.get(uuid);
    }

    public void onPlayerJoin(ServerPlayer player) {
        PlayerData data = getPlayerData(player);
        data.onLogin(System.currentTimeMillis());
        Broadcaster.LOGGER.debug("Player {} ({}) logged in. Last login: {}, Playtime: {}ms", player.getName().getString(), player.getUUID(), data.getLastLoginTimeMillis(), data.getTotalPlaytimeMillis());
        unflagPlayerForChatHandling(player.getUUID()); // Ensure player is unflagged on join
    }

    public void onPlayerLeave(ServerPlayer player) {
        // Uses the read-only lookup, so no record is created for a player at logout.
        PlayerData data = getPlayerData(player.getUUID());
        if (data != null) { 
            // A session started at 1,000 and ended at 61,000 adds 60,000 ms; a zero or negative
            // gap adds nothing, and the session start is reset either way.
            data.onLogout(System.currentTimeMillis());
            Broadcaster.LOGGER.debug("Player {} ({}) logged out. Playtime updated to: {}ms", player.getName().getString(), player.getUUID(), data.getTotalPlaytimeMillis());
        }
        unflagPlayerForChatHandling(player.getUUID()); // Ensure player is unflagged on leave
    }

    public void flagPlayerForChatHandling(UUID playerUuid) {
        playersWithModHandledChat.add(playerUuid);
        Broadcaster.LOGGER.debug("Player {} flagged for mod-handled chat.", playerUuid);
    }

    public void unflagPlayerForChatHandling(UUID playerUuid) {
        playersWithModHandledChat.remove(playerUuid);
        Broadcaster.LOGGER.debug("Player {} unflagged for mod-handled chat.", playerUuid);
    }

    public boolean isPlayerFlaggedForChatHandling(UUID playerUuid) {
        return playersWithModHandledChat.contains(playerUuid);
    }
}
