/*
 * Stores an item stack as an SNBT string, so a predefined item can be saved as text and rebuilt
 * later. fromItemStack encodes through ItemStack.CODEC with the registry lookup and keeps only a
 * non-empty compound tag, and toItemStack parses that text back through the same codec. Both
 * directions need a HolderLookup.Provider.
 */
package me.andy.chatmod.config;

import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.serialization.DataResult;

import me.andy.chatmod.Broadcaster;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtOps;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.nbt.Tag;
import net.minecraft.world.item.ItemStack;

public class PredefinedItemData {
    public String nbtString;

    public PredefinedItemData() {}

    public PredefinedItemData(String nbtString) {
        this.nbtString = nbtString;
    }

    public static PredefinedItemData fromItemStack(ItemStack stack, HolderLookup.Provider registryLookup) {
        if (stack == null || stack.isEmpty()) {
            return null;
        }
        DataResult<Tag> result = ItemStack.CODEC.encodeStart(registryLookup.createSerializationContext(NbtOps.INSTANCE), stack);
        // An encode error is thrown here as IllegalStateException and is not caught in this
        // method, unlike the decode path in toItemStack.
        Tag nbtElement = result.getOrThrow(error -> new IllegalStateException("Failed to encode item stack: " + error + " " + stack));

        // Only a non-empty compound tag is stored
        if (!(nbtElement instanceof CompoundTag nbt)) {
            Broadcaster.LOGGER.warn("[ChatMod] ItemStack.CODEC.encodeStart did not return an NbtCompound for item: {}. Item will not be stored.", stack);
            return null;
        }
        if (nbt.isEmpty()){
             Broadcaster.LOGGER.warn("[ChatMod] ItemStack.CODEC.encodeStart resulted in empty NBT for item: {}. Item will not be stored.", stack);
            return null;
        }

        // The compound tag's toString gives its SNBT text, the same form that snbtToStructure
        // reads back in toItemStack.
        return new PredefinedItemData(nbt.toString());
    }

    public ItemStack toItemStack(HolderLookup.Provider registryLookup) {
        // A null or whitespace-only string gives ItemStack.EMPTY without any parse attempt.
        if (nbtString == null || nbtString.trim().isEmpty()) {
            return ItemStack.EMPTY;
        }
        try {
            CompoundTag nbt = NbtUtils.snbtToStructure(nbtString); // SNBT to CompoundTag
            DataResult<ItemStack> result = ItemStack.CODEC.parse(registryLookup.createSerializationContext(NbtOps.INSTANCE), nbt);
            return result.getOrThrow(error -> new IllegalStateException("Failed to decode item stack: " + error + " " + nbt));
        } catch (CommandSyntaxException | IllegalStateException e) {
            Broadcaster.LOGGER.error("[ChatMod] Failed to parse SNBT or decode item for predefined item: {}. Error: {}", nbtString, e.getMessage());
            return ItemStack.EMPTY;
        }
    }

    public String getNbtString() {
        return nbtString;
    }

    public void setNbtString(String nbtString) {
        this.nbtString = nbtString;
    }
}
