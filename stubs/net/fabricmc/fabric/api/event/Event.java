// Stand-in for Fabric API's Event: listeners in registration order, called through one invoker.
package net.fabricmc.fabric.api.event;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Function;

import net.minecraft.resources.Identifier;

public final class Event<T> {
    private static final List<Event<?>> ALL = new CopyOnWriteArrayList<>();

    private final List<T> listeners = new CopyOnWriteArrayList<>();
    private final T invoker;

    /** The factory turns the live listener list into the invoker that calls them. */
    public Event(Function<List<T>, T> invokerFactory) {
        this.invoker = invokerFactory.apply(listeners);
        ALL.add(this);
    }

    public T invoker() { return invoker; }

    public void register(T listener) { listeners.add(listener); }

    /** Phases keep registration order here: the mod registers in one phase only. */
    public void register(Identifier phase, T listener) { listeners.add(listener); }

    /** Drops every listener of every event, as a fresh host process starts with none. */
    public static void resetAll() {
        for (Event<?> e : ALL) e.listeners.clear();
    }
}
