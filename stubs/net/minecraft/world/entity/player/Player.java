// Stand-in for Minecraft's Player: a name, an offline-mode UUID, a main hand and an inventory.
package net.minecraft.world.entity.player;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;

public abstract class Player {
    private final String name;
    private final UUID uuid;
    private final Inventory inventory = new Inventory(this);
    private ItemStack mainHand = ItemStack.EMPTY;

    protected Player(String name) {
        this.name = name;
        this.uuid = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
    }

    public Component getName() { return Component.literal(name); }

    public Component getDisplayName() { return Component.literal(name); }

    public UUID getUUID() { return uuid; }

    public Inventory getInventory() { return inventory; }

    public ItemStack getMainHandItem() { return mainHand; }

    public void setItemInHand(ItemStack stack) { mainHand = stack; }

    /**
     * These three coordinates are fixed here; Minecraft's return the player's current position.
     */
    public double getX() { return 0.5; }

    public double getY() { return 64.0; }

    public double getZ() { return 0.5; }
}
