// Stand-in for Minecraft's ChatDecorator: turns a player's chat message into the component that is sent.
package net.minecraft.network.chat;

import net.minecraft.server.level.ServerPlayer;

import org.jetbrains.annotations.Nullable;

@FunctionalInterface
public interface ChatDecorator {
    Component decorate(@Nullable ServerPlayer sender, Component message);
}
