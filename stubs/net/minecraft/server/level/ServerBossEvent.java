// Stand-in for Minecraft's ServerBossEvent: a boss bar shown to the players added to it.
package net.minecraft.server.level;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.network.chat.Component;
import net.minecraft.world.BossEvent;

import standin.Printer;

public class ServerBossEvent extends BossEvent {
    private final List<ServerPlayer> players = new ArrayList<>();
    private boolean visible = true;

    public ServerBossEvent(UUID id, Component name, BossBarColor color, BossBarOverlay overlay) {
        super(id, name, color, overlay);
    }

    /**
     * Only the flag changes here; Minecraft's setVisible also shows or hides the bar for players
     * already added.
     */
    public void setVisible(boolean visible) { this.visible = visible; }

    public void addPlayer(ServerPlayer player) {
        if (players.contains(player)) return;
        players.add(player);
        if (visible) Printer.bossBar(player, this, true);
    }

    public void removeAllPlayers() {
        for (ServerPlayer p : players) if (visible) Printer.bossBar(p, this, false);
        players.clear();
    }
}
