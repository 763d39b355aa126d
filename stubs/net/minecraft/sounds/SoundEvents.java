// Stand-in for Minecraft's SoundEvents: the two sounds the mod plays.
package net.minecraft.sounds;

import net.minecraft.core.Holder;
import net.minecraft.resources.Identifier;

public final class SoundEvents {
    public static final Holder<SoundEvent> NOTE_BLOCK_PLING = Holder.direct(new SoundEvent(Identifier.withDefaultNamespace("block.note_block.pling")));
    public static final SoundEvent EXPERIENCE_ORB_PICKUP = new SoundEvent(Identifier.withDefaultNamespace("entity.experience_orb.pickup"));

    private SoundEvents() {}
}
