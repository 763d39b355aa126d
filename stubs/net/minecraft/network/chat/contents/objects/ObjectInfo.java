// Stand-in for Minecraft's ObjectInfo: what an object component shows.
package net.minecraft.network.chat.contents.objects;

public interface ObjectInfo {
    /** A short readable mark standing for the sprite in plain text. */
    String description();
}
