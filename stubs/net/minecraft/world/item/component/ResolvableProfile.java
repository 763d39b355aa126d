// Stand-in for Minecraft's ResolvableProfile: a player profile known by name only (no profile lookups here).
package net.minecraft.world.item.component;

public record ResolvableProfile(String name) {
    public static ResolvableProfile createUnresolved(String name) { return new ResolvableProfile(name); }
}
