// Stand-in for Minecraft's text component: contents, style and siblings; getString() flattens the tree.
package net.minecraft.network.chat;

import com.mojang.brigadier.Message;

import java.util.List;

import net.minecraft.network.chat.contents.ObjectContents;
import net.minecraft.network.chat.contents.PlainTextContents;
import net.minecraft.network.chat.contents.objects.ObjectInfo;

import org.jetbrains.annotations.Nullable;

public interface Component extends Message {
    Style getStyle();

    ComponentContents getContents();

    List<Component> getSiblings();

    @Override
    default String getString() {
        StringBuilder sb = new StringBuilder(getContents().text());
        for (Component sibling : getSiblings()) sb.append(sibling.getString());
        return sb.toString();
    }

    /** The text of a plain literal without siblings or style, else null. */
    @Nullable
    default String tryCollapseToString() {
        if (getContents() instanceof PlainTextContents plain && getSiblings().isEmpty() && getStyle().isEmpty()) {
            return plain.text();
        }
        return null;
    }

    /** A shallow copy: the same contents, style and sibling components. */
    default MutableComponent copy() {
        MutableComponent copy = new MutableComponent(getContents()).setStyle(getStyle());
        getSiblings().forEach(copy::append);
        return copy;
    }

    /** The contents alone, without style or siblings. */
    default MutableComponent plainCopy() {
        return new MutableComponent(getContents());
    }

    static MutableComponent literal(String text) {
        return new MutableComponent(PlainTextContents.create(text));
    }

    static MutableComponent empty() {
        return new MutableComponent(PlainTextContents.EMPTY);
    }

    static MutableComponent object(ObjectInfo info) {
        return new MutableComponent(new ObjectContents(info));
    }
}
