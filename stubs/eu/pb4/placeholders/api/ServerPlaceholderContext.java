// Stand-in for Text Placeholder API's server context: a server, and a player when there is one.
package eu.pb4.placeholders.api;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

import org.jetbrains.annotations.Nullable;

public record ServerPlaceholderContext(MinecraftServer server, @Nullable ServerPlayer player) implements PlaceholderContext {
    public static ServerPlaceholderContext of(ServerPlayer player) { return new ServerPlaceholderContext(player.level().getServer(), player); }

    public static ServerPlaceholderContext of(MinecraftServer server) { return new ServerPlaceholderContext(server, null); }

    @Override
    public ParserContext asParserContext() { return new ParserContext(this); }
}
