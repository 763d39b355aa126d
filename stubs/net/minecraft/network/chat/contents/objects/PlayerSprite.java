// Stand-in for Minecraft's PlayerSprite: a player's head, with or without the hat layer.
package net.minecraft.network.chat.contents.objects;

import net.minecraft.world.item.component.ResolvableProfile;

public record PlayerSprite(ResolvableProfile player, boolean hat) implements ObjectInfo {
    @Override
    public String description() { return "<head " + player.name() + ">"; }
}
