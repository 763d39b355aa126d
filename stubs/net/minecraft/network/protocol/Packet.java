// Stand-in for Minecraft's network packet; the stand-in server prints each one a player receives.
package net.minecraft.network.protocol;

public interface Packet<T> {
}
