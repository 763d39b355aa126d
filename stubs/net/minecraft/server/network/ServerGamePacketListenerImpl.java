// Stand-in for Minecraft's play connection of one player: packets sent to it are printed.
package net.minecraft.server.network;

import net.minecraft.network.protocol.Packet;
import net.minecraft.server.level.ServerPlayer;

import standin.Printer;

public class ServerGamePacketListenerImpl {
    public final ServerPlayer player;

    public ServerGamePacketListenerImpl(ServerPlayer player) { this.player = player; }

    public ServerPlayer getPlayer() { return player; }

    public void send(Packet<?> packet) { Printer.packet(player, packet); }

    /** Round-trip time in milliseconds; the stand-in's players are local. */
    public int latency() { return 0; }
}
