// Stand-in for Brigadier (com.mojang:brigadier), which no registry here serves: fluent builder for a node and its children.
package com.mojang.brigadier.builder;

import com.mojang.brigadier.Command;
import com.mojang.brigadier.tree.CommandNode;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;
import java.util.function.Supplier;

public abstract class ArgumentBuilder<S, T extends ArgumentBuilder<S, T>> {
    /** Children are built only when this builder is built, so later changes to a child builder still count. */
    private final List<Supplier<CommandNode<S>>> children = new ArrayList<>();
    private Command<S> command;
    private Predicate<S> requirement = source -> true;

    protected abstract T getThis();

    public abstract CommandNode<S> build();

    public T then(ArgumentBuilder<S, ?> child) {
        children.add(child::build);
        return getThis();
    }

    public T then(CommandNode<S> child) {
        children.add(() -> child);
        return getThis();
    }

    public T requires(Predicate<S> requirement) {
        this.requirement = requirement;
        return getThis();
    }

    public T executes(Command<S> command) {
        this.command = command;
        return getThis();
    }

    public Command<S> getCommand() {
        return command;
    }

    public Predicate<S> getRequirement() {
        return requirement;
    }

    /** Builds every child and adds it (with the merge rule) to the given node; for subclasses' build(). */
    protected <N extends CommandNode<S>> N addChildrenTo(N node) {
        for (Supplier<CommandNode<S>> child : children) {
            node.addChild(child.get());
        }
        return node;
    }
}
