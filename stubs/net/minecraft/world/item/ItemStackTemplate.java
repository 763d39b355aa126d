// Stand-in for Minecraft's ItemStackTemplate: an item, a count and its data, as an item hover carries them.
package net.minecraft.world.item;

import net.minecraft.core.Holder;
import net.minecraft.core.component.DataComponentPatch;

public record ItemStackTemplate(Holder<Item> item, int count, DataComponentPatch components) {
    public ItemStack create() {
        ItemStack stack = new ItemStack(item.value(), count);
        stack.components().putAll(components.values());
        return stack;
    }
}
