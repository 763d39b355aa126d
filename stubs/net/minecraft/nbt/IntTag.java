// Stand-in for Minecraft's int NBT tag.
package net.minecraft.nbt;

public record IntTag(int value) implements Tag {
    @Override
    public String toString() { return String.valueOf(value); }
}
