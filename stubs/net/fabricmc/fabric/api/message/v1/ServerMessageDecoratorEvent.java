// Stand-in for Fabric API's chat decorator event: each decorator works on the previous one's result.
package net.fabricmc.fabric.api.message.v1;

import net.fabricmc.fabric.api.event.Event;
import net.minecraft.network.chat.ChatDecorator;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;

public final class ServerMessageDecoratorEvent {
    public static final Identifier CONTENT_PHASE = Identifier.fromNamespaceAndPath("fabric", "content");

    public static final Event<ChatDecorator> EVENT = new Event<>(ls -> (sender, message) -> {
        Component result = message;
        for (ChatDecorator d : ls) result = d.decorate(sender, result);
        return result;
    });

    private ServerMessageDecoratorEvent() {}
}
