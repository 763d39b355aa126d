// Stand-in for Minecraft's NbtUtils: parses SNBT (compounds, quoted or bare strings, ints) into a compound tag.
package net.minecraft.nbt;

import com.mojang.brigadier.LiteralMessage;
import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;

/**
 * Reads only compounds, strings and ints, with none of the structure-template unpacking
 * Minecraft's version does. A word such as 1.5 or true becomes a string here, where Minecraft
 * reads a double or a byte.
 */
public final class NbtUtils {
    private static final SimpleCommandExceptionType MALFORMED = new SimpleCommandExceptionType(new LiteralMessage("Malformed SNBT"));

    private NbtUtils() {}

    public static CompoundTag snbtToStructure(String snbt) throws CommandSyntaxException {
        StringReader reader = new StringReader(snbt.trim());
        CompoundTag tag = readCompound(reader);
        if (reader.canRead()) throw MALFORMED.createWithContext(reader);
        return tag;
    }

    private static CompoundTag readCompound(StringReader reader) throws CommandSyntaxException {
        CompoundTag tag = new CompoundTag();
        expect(reader, '{');
        reader.skipWhitespace();
        while (reader.canRead() && reader.peek() != '}') {
            String key = reader.readString();
            reader.skipWhitespace();
            expect(reader, ':');
            reader.skipWhitespace();
            tag.put(key, readValue(reader));
            reader.skipWhitespace();
            if (reader.canRead() && reader.peek() == ',') {
                reader.skip();
                reader.skipWhitespace();
            } else if (!reader.canRead() || reader.peek() != '}') {
                throw MALFORMED.createWithContext(reader);
            }
        }
        expect(reader, '}');
        return tag;
    }

    private static Tag readValue(StringReader reader) throws CommandSyntaxException {
        if (!reader.canRead()) throw MALFORMED.createWithContext(reader);
        char c = reader.peek();
        if (c == '{') return readCompound(reader);
        if (c == '"' || c == '\'') return new StringTag(reader.readQuotedString());
        String word = reader.readUnquotedString();
        if (word.isEmpty()) throw MALFORMED.createWithContext(reader);
        try {
            return new IntTag(Integer.parseInt(word));
        } catch (NumberFormatException e) {
            return new StringTag(word);
        }
    }

    private static void expect(StringReader reader, char c) throws CommandSyntaxException {
        if (!reader.canRead() || reader.peek() != c) throw MALFORMED.createWithContext(reader);
        reader.skip();
    }
}
