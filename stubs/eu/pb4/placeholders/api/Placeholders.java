// Stand-in for Text Placeholder API: no mod here provides placeholders, so every %namespace:id% token stays as written.
package eu.pb4.placeholders.api;

import net.minecraft.network.chat.Component;

public final class Placeholders {
    public static final Parser COMMON_PLACEHOLDER_PARSER = (text, context) -> Component.literal(text);

    private Placeholders() {}

    @FunctionalInterface
    public interface Parser {
        Component parseComponent(String text, ParserContext context);
    }
}
