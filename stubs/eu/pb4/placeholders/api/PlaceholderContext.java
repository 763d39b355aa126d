// Stand-in for Text Placeholder API's PlaceholderContext.
package eu.pb4.placeholders.api;

public interface PlaceholderContext {
    ParserContext asParserContext();
}
