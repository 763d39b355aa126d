package me.andy.chatmod.config;

import java.util.HashMap;
import java.util.Map;

/**
 * Predefined items keyed by their 1-based slot, as predefined_items.yml stores them.
 */
public class PredefinedItemsConfig {

    public Map<Integer, PredefinedItemData> items = new HashMap<>();

    /**
     * Never null: a missing map is replaced by an empty one that is kept, since callers add to and
     * remove from it.
     */
    public Map<Integer, PredefinedItemData> getItems() {
        if (items == null) items = new HashMap<>();
        return items;
    }

    public void setItems(Map<Integer, PredefinedItemData> items) {
        this.items = items;
    }
}
