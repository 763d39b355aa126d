// Stand-in for Minecraft's ServerPlayer: a connected player whose received messages and packets are printed.
package net.minecraft.server.level;

import java.util.OptionalInt;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.server.permissions.LevelBasedPermissionSet;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;

import standin.Printer;

public class ServerPlayer extends Player {
    public final ServerGamePacketListenerImpl connection;
    private final MinecraftServer server;
    private AbstractContainerMenu containerMenu;
    private int containerCounter;

    public ServerPlayer(MinecraftServer server, String name) {
        super(name);
        this.server = server;
        this.connection = new ServerGamePacketListenerImpl(this);
    }

    public ServerLevel level() { return server.overworld(); }

    public CommandSourceStack createCommandSourceStack() {
        LevelBasedPermissionSet level = server.getPlayerList().isOp(getUUID()) ? LevelBasedPermissionSet.OWNER : LevelBasedPermissionSet.ALL;
        return new CommandSourceStack(server, this, getName().getString(), level);
    }

    public void sendSystemMessage(Component message) { sendSystemMessage(message, false); }

    /** An overlay message shows on the action bar. */
    public void sendSystemMessage(Component message, boolean overlay) {
        if (overlay) Printer.line(this, "(actionbar) " + Printer.render(message));
        else Printer.message(this, message);
    }

    public OptionalInt openMenu(MenuProvider provider) {
        // Ids here count up without bound, while Minecraft wraps them after 100; a null menu fails
        // at containerId instead of giving an empty result.
        containerMenu = provider.createMenu(++containerCounter, getInventory(), this);
        Printer.menu(this, provider.getDisplayName(), containerMenu);
        return OptionalInt.of(containerMenu.containerId);
    }

    public AbstractContainerMenu containerMenu() { return containerMenu; }
}
