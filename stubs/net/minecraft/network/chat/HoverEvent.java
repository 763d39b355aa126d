// Stand-in for Minecraft's HoverEvent: a text or an item shown on hover.
package net.minecraft.network.chat;

import net.minecraft.world.item.ItemStackTemplate;

public sealed interface HoverEvent {
    record ShowText(Component value) implements HoverEvent {
    }

    record ShowItem(ItemStackTemplate item) implements HoverEvent {
    }
}
