/*
 * Keeps a map from numbered slots to saved item data, read from a YAML file in the mod's config
 * folder and written back after edits. The constructor resolves the file paths and calls
 * loadConfig, which gets a raw map from YamlConfigHelper and turns its "items" section into slot
 * entries through parseConfig. setItemStack and removeItemStack change the in-memory map and then
 * call saveConfig, which uses buildMap to rebuild the same YAML shape. Every public method is
 * synchronized on the instance, so loads, edits and saves of itemsConfig never interleave.
 */
package me.andy.chatmod.manager;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import me.andy.chatmod.Broadcaster;
import me.andy.chatmod.config.PredefinedItemData;
import me.andy.chatmod.config.PredefinedItemsConfig;
import me.andy.chatmod.config.YamlConfigHelper;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.core.HolderLookup;
import net.minecraft.world.item.ItemStack;

public class PredefinedItemManager {
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().serializeNulls().create();
    /**
     * Used both as the file name under config/chatmod and as the resource name handed to
     * YamlConfigHelper.load.
     */
    private static final String DEFAULT_RESOURCE = "predefined_items.yml";
    private final File yamlFile;
    private final File legacyJsonFile;
    /**
     * Replaced whole on each loadConfig; every public accessor checks it for null and reloads
     * before use.
     */
    private PredefinedItemsConfig itemsConfig;

    public PredefinedItemManager() {
        Path configDir = FabricLoader.getInstance().getConfigDir().resolve("chatmod");
        // A failure here is only logged and construction goes on; saveConfig tries to create the
        // folder again before writing.
        try { Files.createDirectories(configDir); } catch (IOException e) { Broadcaster.LOGGER.error("[ChatMod] Failed to create mod config directory: " + configDir, e); }
        this.yamlFile = configDir.resolve(DEFAULT_RESOURCE).toFile();
        this.legacyJsonFile = configDir.resolve("predefined_items.json").toFile();
        loadConfig();
    }

    /**
     * Replaces the in-memory map with what the file holds, so any change not yet saved, such as
     * one made by setAllItems, is lost.
     */
    public synchronized void loadConfig() {
        Map<String, Object> raw = YamlConfigHelper.load(yamlFile, DEFAULT_RESOURCE, legacyJsonFile);
        this.itemsConfig = parseConfig(raw);
        
        // Defensive null check
        if (this.itemsConfig == null) {
            Broadcaster.LOGGER.error("[ChatMod] PredefinedItemsConfig is still null after load process. This is unexpected. Initializing a new one.");
            this.itemsConfig = new PredefinedItemsConfig(); // Final fallback
        }
        Broadcaster.LOGGER.info("[ChatMod] Loaded {} predefined item slots from {}.", this.itemsConfig.getItems().size(), yamlFile.getName());
    }

    private PredefinedItemsConfig parseConfig(Map<String, Object> raw) {
        PredefinedItemsConfig c = new PredefinedItemsConfig();
        
        // Parse items map
        Map<String, Object> itemsMap = YamlConfigHelper.getMap(raw, "items");
        Map<Integer, PredefinedItemData> items = new HashMap<>();
        
        // Keys arrive as strings and are parsed to slots: "3" becomes slot 3, while "abc" is
        // logged and skipped. Since "03" and "3" both parse to 3, whichever comes later in
        // iteration overwrites the other.
        for (Map.Entry<String, Object> entry : itemsMap.entrySet()) {
            try {
                int slot = Integer.parseInt(entry.getKey());
                // Entries whose value is not a map, or whose nbt_string is missing or empty, are
                // dropped without a log message.
                if (entry.getValue() instanceof Map) {
                    Map<String, Object> itemDef = (Map<String, Object>) entry.getValue();
                    String nbtString = YamlConfigHelper.getString(itemDef, "nbt_string", "");
                    if (!nbtString.isEmpty()) {
                        items.put(slot, new PredefinedItemData(nbtString));
                    }
                }
            } catch (NumberFormatException e) {
                Broadcaster.LOGGER.warn("[ChatMod] Invalid slot number in predefined_items.yml: {}", entry.getKey());
            }
        }
        
        c.setItems(items);
        
        return c;
    }

    /**
     * Builds the inverse of parseConfig: slot 5 becomes the key "5" holding {nbt_string: ...}, so
     * a save followed by a load gives back the same slots. LinkedHashMap keeps the order in which
     * getItems iterates.
     */
    private Map<String, Object> buildMap(PredefinedItemsConfig c) {
        Map<String, Object> root = new LinkedHashMap<>();
        
        Map<String, Object> items = new LinkedHashMap<>();
        for (Map.Entry<Integer, PredefinedItemData> entry : c.getItems().entrySet()) {
            PredefinedItemData data = entry.getValue();
            Map<String, Object> itemDef = new LinkedHashMap<>();
            itemDef.put("nbt_string", data.getNbtString());
            items.put(String.valueOf(entry.getKey()), itemDef);
        }
        root.put("items", items);
        
        return root;
    }

    public synchronized void saveConfig() {
        if (itemsConfig == null) {
            Broadcaster.LOGGER.error("[ChatMod] Attempted to save null PredefinedItemsConfig. Aborting save.");
            return;
        }
        File parentDir = yamlFile.getParentFile();
        // If the folder cannot be made, the save is skipped with only a log line, and the
        // in-memory change stays unsaved until a later successful save.
        if (!parentDir.exists() && !parentDir.mkdirs()) {
            Broadcaster.LOGGER.error("[ChatMod] Failed to create parent directory for predefined items config: {}. Cannot save.", parentDir.getAbsolutePath());
            return;
        }
        YamlConfigHelper.save(yamlFile, buildMap(itemsConfig));
    }

    /**
     * Returns ItemStack.EMPTY for an unknown slot instead of null, so callers never receive null
     * from this path.
     */
    public synchronized ItemStack getItemStack(int slot, HolderLookup.Provider registryLookup) {
        if (itemsConfig == null) {
            Broadcaster.LOGGER.warn("[ChatMod] PredefinedItemsConfig is null. Cannot get ItemStack for slot {}. Attempting to load.", slot);
            loadConfig(); // Attempt to load if null
            if (itemsConfig == null) return ItemStack.EMPTY; // Still null after reload attempt
        }
        PredefinedItemData itemData = itemsConfig.getItems().get(slot);
        if (itemData != null) {
            return itemData.toItemStack(registryLookup); // Pass the provider
        }
        return ItemStack.EMPTY;
    }

    public synchronized void setItemStack(int slot, ItemStack stack, HolderLookup.Provider registryLookup) {
        if (itemsConfig == null) {
            Broadcaster.LOGGER.error("[ChatMod] PredefinedItemsConfig is null. Cannot set ItemStack for slot {}. Attempting to load config.", slot);
            loadConfig();
            if (itemsConfig == null) {
                Broadcaster.LOGGER.error("[ChatMod] PredefinedItemsConfig remains null after reload attempt. Cannot set item in slot {}.", slot);
                return;
            }
        }
        // itemsConfig is non-null from here on
        Map<Integer, PredefinedItemData> itemsMap = itemsConfig.getItems();
        // A null or empty stack means "clear this slot"; the save below runs even when the slot
        // was already empty.
        if (stack == null || stack.isEmpty()) {
            if (itemsMap.remove(slot) != null) {
                 Broadcaster.LOGGER.debug("[ChatMod] Cleared item from slot {}.", slot);
            }
        } else {
            PredefinedItemData itemData = PredefinedItemData.fromItemStack(stack, registryLookup);
            // A conversion that yields null or an empty nbt_string clears the slot. This matches
            // parseConfig, which skips empty strings, so memory stays equal to what a reload would
            // produce.
            if (itemData != null && itemData.getNbtString() != null && !itemData.getNbtString().isEmpty()) {
                 itemsMap.put(slot, itemData);
                 Broadcaster.LOGGER.debug("[ChatMod] Set item in slot {}: {}", slot, stack.toString());
            } else {
                itemsMap.remove(slot); 
                Broadcaster.LOGGER.warn("[ChatMod] Failed to create valid PredefinedItemData for slot {} (or item was effectively empty). Slot cleared.", slot);
            }
        }
        // Rewrites the whole file after each single-slot change.
        saveConfig();
    }

    public synchronized void removeItemStack(int slot) {
        if (itemsConfig == null) {
            Broadcaster.LOGGER.warn("[ChatMod] PredefinedItemsConfig is null. Cannot remove item from slot {}. Attempting to load config.", slot);
            loadConfig();
            if (itemsConfig == null) {
                Broadcaster.LOGGER.error("[ChatMod] PredefinedItemsConfig remains null after reload. Cannot remove item from slot {}.", slot);
                return;
            }
        }
        // Removing a slot that holds nothing still triggers a full save.
        if (itemsConfig.getItems().remove(slot) != null) {
            Broadcaster.LOGGER.debug("[ChatMod] Removed item from slot {}.", slot);
        }
        saveConfig();
    }

    public synchronized PredefinedItemsConfig getConfig() {
        if (this.itemsConfig == null) {
            Broadcaster.LOGGER.warn("[ChatMod] PredefinedItemsConfig was null when getConfig() was called. Attempting to load.");
            loadConfig(); // Try to load if it's null
            if (this.itemsConfig == null) { // If still null after load attempt
                Broadcaster.LOGGER.error("[ChatMod] CRITICAL: PredefinedItemsConfig is null even after attempting reload in getConfig(). Returning new empty config.");
                // The fallback is stored in the field, so callers and later calls share this same
                // object.
                this.itemsConfig = new PredefinedItemsConfig(); // Fallback to prevent NPE in caller
            }
        }
        return this.itemsConfig;
    }
    public synchronized Map<Integer, PredefinedItemData> getAllItems() {
         if (itemsConfig == null) {
            Broadcaster.LOGGER.warn("[ChatMod] PredefinedItemsConfig is null when getAllItems() was called. Attempting to load.");
            loadConfig();
            if (itemsConfig == null) {
                Broadcaster.LOGGER.error("[ChatMod] CRITICAL: PredefinedItemsConfig is null even after attempting reload in getAllItems(). Returning empty map.");
                return Collections.emptyMap(); 
            }
        }
        // HashMap's copy constructor copies the entries but not the PredefinedItemData values, so
        // edits to the returned map leave the stored slots alone while the value objects are
        // shared.
        return new HashMap<>(itemsConfig.getItems()); // Return a copy for safety
    }

    public synchronized void setAllItems(Map<Integer, PredefinedItemData> newItems) {
        if (itemsConfig == null) {
            Broadcaster.LOGGER.warn("[ChatMod] PredefinedItemsConfig is null when setAllItems() was called. Attempting to load.");
            loadConfig();
            if (itemsConfig == null) {
                Broadcaster.LOGGER.error("[ChatMod] CRITICAL: PredefinedItemsConfig is null even after attempting reload in setAllItems(). Cannot update items.");
                return;
            }
        }
        // Does not call saveConfig, so the new items reach disk only through a later save, for
        // example one triggered by setItemStack or removeItemStack, and a loadConfig before then
        // discards them.
        itemsConfig.setItems(newItems);
    }
}
