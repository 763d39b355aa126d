// Stand-in for Minecraft's dedicated server: lifecycle events, 20 ticks a second, a task queue, players and a world folder.
package net.minecraft.server;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Queue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentLinkedQueue;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.HolderLookup;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.permissions.LevelBasedPermissionSet;
import net.minecraft.server.players.PlayerList;
import net.minecraft.world.level.storage.LevelResource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MinecraftServer {
    private static final Logger LOGGER = LoggerFactory.getLogger("Server");
    private static final HolderLookup.Provider REGISTRIES = new HolderLookup.Provider() {};

    private final Path worldDir;
    private final Commands commands;
    private final PlayerList playerList = new PlayerList();
    private final ServerLevel overworld = new ServerLevel(this);
    private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();
    private final Thread serverThread = new Thread(this::runServer, "Server thread");
    private volatile boolean running = true;

    public MinecraftServer(Path worldDir, Commands commands) {
        this.worldDir = worldDir;
        this.commands = commands;
    }

    /** Makes the world folder, as loading a world does, and starts the server thread. */
    public void start() {
        try {
            Files.createDirectories(worldDir);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        serverThread.start();
    }

    /** Starts the server, then ticks until halted, then stops it. */
    private void runServer() {
        ServerLifecycleEvents.SERVER_STARTING.invoker().onServerStarting(this);
        ServerLifecycleEvents.SERVER_STARTED.invoker().onServerStarted(this);
        LOGGER.info("Done! The stand-in server is running.");
        long nextTick = System.nanoTime();
        while (running) {
            Runnable task;
            while ((task = tasks.poll()) != null) runTask(task);
            // Only END_SERVER_TICK fires in this stub; Fabric's START_SERVER_TICK is never
            // invoked, and no world or player is ticked.
            runTask(() -> ServerTickEvents.END_SERVER_TICK.invoker().onEndTick(this));
            nextTick += 50_000_000L;
            long wait = nextTick - System.nanoTime();
            if (wait > 0) {
                try { Thread.sleep(wait / 1_000_000L, (int) (wait % 1_000_000L)); }
                catch (InterruptedException e) { running = false; }
            }
        }
        Runnable task;
        while ((task = tasks.poll()) != null) runTask(task);
        // Only SERVER_STOPPING fires here; Fabric's SERVER_STOPPED is never invoked, and players
        // are neither saved nor disconnected.
        ServerLifecycleEvents.SERVER_STOPPING.invoker().onServerStopping(this);
        LOGGER.info("Stopped.");
    }

    private void runTask(Runnable task) {
        try { task.run(); } catch (RuntimeException e) { LOGGER.error("Error on the server thread", e); }
    }

    /** On the server thread the task runs at once; from another thread it waits for the next tick. */
    public void execute(Runnable task) {
        if (Thread.currentThread() == serverThread) runTask(task);
        else tasks.add(task);
    }

    public CompletableFuture<Void> submit(Runnable task) {
        CompletableFuture<Void> done = new CompletableFuture<>();
        execute(() -> {
            try { task.run(); done.complete(null); } catch (RuntimeException e) { done.completeExceptionally(e); throw e; }
        });
        return done;
    }

    public void halt() { running = false; }

    public void awaitStopped() throws InterruptedException { serverThread.join(); }

    public boolean isRunning() { return running; }

    public PlayerList getPlayerList() { return playerList; }

    public int getPlayerCount() { return playerList.getPlayers().size(); }

    public int getMaxPlayers() { return playerList.getMaxPlayers(); }

    public ServerLevel overworld() { return overworld; }

    public Commands getCommands() { return commands; }

    public HolderLookup.Provider registryAccess() { return REGISTRIES; }

    public Path getWorldPath(LevelResource resource) { return worldDir.resolve(resource.id()).normalize(); }

    public CommandSourceStack createCommandSourceStack() {
        return new CommandSourceStack(this, null, "Server", LevelBasedPermissionSet.OWNER);
    }
}
