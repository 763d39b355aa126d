// Stand-in for Minecraft's ChatType: only the bound parameters the chat event hands over.
package net.minecraft.network.chat;

public final class ChatType {
    private ChatType() {}

    /** The chat type bound to the sender's name, as "<name> message". */
    public record Bound(Component name) {
        public Component decorate(Component content) {
            return Component.literal("<").append(name.copy()).append("> ").append(content);
        }
    }
}
