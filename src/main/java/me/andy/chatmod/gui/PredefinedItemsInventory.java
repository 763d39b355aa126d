package me.andy.chatmod.gui;

import java.util.HashMap;
import java.util.Map;

import me.andy.chatmod.Broadcaster;
import me.andy.chatmod.config.PredefinedItemData;
import me.andy.chatmod.manager.PredefinedItemManager;

import net.minecraft.core.HolderLookup;
import net.minecraft.core.NonNullList;
import net.minecraft.world.Container;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

/**
 * 54-slot container for editing predefined items (6 rows x 9 columns).
 * Each page shows 54 stored items: page 1 holds slots 1-54, page 2 holds slots 55-108, and so on.
 * Changes are written back to the manager only when the GUI is editable.
 */
public class PredefinedItemsInventory implements Container {
    private static final int SLOTS_PER_PAGE = 54; // 6 rows * 9 columns

    private final NonNullList<ItemStack> items = NonNullList.withSize(SLOTS_PER_PAGE, ItemStack.EMPTY);
    private final PredefinedItemManager itemManager;
    private final HolderLookup.Provider registryLookup;
    private final Player ownerPlayer;
    private final boolean canEdit;
    private final int page; // Store which page this GUI is for (e.g. 1, 2, 3...)

    public PredefinedItemsInventory(PredefinedItemManager itemManager, HolderLookup.Provider registryLookup, Player ownerPlayer, boolean canEdit, int page) {
        this.itemManager = itemManager;
        this.registryLookup = registryLookup;
        this.ownerPlayer = ownerPlayer;
        this.canEdit = canEdit;
        // Clamping to 1 makes page 0 or a negative page show stored slots 1-54 instead of
        // computing negative slot keys.
        this.page = Math.max(1, page); // Ensure page is at least 1
        loadItemsFromManager();
    }

    // Defaults to page 1
    public PredefinedItemsInventory(PredefinedItemManager itemManager, HolderLookup.Provider registryLookup, Player ownerPlayer, boolean canEdit) {
        this(itemManager, registryLookup, ownerPlayer, canEdit, 1);
    }

    /**
     * Maps a GUI index (0-53) to its 1-based stored slot. For example, page 2 index 0 gives 54 + 0
     * + 1 = 55, and index 53 gives 108.
     */
    private int configSlot(int guiIndex) {
        // SLOTS_PER_PAGE is 54
        return ( (page - 1) * SLOTS_PER_PAGE ) + guiIndex + 1;
    }

    private void loadItemsFromManager() {
        // Get all items from manager and populate GUI
        // Loop 54 times (for this page)
        for (int i = 0; i < SLOTS_PER_PAGE; i++) {
            ItemStack stack = itemManager.getItemStack(configSlot(i), registryLookup);
            // Empty stacks from the manager are replaced by the shared EMPTY constant.
            items.set(i, stack.isEmpty() ? ItemStack.EMPTY : stack);
        }
        Broadcaster.LOGGER.debug("[ChatMod] Loaded page {} GUI inventory ({} total stored items).", this.page, itemManager.getAllItems().size());
    }

    /**
     * Rebuilds only this page's slot range in a copy of all stored items, then writes the copy
     * back and saves. Entries on other pages are kept unchanged.
     */
    private void saveItemsToManager() {
        if (!canEdit) {
            Broadcaster.LOGGER.debug("[ChatMod] Read-only GUI attempted save. Skipped.");
            return;
        }

        // Clear current configs and re-add from inventory
        // WARNING: This clears only items on the *current page*
        Map<Integer, PredefinedItemData> allItems = new HashMap<>(itemManager.getAllItems());

        // Remove all items that were on this GUI's page
        int firstSlot = configSlot(0); // e.g., 55 for page 2
        int lastSlot = configSlot(SLOTS_PER_PAGE - 1); // e.g., 108 for page 2

        // The page range is removed before re-adding, so a slot emptied in the GUI is deleted from
        // storage rather than keeping its old item.
        allItems.entrySet().removeIf(e -> e.getKey() >= firstSlot && e.getKey() <= lastSlot);

        // Add new items from GUI
        // Loop 54 times (for this page)
        for (int i = 0; i < SLOTS_PER_PAGE; i++) {
            ItemStack stack = items.get(i);
            if (!stack.isEmpty()) {
                PredefinedItemData itemData = PredefinedItemData.fromItemStack(stack, registryLookup); // Pass registryLookup
                if (itemData != null) {
                    allItems.put(configSlot(i), itemData);
                } else {
                    // This slot's stored entry was already removed above, so an unconvertible
                    // stack leaves the slot empty in storage.
                    Broadcaster.LOGGER.warn("[ChatMod] Could not convert slot {} to PredefinedItemData.", configSlot(i));
                }
            }
        }

        itemManager.setAllItems(allItems);
        itemManager.saveConfig();
        Broadcaster.LOGGER.debug("[ChatMod] Saved page {} GUI ({} total stored items).", this.page, allItems.size());
    }

    // ================================================================
    // Container interface implementation
    // ================================================================

    @Override
    public int getContainerSize() {
        return SLOTS_PER_PAGE; // Still 54 slots per GUI
    }

    @Override
    public boolean isEmpty() {
        // Check if this page's inventory is empty
        for (ItemStack stack : items) {
            if (!stack.isEmpty()) {
                return false;
            }
        }
        return true;
    }

    @Override
    public ItemStack getItem(int slot) {
        // Serves as the "Container side" - no validation needed
        return items.get(slot);
    }

    @Override
    public ItemStack removeItem(int slot, int amount) {
        // Called by vanilla when items are removed via shift-click, hopper, etc.
        if (!canEdit) {
            return ItemStack.EMPTY;
        }

        // split takes up to amount and shrinks the slot's stack. A slot left at zero is reset to
        // EMPTY.
        ItemStack stack = items.get(slot).split(amount);
        if (items.get(slot).isEmpty()) {
            items.set(slot, ItemStack.EMPTY);
        }
        // Every mutation ends in setChanged, so each change rewrites and saves the whole item map.
        setChanged();
        return stack;
    }

    @Override
    public ItemStack removeItemNoUpdate(int slot) {
        // Removes the whole stack from the slot
        if (!canEdit) {
            return ItemStack.EMPTY;
        }

        // Returns the stack instance that was in the slot, not a copy.
        ItemStack stack = items.get(slot);
        if (!stack.isEmpty()) {
            items.set(slot, ItemStack.EMPTY);
            setChanged();
        }
        return stack;
    }

    @Override
    public void setItem(int slot, ItemStack stack) {
        // Serves as the "Container side" - ignored when the GUI is read-only
        if (!canEdit) {
            return;
        }

        // The stack is stored before the clamp, so capping its count also caps the stored item.
        items.set(slot, stack);

        if (!stack.isEmpty() && stack.getCount() > stack.getMaxStackSize()) {
            stack.setCount(stack.getMaxStackSize());
        }

        setChanged();
    }

    @Override
    public void setChanged() {
        if (canEdit) {
            saveItemsToManager();
        } else {
            Broadcaster.LOGGER.debug("[ChatMod] Read-only GUI setChanged() skipped.");
        }
    }

    @Override
    public boolean stillValid(Player player) {
        // Always valid
        return true;
    }

    @Override
    public void clearContent() {
        if (!canEdit) {
            return;
        }

        // NonNullList.clear resets every slot to EMPTY and keeps the size at 54. The save then
        // removes all of this page's stored items.
        items.clear();
        setChanged();
    }
}
