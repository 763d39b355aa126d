// Stand-in for Minecraft's NBT tag; toString() writes SNBT.
package net.minecraft.nbt;

public interface Tag {
}
