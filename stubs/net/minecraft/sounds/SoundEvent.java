// Stand-in for Minecraft's SoundEvent: a sound by its identifier.
package net.minecraft.sounds;

import net.minecraft.resources.Identifier;

public record SoundEvent(Identifier location) {
}
