// Stand-in for Minecraft's Item: any "namespace:path" id is an item, named from its path ("golden_apple" -> "Golden Apple").
package net.minecraft.world.item;

import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import net.minecraft.resources.Identifier;

public final class Item {
    private static final Map<Identifier, Item> ITEMS = new ConcurrentHashMap<>();
    public static final Item AIR = byId(Identifier.withDefaultNamespace("air"));

    private final Identifier id;

    private Item(Identifier id) { this.id = id; }

    public static Item byId(Identifier id) { return ITEMS.computeIfAbsent(id, Item::new); }

    public Identifier id() { return id; }

    public String name() {
        return Arrays.stream(id.getPath().split("_"))
                .map(w -> w.isEmpty() ? w : Character.toUpperCase(w.charAt(0)) + w.substring(1))
                .collect(Collectors.joining(" "));
    }

    /**
     * Fixed at 64 here; Minecraft items differ, for example 16 for ender pearls, 1 for swords.
     */
    public int getDefaultMaxStackSize() { return 64; }

    @Override
    public String toString() { return id.toString(); }
}
