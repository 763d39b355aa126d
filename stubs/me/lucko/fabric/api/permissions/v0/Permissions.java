// Stand-in for the Fabric Permissions API and the permissions mod behind it: nodes set per player decide, else the op level or the default.
package me.lucko.fabric.api.permissions.v0;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.server.permissions.LevelBasedPermissionSet;

public final class Permissions {
    private static final Map<UUID, Map<String, Boolean>> NODES = new ConcurrentHashMap<>();

    private Permissions() {}

    /** Forgets every node, as a new host process starts with none. */
    public static void reset() { NODES.clear(); }

    /** Sets a node for a player, as a permissions mod's command would. */
    public static void set(UUID player, String node, boolean value) {
        NODES.computeIfAbsent(player, k -> new ConcurrentHashMap<>()).put(node, value);
    }

    private static Boolean value(CommandSourceStack source, String node) {
        if (source.getPlayer() == null) return null;
        return NODES.getOrDefault(source.getPlayer().getUUID(), Map.of()).get(node);
    }

    public static boolean check(CommandSourceStack source, String permission, int defaultRequiredLevel) {
        Boolean set = value(source, permission);
        if (set != null) return set;
        return source.permissions() instanceof LevelBasedPermissionSet level && level.level() >= defaultRequiredLevel;
    }

    public static boolean check(CommandSourceStack source, String permission, boolean defaultValue) {
        Boolean set = value(source, permission);
        return set != null ? set : defaultValue;
    }
}
