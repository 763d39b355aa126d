// Stand-in for Minecraft's string NBT tag.
package net.minecraft.nbt;

public record StringTag(String value) implements Tag {
    @Override
    public String toString() {
        return "\"" + value.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }
}
