/*
 * Runs when a player's connection is ready to play. It first records the login through
 * PlayerDataManager. Then, if the config enables the MOTD, it formats the lines of the first
 * configured MOTD for this player and sends each line as a system message, in order. A missing
 * config or an empty definition stops only the MOTD, not the login record.
 */
package me.andy.chatmod.event;

import java.util.List;

import me.andy.chatmod.Broadcaster;
import me.andy.chatmod.config.BroadcasterConfig;
import me.andy.chatmod.config.ConfigManager;
import me.andy.chatmod.data.PlayerDataManager;
import me.andy.chatmod.message.MessageFormatter;

import net.fabricmc.fabric.api.networking.v1.PacketSender;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;

public class PlayerJoinHandler implements ServerPlayConnectionEvents.Join {

    private final ConfigManager configManager;
    private final PlayerDataManager playerDataManager;

    public PlayerJoinHandler(ConfigManager configManager, PlayerDataManager playerDataManager) {
        this.configManager = configManager;
        this.playerDataManager = playerDataManager;
    }

    @Override
    public void onPlayReady(ServerGamePacketListenerImpl handler, PacketSender sender, MinecraftServer server) {
        ServerPlayer player = handler.getPlayer();

        // Update player data (first join, last login, etc.)
        playerDataManager.onPlayerJoin(player);

        // Send MOTD
        BroadcasterConfig config = configManager.getConfig();
        // The login was already recorded above, so a null config skips only the MOTD.
        if (config == null) {
            Broadcaster.LOGGER.error("[PlayerJoinHandler] BroadcasterConfig is null! Cannot send MOTD.");
            return;
        }

        if (config.isMotdEnabled()) {
            // Use the first MOTD from the list
            if (config.getMotdMessages() == null || config.getMotdMessages().isEmpty()) {
                return;
            }
            // Only index 0 is read; any later definitions are not used here.
            BroadcasterConfig.MOTDDefinition selectedMotd = config.getMotdMessages().get(0);
            if (selectedMotd == null || selectedMotd.lines == null || selectedMotd.lines.isEmpty()) {
                Broadcaster.LOGGER.warn("[PlayerJoinHandler] MOTD is enabled but the selected MOTD definition or its lines are null/empty.");
                return;
            }

            List<Component> formattedMotd = MessageFormatter.formatLines(selectedMotd.lines, player, server, playerDataManager);
            for (Component line : formattedMotd) {
                player.sendSystemMessage(line);
            }
        }
    }
}
