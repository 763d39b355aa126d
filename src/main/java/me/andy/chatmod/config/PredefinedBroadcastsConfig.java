/*
 * Wraps the map of named broadcasts; getBroadcasts returns an empty map in place of null.
 */
package me.andy.chatmod.config;

import java.util.HashMap;
import java.util.Map;

public class PredefinedBroadcastsConfig {

    public Map<String, PredefinedBroadcast> predefined_broadcasts = new HashMap<>();

    public Map<String, PredefinedBroadcast> getBroadcasts() {
        // When the field is null, each call returns a new empty map, and entries put into it are
        // not kept.
        return predefined_broadcasts == null ? new HashMap<>() : predefined_broadcasts;
    }
}
