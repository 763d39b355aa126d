// Stand-in for Minecraft's CommandBuildContext: the registries commands are built with (none needed here).
package net.minecraft.commands;

import net.minecraft.core.HolderLookup;

public interface CommandBuildContext extends HolderLookup.Provider {
}
