// Stand-in for Brigadier (com.mojang:brigadier), which no registry here serves: the source, input, node path and arguments of a parse.
package com.mojang.brigadier.context;

import com.mojang.brigadier.Command;
import com.mojang.brigadier.tree.CommandNode;

import java.lang.invoke.MethodType;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Immutable: each parsed node gives a new context via {@link #withNode}. */
public class CommandContext<S> {
    /** A node on the parsed path and the input range [start, end) it covered. */
    public record ParsedNode<S>(CommandNode<S> node, int start, int end) {
    }

    private final S source;
    private final String input;
    private final List<ParsedNode<S>> nodes;
    private final Map<String, Object> arguments;
    private final Command<S> command;

    public CommandContext(S source, String input) {
        this(source, input, List.of(), Map.of(), null);
    }

    private CommandContext(S source, String input, List<ParsedNode<S>> nodes,
                           Map<String, Object> arguments, Command<S> command) {
        this.source = source;
        this.input = input;
        this.nodes = nodes;
        this.arguments = arguments;
        this.command = command;
    }

    /** A copy with one more node on the path; a non-null argName also records its parsed value. */
    public CommandContext<S> withNode(CommandNode<S> node, int start, int end, String argName, Object value) {
        List<ParsedNode<S>> newNodes = new ArrayList<>(nodes);
        newNodes.add(new ParsedNode<>(node, start, end));
        Map<String, Object> newArgs = arguments;
        if (argName != null) {
            newArgs = new LinkedHashMap<>(arguments);
            newArgs.put(argName, value);
            newArgs = Collections.unmodifiableMap(newArgs);
        }
        return new CommandContext<>(source, input, Collections.unmodifiableList(newNodes), newArgs, node.getCommand());
    }

    public S getSource() {
        return source;
    }

    public String getInput() {
        return input;
    }

    public List<ParsedNode<S>> getNodes() {
        return nodes;
    }

    /** The command of the last node parsed, or null. */
    public Command<S> getCommand() {
        return command;
    }

    public <V> V getArgument(String name, Class<V> clazz) {
        if (!arguments.containsKey(name)) {
            throw new IllegalArgumentException("No such argument '" + name + "' exists on this command");
        }
        Object value = arguments.get(name);
        Class<?> boxed = MethodType.methodType(clazz).wrap().returnType();
        if (!boxed.isInstance(value)) {
            throw new IllegalArgumentException("Argument '" + name + "' is defined as "
                    + (value == null ? "null" : value.getClass().getSimpleName()) + ", not " + clazz);
        }
        @SuppressWarnings("unchecked")
        V result = (V) value;
        return result;
    }
}
