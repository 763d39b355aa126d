// Stand-in for Minecraft's ItemStack: an item, a count and a custom name; CODEC encodes it as {id, count, components}.
package net.minecraft.world.item;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.ChatFormatting;
import net.minecraft.core.Holder;
import net.minecraft.core.component.DataComponentPatch;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.component.DataComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.HoverEvent;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.Identifier;

public final class ItemStack {
    public static final ItemStack EMPTY = new ItemStack(Item.AIR, 0);

    public static final Codec<ItemStack> CODEC = new Codec<>() {
        @Override
        public <T> DataResult<T> encodeStart(DynamicOps<T> ops, ItemStack stack) {
            if (stack.isEmpty()) return DataResult.error(() -> "Empty ItemStack not allowed");
            Map<String, T> map = new LinkedHashMap<>();
            map.put("id", ops.createString(stack.item.id().toString()));
            map.put("count", ops.createInt(stack.count));
            Component name = stack.get(DataComponents.CUSTOM_NAME);
            if (name != null) {
                // Only the custom name is written under components here; Minecraft's codec writes
                // every changed component.
                map.put("components", ops.createMap(Map.of(DataComponents.CUSTOM_NAME.id(), ops.createString(name.getString()))));
            }
            return DataResult.success(ops.createMap(map));
        }

        @Override
        public <T> DataResult<ItemStack> parse(DynamicOps<T> ops, T input) {
            return ops.getMap(input).flatMap(map -> {
                T id = map.get("id");
                if (id == null) return DataResult.error(() -> "No key id in " + input);
                return ops.getStringValue(id).flatMap(idText -> {
                    int count = map.containsKey("count") ? ops.getNumberValue(map.get("count")).result().map(Number::intValue).orElse(1) : 1;
                    ItemStack stack = new ItemStack(Item.byId(Identifier.parse(idText)), count);
                    T components = map.get("components");
                    if (components != null) {
                        ops.getMap(components).result().map(c -> c.get(DataComponents.CUSTOM_NAME.id()))
                                .flatMap(n -> ops.getStringValue(n).result())
                                .ifPresent(n -> stack.set(DataComponents.CUSTOM_NAME, Component.literal(n)));
                    }
                    return DataResult.success(stack);
                });
            });
        }
    };

    private final Item item;
    private int count;
    private final Map<DataComponentType<?>, Object> components = new LinkedHashMap<>();

    public ItemStack(Item item, int count) {
        this.item = item;
        this.count = count;
    }

    public Item getItem() { return isEmpty() ? Item.AIR : item; }

    public Holder<Item> typeHolder() { return Holder.direct(getItem()); }

    public boolean isEmpty() { return item == Item.AIR || count <= 0; }

    public int getCount() { return isEmpty() ? 0 : count; }

    public void setCount(int count) { this.count = count; }

    /**
     * Reads the item default only; Minecraft reads the stack's max stack size component first.
     */
    public int getMaxStackSize() { return item.getDefaultMaxStackSize(); }

    public ItemStack split(int amount) {
        int taken = Math.min(amount, getCount());
        ItemStack part = copy();
        part.count = taken;
        count -= taken;
        return part;
    }

    public ItemStack copy() {
        if (isEmpty()) return EMPTY;
        ItemStack copy = new ItemStack(item, count);
        copy.components.putAll(components);
        return copy;
    }

    Map<DataComponentType<?>, Object> components() { return components; }

    public DataComponentPatch getComponentsPatch() { return new DataComponentPatch(Map.copyOf(components)); }

    public boolean has(DataComponentType<?> type) { return components.containsKey(type); }

    @SuppressWarnings("unchecked")
    public <T> T get(DataComponentType<T> type) { return (T) components.get(type); }

    public <T> void set(DataComponentType<T> type, T value) { components.put(type, value); }

    /**
     * Always COMMON in this stub; in Minecraft the rarity comes from the stack's data and rises
     * for enchanted items.
     */
    public Rarity getRarity() { return Rarity.COMMON; }

    public Component getHoverName() {
        Component custom = get(DataComponents.CUSTOM_NAME);
        // Without a custom name this stub shows a literal name made from the id path, where
        // Minecraft shows the item's translatable name.
        return custom != null ? custom : Component.literal(getItem().name());
    }

    /** The name in square brackets, in the rarity's colour, showing the item on hover. */
    public Component getDisplayName() {
        MutableComponent name = Component.empty().append(getHoverName());
        if (has(DataComponents.CUSTOM_NAME)) name.withStyle(ChatFormatting.ITALIC);
        MutableComponent display = Component.literal("[").append(name).append("]");
        if (!isEmpty()) {
            display.withStyle(getRarity().color()).withStyle(s -> s.withHoverEvent(
                    new HoverEvent.ShowItem(new ItemStackTemplate(typeHolder(), count, getComponentsPatch()))));
        }
        return display;
    }

    @Override
    public String toString() { return getCount() + " " + getItem(); }
}
