// Stand-in for Minecraft's PlayerList: the online players and the operators.
package net.minecraft.server.players;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.server.level.ServerPlayer;

import org.jetbrains.annotations.Nullable;

public class PlayerList {
    private final List<ServerPlayer> players = new CopyOnWriteArrayList<>();
    private final Set<UUID> ops = new HashSet<>();

    public List<ServerPlayer> getPlayers() { return players; }

    @Nullable
    public ServerPlayer getPlayerByName(String name) {
        for (ServerPlayer p : players) if (p.getName().getString().equalsIgnoreCase(name)) return p;
        return null;
    }

    @Nullable
    public ServerPlayer getPlayer(UUID uuid) {
        for (ServerPlayer p : players) if (p.getUUID().equals(uuid)) return p;
        return null;
    }

    /**
     * Fixed at 20 here; Minecraft takes the limit from the server's settings.
     */
    public int getMaxPlayers() { return 20; }

    public boolean isOp(UUID uuid) { return ops.contains(uuid); }

    public void op(UUID uuid) { ops.add(uuid); }

    public void placeNewPlayer(ServerPlayer player) { players.add(player); }

    public void remove(ServerPlayer player) { players.remove(player); }
}
