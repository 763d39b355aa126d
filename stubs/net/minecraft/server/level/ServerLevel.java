// Stand-in for Minecraft's ServerLevel: the one world the stand-in server has, with no blocks or entities.
package net.minecraft.server.level;

import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;

public class ServerLevel {
    private static final ResourceKey<ServerLevel> OVERWORLD =
            new ResourceKey<>(Identifier.withDefaultNamespace("dimension"), Identifier.withDefaultNamespace("overworld"));

    private final MinecraftServer server;

    public ServerLevel(MinecraftServer server) { this.server = server; }

    public MinecraftServer getServer() { return server; }

    public ResourceKey<ServerLevel> dimension() { return OVERWORLD; }
}
