// Stand-in for Minecraft's ResourceKey: a registry name and the entry's identifier.
package net.minecraft.resources;

public record ResourceKey<T>(Identifier registry, Identifier identifier) {
}
