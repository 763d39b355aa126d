// Stand-in for Text Placeholder API's ParserContext: the context a parse runs in.
package eu.pb4.placeholders.api;

public record ParserContext(PlaceholderContext placeholders) {
}
