// Stand-in for Minecraft's TextColor: an RGB value, named when it is one of the legacy colours.
package net.minecraft.network.chat;

import com.mojang.serialization.DataResult;

import net.minecraft.ChatFormatting;

import org.jetbrains.annotations.Nullable;

public record TextColor(int value, @Nullable ChatFormatting legacy) {
    public static TextColor fromLegacyFormat(ChatFormatting f) {
        Integer rgb = f.getColor();
        return rgb == null ? null : new TextColor(rgb, f);
    }

    public static TextColor fromRgb(int rgb) { return new TextColor(rgb & 0xFFFFFF, null); }

    /** Takes "#rrggbb" or a legacy colour name such as "red". */
    public static DataResult<TextColor> parseColor(String text) {
        if (text.startsWith("#")) {
            try {
                if (text.length() != 7) throw new NumberFormatException();
                return DataResult.success(fromRgb(Integer.parseInt(text.substring(1), 16)));
            } catch (NumberFormatException e) {
                return DataResult.error(() -> "Invalid color value: " + text);
            }
        }
        for (ChatFormatting f : ChatFormatting.values()) {
            if (f.isColor() && f.name().equalsIgnoreCase(text)) return DataResult.success(fromLegacyFormat(f));
        }
        return DataResult.error(() -> "Invalid color name: " + text);
    }

    public int getValue() { return value; }
}
