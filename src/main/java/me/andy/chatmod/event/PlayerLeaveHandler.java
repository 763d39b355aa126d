/*
 * On disconnect, passes the player to PlayerDataManager so the finished session is added to total
 * playtime, then clears the player's chat-handling flag.
 */
package me.andy.chatmod.event;

import me.andy.chatmod.data.PlayerDataManager;

import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;

public class PlayerLeaveHandler implements ServerPlayConnectionEvents.Disconnect {

    private final PlayerDataManager playerDataManager;

    public PlayerLeaveHandler(PlayerDataManager playerDataManager) {
        this.playerDataManager = playerDataManager;
    }

    @Override
    public void onPlayDisconnect(ServerGamePacketListenerImpl handler, MinecraftServer server) {
        ServerPlayer player = handler.getPlayer();

        // Update player playtime and other data
        playerDataManager.onPlayerLeave(player);
        // onPlayerLeave has already removed this flag, and removing it again leaves the set
        // unchanged.
        playerDataManager.unflagPlayerForChatHandling(player.getUUID());
    }
}
