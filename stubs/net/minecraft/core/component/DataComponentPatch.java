// Stand-in for Minecraft's DataComponentPatch: the data an item stack sets beyond its item's defaults.
package net.minecraft.core.component;

import java.util.Map;

public record DataComponentPatch(Map<DataComponentType<?>, Object> values) {
}
