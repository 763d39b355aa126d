// Stand-in for Brigadier (com.mojang:brigadier), which no registry here serves: registers command trees, parses, executes and completes input.
package com.mojang.brigadier;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;
import com.mojang.brigadier.suggestion.Suggestion;
import com.mojang.brigadier.suggestion.Suggestions;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;
import com.mojang.brigadier.tree.ArgumentCommandNode;
import com.mojang.brigadier.tree.CommandNode;
import com.mojang.brigadier.tree.LiteralCommandNode;
import com.mojang.brigadier.tree.RootCommandNode;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

public class CommandDispatcher<S> {
    private static final SimpleCommandExceptionType UNKNOWN_COMMAND =
            new SimpleCommandExceptionType(new LiteralMessage("Unknown command"));
    private static final SimpleCommandExceptionType UNKNOWN_ARGUMENT =
            new SimpleCommandExceptionType(new LiteralMessage("Incorrect argument for command"));
    private static final SimpleCommandExceptionType EXPECTED_SEPARATOR = new SimpleCommandExceptionType(
            new LiteralMessage("Expected whitespace to end one argument, but found trailing data"));

    private final RootCommandNode<S> root = new RootCommandNode<>();

    /** Builds the command and adds it to the root, merging with a same-named command; returns the built node. */
    public LiteralCommandNode<S> register(LiteralArgumentBuilder<S> command) {
        LiteralCommandNode<S> node = command.build();
        root.addChild(node);
        return node;
    }

    public RootCommandNode<S> getRoot() {
        return root;
    }

    public ParseResults<S> parse(String command, S source) {
        return parseChildren(root, new StringReader(command), new CommandContext<>(source, command));
    }

    /**
     * Tries the usable children of {@code node} at the reader's cursor. A branch that consumes all input
     * wins at once; otherwise a branch without errors is preferred, then the first. If no child parses,
     * the result stays at this node, with the errors met.
     */
    private ParseResults<S> parseChildren(CommandNode<S> node, StringReader original, CommandContext<S> context) {
        int start = original.getCursor();
        Map<CommandNode<S>, CommandSyntaxException> errors = new LinkedHashMap<>();
        ParseResults<S> best = null;
        for (CommandNode<S> child : candidates(node, original)) {
            if (!child.canUse(context.getSource())) {
                continue;
            }
            StringReader reader = new StringReader(original.getString());
            reader.setCursor(start);
            CommandContext<S> childContext;
            try {
                childContext = child.parse(reader, context);
                if (reader.canRead() && reader.peek() != ' ') {
                    throw EXPECTED_SEPARATOR.createWithContext(reader);
                }
            } catch (CommandSyntaxException e) {
                errors.put(child, e);
                continue;
            }
            ParseResults<S> result;
            // Brigadier follows a parsed node's redirect and parses the next word against the
            // redirect target's children. This stub ignores redirects and always descends into the
            // node's own children.
            if (reader.canRead(2)) {
                reader.skip();
                result = parseChildren(child, reader, childContext);
            } else {
                result = new ParseResults<>(childContext, reader, Map.of());
            }
            if (!result.getReader().canRead()) {
                return result;
            }
            if (best == null || (!best.getExceptions().isEmpty() && result.getExceptions().isEmpty())) {
                best = result;
            }
        }
        if (best != null) {
            return best;
        }
        StringReader reader = new StringReader(original.getString());
        reader.setCursor(start);
        return new ParseResults<>(context, reader, errors);
    }

    /** A literal child named like the next word wins alone; otherwise the argument children, in order. */
    private List<CommandNode<S>> candidates(CommandNode<S> node, StringReader reader) {
        String rest = reader.getRemaining();
        int space = rest.indexOf(' ');
        CommandNode<S> literal = node.getChild(space < 0 ? rest : rest.substring(0, space));
        if (literal instanceof LiteralCommandNode) {
            return List.of(literal);
        }
        List<CommandNode<S>> arguments = new ArrayList<>();
        for (CommandNode<S> child : node.getChildren()) {
            if (child instanceof ArgumentCommandNode) {
                arguments.add(child);
            }
        }
        return arguments;
    }

    public int execute(String input, S source) throws CommandSyntaxException {
        return execute(parse(input, source));
    }

    public int execute(ParseResults<S> parse) throws CommandSyntaxException {
        StringReader reader = parse.getReader();
        if (reader.canRead()) {
            if (parse.getExceptions().size() == 1) {
                throw parse.getExceptions().values().iterator().next();
            }
            if (parse.getContext().getNodes().isEmpty()) {
                throw UNKNOWN_COMMAND.createWithContext(reader);
            }
            throw UNKNOWN_ARGUMENT.createWithContext(reader);
        }
        Command<S> command = parse.getContext().getCommand();
        if (command == null) {
            throw UNKNOWN_COMMAND.createWithContext(reader);
        }
        return command.run(parse.getContext());
    }

    public CompletableFuture<Suggestions> getCompletionSuggestions(ParseResults<S> parse) {
        return getCompletionSuggestions(parse, parse.getReader().getString().length());
    }

    /**
     * Completes the word that ends at {@code cursor}: finds the parsed node that word belongs under, and
     * asks each usable child of it for candidates; merges them sorted and without duplicates.
     */
    public CompletableFuture<Suggestions> getCompletionSuggestions(ParseResults<S> parse, int cursor) {
        CommandContext<S> context = parse.getContext();
        String truncated = parse.getReader().getString().substring(0, cursor);
        CommandNode<S> parent = root;
        int start = 0;
        for (CommandContext.ParsedNode<S> parsed : context.getNodes()) {
            if (cursor <= parsed.end()) {
                start = Math.min(parsed.start(), cursor);
                break;
            }
            parent = parsed.node();
            start = Math.min(parsed.end() + 1, cursor);
        }
        List<CompletableFuture<Suggestions>> futures = new ArrayList<>();
        for (CommandNode<S> child : parent.getChildren()) {
            // Brigadier asks every child for suggestions without checking its requirement. This
            // stub skips children the source cannot use.
            if (!child.canUse(context.getSource())) {
                continue;
            }
            try {
                futures.add(child.listSuggestions(context, new SuggestionsBuilder(truncated, start)));
            } catch (CommandSyntaxException ignored) {
                // A provider that fails just offers nothing.
            }
        }
        return CompletableFuture.allOf(futures.toArray(new CompletableFuture<?>[0])).thenApply(done -> {
            Map<String, Suggestion> byText = new LinkedHashMap<>();
            for (CompletableFuture<Suggestions> future : futures) {
                for (Suggestion suggestion : future.join().getList()) {
                    // Duplicates are dropped by text alone, keeping the first. Brigadier's merge
                    // compares whole suggestions and widens each to one shared range before
                    // sorting.
                    byText.putIfAbsent(suggestion.getText(), suggestion);
                }
            }
            List<Suggestion> merged = new ArrayList<>(byText.values());
            merged.sort(Comparator.comparing(Suggestion::getText, String.CASE_INSENSITIVE_ORDER)
                    .thenComparing(Suggestion::getText));
            return new Suggestions(merged);
        });
    }
}
