// Stand-in for Minecraft's signed chat message: the text as typed and the decorated component (no signatures).
package net.minecraft.network.chat;

import org.jetbrains.annotations.Nullable;

public record PlayerChatMessage(String signedContent, @Nullable Component unsignedContent) {
    public Component decoratedContent() {
        return unsignedContent != null ? unsignedContent : Component.literal(signedContent);
    }
}
