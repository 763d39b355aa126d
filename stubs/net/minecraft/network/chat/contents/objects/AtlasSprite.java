// Stand-in for Minecraft's AtlasSprite: one sprite of a texture atlas.
package net.minecraft.network.chat.contents.objects;

import net.minecraft.resources.Identifier;

public record AtlasSprite(Identifier atlas, Identifier sprite) implements ObjectInfo {
    public static final Identifier DEFAULT_ATLAS = Identifier.withDefaultNamespace("blocks");
    public static final Identifier ITEMS_ATLAS = Identifier.withDefaultNamespace("items");

    @Override
    public String description() { return "<sprite " + sprite + ">"; }
}
