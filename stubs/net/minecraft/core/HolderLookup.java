// Stand-in for Minecraft's HolderLookup: the registries that serialization reads (none are needed here).
package net.minecraft.core;

import com.mojang.serialization.DynamicOps;

public interface HolderLookup {
    interface Provider {
        /** The given format with registry access; this stand-in's codecs need no registries, so it is the format itself. */
        default <T> DynamicOps<T> createSerializationContext(DynamicOps<T> ops) { return ops; }
    }
}
