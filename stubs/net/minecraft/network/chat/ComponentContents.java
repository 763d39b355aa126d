// Stand-in for Minecraft's ComponentContents: what a component holds of its own.
package net.minecraft.network.chat;

public interface ComponentContents {
    /** The readable text of these contents alone. */
    String text();
}
