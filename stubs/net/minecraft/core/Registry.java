// Stand-in for Minecraft's Registry: wraps its values as holders.
package net.minecraft.core;

public class Registry<T> {
    public Holder<T> wrapAsHolder(T value) { return Holder.direct(value); }
}
