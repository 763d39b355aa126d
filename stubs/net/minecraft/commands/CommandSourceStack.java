// Stand-in for Minecraft's CommandSourceStack: who runs a command (the console or a player) and where its feedback goes.
package net.minecraft.commands;

import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;

import java.util.function.Supplier;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.permissions.PermissionSet;

import org.jetbrains.annotations.Nullable;

import standin.Printer;

/**
 * Unlike Minecraft, feedback here ignores the sendCommandFeedback and logAdminCommands game rules,
 * so with broadcastToAdmins every other online operator gets the line and the console does not get
 * a player's broadcast. The admin line is also built as a literal rather than a translation.
 */
public class CommandSourceStack {
    private static final SimpleCommandExceptionType NOT_PLAYER =
            new SimpleCommandExceptionType(Component.literal("A player is required to run this command here"));

    private final MinecraftServer server;
    @Nullable private final ServerPlayer player;
    private final String textName;
    private final PermissionSet permissions;

    public CommandSourceStack(MinecraftServer server, @Nullable ServerPlayer player, String textName, PermissionSet permissions) {
        this.server = server;
        this.player = player;
        this.textName = textName;
        this.permissions = permissions;
    }

    public MinecraftServer getServer() { return server; }

    @Nullable
    public ServerPlayer getPlayer() { return player; }

    public ServerPlayer getPlayerOrException() throws CommandSyntaxException {
        if (player == null) throw NOT_PLAYER.create();
        return player;
    }

    public String getTextName() { return textName; }

    public PermissionSet permissions() { return permissions; }

    /** Feedback to the source; with broadcastToAdmins the other online operators see it as "[Name: message]". */
    public void sendSuccess(Supplier<Component> message, boolean broadcastToAdmins) {
        Component text = message.get();
        if (player != null) player.sendSystemMessage(text);
        else Printer.console(text, false);
        if (broadcastToAdmins) {
            Component admin = Component.literal("[" + textName + ": ").append(text.copy()).append("]")
                    .withStyle(ChatFormatting.GRAY, ChatFormatting.ITALIC);
            for (ServerPlayer op : server.getPlayerList().getPlayers()) {
                if (op != player && server.getPlayerList().isOp(op.getUUID())) op.sendSystemMessage(admin);
            }
        }
    }

    public void sendFailure(Component message) {
        if (player != null) player.sendSystemMessage(Component.empty().append(message).withStyle(ChatFormatting.RED));
        else Printer.console(message, true);
    }
}
