/*
 * Sends the configured broadcast messages at an interval measured in server ticks. After start
 * supplies the server, onTick counts ticks and recomputes the interval from the online player
 * count. When the count reaches the interval, executeBroadcast picks a message, at random or in
 * rotation through a shared index, and runs a BroadcastTask on the server thread. A single-thread
 * daemon scheduler is handed to each task; it is rebuilt by start if it was shut down, and shut
 * down by stop or when the server stops. reload resets the counter and the rotation.
 */
package me.andy.chatmod.message;

import java.util.Comparator;
import java.util.List;
import java.util.Optional;
import java.util.Random;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import me.andy.chatmod.Broadcaster;
import me.andy.chatmod.config.BroadcasterConfig;
import me.andy.chatmod.config.ConfigManager;
import me.andy.chatmod.data.PlayerDataManager;
import me.andy.chatmod.scheduler.BroadcastTask;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.minecraft.server.MinecraftServer;

public class BroadcastManager {

    private final ConfigManager configManager;
    private final PlayerDataManager playerDataManager;
    private final Random random = new Random();

    private MinecraftServer server;
    private final AtomicInteger currentMessageIndex = new AtomicInteger(0);
    /**
     * Ticks since the last broadcast; it is compared against broadcastIntervalTicks and reset
     * after each broadcast, start and reload.
     */
    private long tickCounter = 0;
    private long broadcastIntervalTicks = 0;
    private ScheduledExecutorService taskScheduler;

    public BroadcastManager(ConfigManager configManager, PlayerDataManager playerDataManager) {
        this.configManager = configManager;
        this.playerDataManager = playerDataManager;

        this.taskScheduler = buildScheduler("Broadcaster-Task-Scheduler");

        // One tick listener for the manager's whole life: onTick checks the server and the
        // settings itself, so a later start or a reload needs no other.
        ServerTickEvents.END_SERVER_TICK.register(this::onTick);

        // shutdownNow interrupts running tasks, then waits up to five seconds. If the wait itself
        // is interrupted, the thread's interrupt flag is restored so callers still see it.
        ServerLifecycleEvents.SERVER_STOPPING.register(stoppingServer -> {
            if (this.taskScheduler != null && !this.taskScheduler.isShutdown()) {
                Broadcaster.LOGGER.info("[ChatMod] Shutting down BroadcastManager's task scheduler.");
                this.taskScheduler.shutdownNow();
                try {
                    if (!this.taskScheduler.awaitTermination(5, TimeUnit.SECONDS)) {
                        Broadcaster.LOGGER.warn("[ChatMod] BroadcastManager scheduler did not terminate in time.");
                    }
                } catch (InterruptedException ie) {
                    this.taskScheduler.shutdownNow();
                    Thread.currentThread().interrupt();
                }
            }
        });
    }

    private ScheduledExecutorService buildScheduler(String name) {
        return Executors.newSingleThreadScheduledExecutor(r -> {
            Thread t = Executors.defaultThreadFactory().newThread(r);
            t.setName(name);
            // A daemon thread cannot keep the JVM alive if the scheduler is never shut down.
            t.setDaemon(true);
            return t;
        });
    }

    public void start(MinecraftServer server) {
        this.server = server;
        BroadcasterConfig config = configManager.getConfig();

        // stop() and the stopping hook shut the scheduler down, and a shut-down executor rejects
        // new tasks, so a fresh one is needed before broadcasting resumes.
        if (this.taskScheduler == null || this.taskScheduler.isShutdown()) {
            this.taskScheduler = buildScheduler("Broadcaster-Task-Scheduler-Restart");
        }

        // The server is stored before this early return, so onTick begins counting as soon as the
        // config later enables broadcasting, without another start.
        if (!config.isBroadcastEnabled() || config.getBroadcastMessages().isEmpty()) {
            Broadcaster.LOGGER.info("[ChatMod] Broadcasting is disabled or no messages are configured.");
            return;
        }

        updateIntervalFromConfig(config);
        this.tickCounter = 0;
        currentMessageIndex.set(0);

        Broadcaster.LOGGER.info("[ChatMod] BroadcastManager started. Interval: {} ticks ({} seconds).", broadcastIntervalTicks, config.getBroadcastIntervalSeconds());
    }

    /**
     * Selects the most appropriate broadcast interval based on the current online player count.
     */
    private void updateIntervalFromConfig(BroadcasterConfig config) {
        // With no server yet, the count is 0, so only thresholds with minPlayers of 0 or less can
        // apply.
        int playerCount = (server != null) ? server.getPlayerCount() : 0;
        int intervalSeconds = config.getBroadcastIntervalSeconds();

        List<BroadcasterConfig.PlayerCountInterval> thresholds = config.getPlayerCountIntervals();
        // Example: with thresholds {0 → 600 s, 10 → 300 s} and 12 players online, both pass the
        // filter and the larger minPlayers (10) wins, giving 300 s. With 5 players the result is
        // 600 s. If every minPlayers is above the count, the base interval stays.
        if (thresholds != null && !thresholds.isEmpty()) {
            // Find the threshold with the closest (highest) minPlayers that is still <= current playerCount.
            // This implements the "floor" behavior for dynamic intervals.
            Optional<BroadcasterConfig.PlayerCountInterval> bestThreshold = thresholds.stream()
                    .filter(threshold -> playerCount >= threshold.minPlayers)
                    .max(Comparator.comparingInt(threshold -> threshold.minPlayers));

            if (bestThreshold.isPresent()) {
                intervalSeconds = bestThreshold.get().intervalSeconds;
                Broadcaster.LOGGER.debug("[ChatMod] Player-count interval: {} players \u2192 {} seconds.", playerCount, intervalSeconds);
            }
        }

        // 20 ticks per second, so 300 s becomes 6000 ticks; the long literal makes the
        // multiplication use long arithmetic.
        broadcastIntervalTicks = intervalSeconds * 20L;

        if (broadcastIntervalTicks <= 0) {
            Broadcaster.LOGGER.warn("[ChatMod] Broadcast interval is non-positive, defaulting to 5 minutes.");
            // 6000 ticks is 300 seconds at 20 ticks per second.
            broadcastIntervalTicks = 6000;
        }
    }

    private void onTick(MinecraftServer currentServer) {
        // The listener is registered in the constructor, so it stays inert until start sets the
        // server.
        if (this.server == null || !this.server.isRunning()) return;
        BroadcasterConfig config = configManager.getConfig();
        if (!config.isBroadcastEnabled() || config.getBroadcastMessages().isEmpty()) return;

        // The interval is recomputed every tick, so players joining or leaving take effect at
        // once. The counter is not reset here, so if the interval drops below the current count, a
        // broadcast fires on this tick.
        updateIntervalFromConfig(config);
        this.tickCounter++;

        if (this.tickCounter >= broadcastIntervalTicks) {
            this.tickCounter = 0;
            executeBroadcast();
        }
    }

    public void executeBroadcast() {
        BroadcasterConfig config = configManager.getConfig();
        List<BroadcasterConfig.BroadcastMessageDefinition> messages = config.getBroadcastMessages();
        if (messages.isEmpty() || !config.isBroadcastEnabled() || server == null || !server.isRunning()) return;

        int index;
        if (config.isBroadcastRandomize()) {
            index = random.nextInt(messages.size());
        } else {
            // Example with 3 messages: indices 0, 1, 2 are used; the next call reads 3, uses 0 and
            // sets the counter to 1. This also wraps safely if the list shrank.
            index = currentMessageIndex.getAndIncrement();
            if (index >= messages.size()) {
                index = 0;
                currentMessageIndex.set(1);
            }

            // Guard against a negative counter value
            if (index < 0) {
                index = 0;
            }
        }

        BroadcasterConfig.BroadcastMessageDefinition messageDef = messages.get(index);

        BroadcastTask task = new BroadcastTask(server, messageDef, this.playerDataManager, this.taskScheduler, null);

        // server.execute runs the task on the server thread even when executeBroadcast is called
        // from another thread.
        server.execute(task);
        Broadcaster.LOGGER.debug("[ChatMod] Executing broadcast message index: {}", index);
    }

    public void stop() {
        Broadcaster.LOGGER.info("[ChatMod] BroadcastManager stopping/stopped.");
        if (this.taskScheduler != null && !this.taskScheduler.isShutdown()) {
            Broadcaster.LOGGER.info("[ChatMod] Shutting down BroadcastManager's task scheduler on stop().");
            // Unlike the stopping hook, this uses shutdown rather than shutdownNow, so running
            // tasks are not interrupted.
            this.taskScheduler.shutdown();
        }
    }

    public void reload() {
        Broadcaster.LOGGER.info("[ChatMod] Reloading BroadcastManager...");
        BroadcasterConfig config = configManager.getConfig();

        // The interval is applied immediately and the rotation restarts at the first message; the
        // scheduler is left as it is.
        updateIntervalFromConfig(config);
        tickCounter = 0;
        currentMessageIndex.set(0);

        if (!config.isBroadcastEnabled() || config.getBroadcastMessages().isEmpty()) {
            Broadcaster.LOGGER.info("[ChatMod] BroadcastManager reloaded. Broadcasting is disabled or no messages configured.");
        } else {
            if (server != null && server.isRunning()) {
                Broadcaster.LOGGER.info("[ChatMod] BroadcastManager reloaded and active.");
            } else {
                Broadcaster.LOGGER.info("[ChatMod] BroadcastManager reloaded, but server not running.");
            }
        }
    }
}
