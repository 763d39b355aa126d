// Stand-in for Minecraft's object contents: a sprite shown inline in text; read as a short mark.
package net.minecraft.network.chat.contents;

import net.minecraft.network.chat.ComponentContents;
import net.minecraft.network.chat.contents.objects.ObjectInfo;

public record ObjectContents(ObjectInfo contents) implements ComponentContents {
    @Override
    public String text() { return contents.description(); }
}
