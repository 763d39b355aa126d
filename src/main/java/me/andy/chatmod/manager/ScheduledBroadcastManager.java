/*
 * Keeps timed chat broadcasts on disk in a YAML store and fires them on a single daemon scheduler
 * thread. A command calls scheduleBroadcast, which may send one broadcast at once and records a
 * ScheduledBroadcastTaskData for the rest. addAndScheduleTask arms a future per task id, and
 * executeScheduledTaskRunnable re-arms it until the remaining count reaches zero. Each run hands
 * its store and map work to the server thread through server.execute, and the store is saved after
 * every change. Tasks are loaded in the constructor but only armed once setServer supplies a
 * server, and shutdown stops the thread and saves what is left.
 */
package me.andy.chatmod.manager;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import me.andy.chatmod.Broadcaster;
import me.andy.chatmod.config.BroadcasterConfig;
import me.andy.chatmod.config.PredefinedBroadcast;
import me.andy.chatmod.config.YamlConfigHelper;
import me.andy.chatmod.message.MessageFormatter;
import me.andy.chatmod.message.PlaceholderResolver;
import me.andy.chatmod.scheduler.BroadcastTask;
import me.andy.chatmod.scheduler.ScheduledBroadcastTaskData;
import me.andy.chatmod.scheduler.ScheduledBroadcastsStore;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

import org.jetbrains.annotations.Nullable;

import static me.andy.chatmod.Broadcaster.LOGGER;

public class ScheduledBroadcastManager {

    private static final Gson GSON = new GsonBuilder()
            .setPrettyPrinting()
            .serializeNulls().disableHtmlEscaping().create();
    /**
     * Used both as the YAML file name in the config folder and as the default resource name handed
     * to YamlConfigHelper.load.
     */
    private static final String DEFAULT_RESOURCE = "scheduled_broadcasts.yml";
    private final File yamlFile;
    private final File legacyJsonFile;
    /**
     * Holds every task still pending, including repeats already under way; it is what buildMap
     * writes to disk.
     */
    private ScheduledBroadcastsStore scheduledTasksStore;
    /**
     * At most one pending future per task id; a new schedule for the same id replaces the old
     * entry, and the repeat runner overwrites it with the next future.
     */
    private final Map<String, ScheduledFuture<?>> activeScheduledFutures = new HashMap<>();
    private final ScheduledExecutorService scheduler;

    private MinecraftServer server;

    /**
     * One run of digits and exactly one unit letter; matches() demands the whole string, so
     * "1h30m" or "10 m" are rejected. Here "m" means minutes.
     */
    private static final Pattern DURATION_PATTERN = Pattern.compile("(\\d+)([smhd])");

    public ScheduledBroadcastManager() {
        // All files live under a "chatmod" subfolder of the Fabric config directory.
        Path configDir = FabricLoader.getInstance().getConfigDir().resolve("chatmod");
        try {
            Files.createDirectories(configDir);
        } catch (IOException e) {
            LOGGER.error("[ChatMod] Failed to create mod config directory: " + configDir, e);
        }
        this.yamlFile = configDir.resolve(DEFAULT_RESOURCE).toFile();
        this.legacyJsonFile = configDir.resolve("scheduled_broadcasts.json").toFile();
        // A daemon thread, so pending broadcasts never keep the JVM alive, and a single thread, so
        // scheduled runs never overlap each other.
        this.scheduler = Executors.newSingleThreadScheduledExecutor(r -> {
            Thread t = new Thread(r, "ChatMod-ScheduledBroadcast-Thread");
            t.setDaemon(true);
            return t;
        });
        // Tasks are only read here; none are armed until setServer is called.
        loadScheduledTasks();
    }

    /**
     * Must be called before any broadcast can be scheduled or fired, since every path checks
     * server for null; it also arms the tasks read at construction.
     */
    public void setServer(MinecraftServer server) {
        this.server = server;
        rescheduleTasksOnLoad();
    }

    /**
     * Turns strings like "90s" into milliseconds: 90 * 1000 = 90000. Null, blank or unmatched
     * input yields 0, which callers treat as an invalid interval.
     */
    private long parseDurationToMillis(String durationStr) {
        if (durationStr == null || durationStr.isBlank()) return 0;
        Matcher matcher = DURATION_PATTERN.matcher(durationStr.toLowerCase()); // Ensure lowercase for matching
        if (matcher.matches()) {
            // A digit run too long for a long makes parseLong throw NumberFormatException, which
            // is not caught here.
            long value = Long.parseLong(matcher.group(1));
            String unit = matcher.group(2);
            return switch (unit) {
                case "s" -> Duration.ofSeconds(value).toMillis();
                case "m" -> Duration.ofMinutes(value).toMillis();
                case "h" -> Duration.ofHours(value).toMillis();
                case "d" -> Duration.ofDays(value).toMillis();
                // Unreachable in practice because the pattern only admits s, m, h or d, but a
                // switch expression must be exhaustive.
                default -> 0;
            };
        }
        LOGGER.warn("[ChatMod] Could not parse duration string: '{}'. Defaulting to 0.", durationStr);
        return 0;
    }

    /**
     * Picks one of four modes from whether an interval was given and from countInput: -1 with
     * interval delays a single broadcast, 0 sends now and once more later, a positive count
     * spreads that many broadcasts across the interval, and -1 without interval sends once now.
     * Any other mix is reported as an error.
     */
    public void scheduleBroadcast(ServerPlayer executor, String predefinedName,
                                  List<String> adhocLines, String adhocBroadcastType,
                                  String intervalStr, int countInput) {
        if (this.server == null) {
            LOGGER.error("[ChatMod] Cannot schedule broadcast: server not available.");
            if (executor != null) executor.sendSystemMessage(Component.literal("Error: Broadcast scheduler not ready.").withStyle(ChatFormatting.RED));
            return;
        }

        // One timestamp is reused for every derived time so next and final execution times stay
        // consistent with each other.
        long commandExecutionTime = System.currentTimeMillis();
        String taskId = UUID.randomUUID().toString();
        // The zone is captured now and stored with the task so placeholders resolved on later runs
        // use the zone in force at scheduling time.
        String serverTimezoneId = Broadcaster.getConfigManager().getConfig().getServerTimezone();
        UUID executorUUID = (executor != null) ? executor.getUUID() : null;
        long parsedIntervalMillis = parseDurationToMillis(intervalStr);

        // --- INTERVAL + COUNT == -1 (Delayed, one-time global broadcast at the end of the delay; the executor gets a preview now) ---
        if (intervalStr != null && countInput == -1) {
            // An unparseable interval also lands here, because parseDurationToMillis returns 0 for
            // it.
            if (parsedIntervalMillis <= 0 ) {
                sendError(executor, "Error: Invalid or zero interval for delayed broadcast."); return;
            }

            if (executor != null) {
                // The preview is built only for a player executor; if no lines can be found no
                // preview is shown, but the task is still scheduled below.
                List<String> previewLines = buildMessageLines(adhocLines, predefinedName);
                if (!previewLines.isEmpty()) {
                    long singleGlobalExecTime = commandExecutionTime + parsedIntervalMillis;

                    // Placeholders are resolved as of the moment the global broadcast will happen,
                    // so time-based values in the preview match what others will later see.
                    List<String> resolved = PlaceholderResolver.resolvePlaceholders(previewLines, executor, this.server,
                            Broadcaster.getPlayerDataManager(),
                            singleGlobalExecTime, parsedIntervalMillis, serverTimezoneId);

                    // Send the formatted preview to the player
                    MessageFormatter.formatLines(resolved, executor, this.server, Broadcaster.getPlayerDataManager())
                            .forEach(executor::sendSystemMessage);

                    executor.sendSystemMessage(Component.literal("This broadcast will be sent globally in " + intervalStr + ".").withStyle(ChatFormatting.YELLOW));
                }
            }

            // Delay goes into the initial-delay slot and repeat interval is 0, so the runner fires
            // once and then drops the task.
            ScheduledBroadcastTaskData taskData = new ScheduledBroadcastTaskData(
                    taskId, adhocLines, predefinedName, adhocBroadcastType, parsedIntervalMillis, 0,
                    1, 1, // total and remaining global broadcasts
                    commandExecutionTime + parsedIntervalMillis, // next execution: after the delay
                    commandExecutionTime + parsedIntervalMillis, // final execution: after the delay
                    serverTimezoneId, executorUUID
            );
            addAndScheduleTask(taskData);
        }
        // --- INTERVAL + COUNT == 0 (Immediate broadcast, then one more after the delay) ---
        else if (intervalStr != null && countInput == 0) {
            if (parsedIntervalMillis <= 0) {
                sendError(executor, "Error: Invalid or zero interval for scheduled broadcast."); return;
            }

            long finalTime = commandExecutionTime + parsedIntervalMillis;

            // The "_immediate" suffix only labels log lines. This overload passes no executor
            // UUID, so placeholders resolve without a player.
            executeGlobalBroadcast(taskId + "_immediate", adhocLines, predefinedName, adhocBroadcastType, serverTimezoneId, finalTime, parsedIntervalMillis, 1);

            ScheduledBroadcastTaskData taskData = new ScheduledBroadcastTaskData(
                    taskId, adhocLines, predefinedName, adhocBroadcastType, parsedIntervalMillis, 0,
                    1, 1, // total and remaining global broadcasts (the scheduled one)
                    commandExecutionTime + parsedIntervalMillis, // next execution: after the delay
                    commandExecutionTime + parsedIntervalMillis, // final execution: after the delay
                    serverTimezoneId, executorUUID
            );
            addAndScheduleTask(taskData);
        }
        // --- INTERVAL + COUNT > 0 (Repeating, G broadcasts over T interval, with first one sent immediately) ---
        else if (intervalStr != null && countInput > 0) {
            if (parsedIntervalMillis <= 0) {
                sendError(executor, "Error: Invalid or zero interval for repeating broadcast."); return;
            }

            long finalBroadcastTime = commandExecutionTime + parsedIntervalMillis;

            executeGlobalBroadcast(taskId + "_immediate", adhocLines, predefinedName, adhocBroadcastType,
                    serverTimezoneId, finalBroadcastTime, parsedIntervalMillis, countInput - 1); // remaining count is now globalCount - 1 since step 1 is done

            if (countInput > 1) { // Only schedule further if there are more repeats AFTER the first one
                int repeatsToSchedule = countInput - 1; // Number of scheduled repeats for the remaining part of the sequence
                // Integer division, so any remainder is dropped and the last broadcast may come
                // slightly before finalBroadcastTime.
                long subIntervalMillis = parsedIntervalMillis / repeatsToSchedule;

                // Guards against division yielding 0, e.g. "5s" with count 10001 gives 5000 /
                // 10000 = 0, which would make a zero-delay repeat.
                if (subIntervalMillis <= 0) { sendError(executor, "Error: Interval too short for the number of repeats."); return; }

                // Here the sub-interval is both initial delay and repeat interval, which keeps the
                // runner re-arming until the remaining count runs out.
                ScheduledBroadcastTaskData taskData = new ScheduledBroadcastTaskData(
                        taskId, adhocLines, predefinedName, adhocBroadcastType, subIntervalMillis, subIntervalMillis,
                        countInput, // total_global_broadcasts_in_sequence (overall, including the one sent now)
                        repeatsToSchedule, // remaining_global_broadcasts_in_sequence (others)
                        commandExecutionTime + subIntervalMillis, // next execution: after the first sub-interval
                        finalBroadcastTime, // final execution: end of the overall T interval
                        serverTimezoneId, executorUUID
                );
                addAndScheduleTask(taskData);
            }
        }
        // --- NO INTERVAL + COUNT == -1 (Single immediate broadcast) ---
        else if (intervalStr == null && countInput == -1) {
            // NO INTERVAL AND -1 COUNT WOULD MEAN NO DELAY
            executeGlobalBroadcast(taskId + "_immediate", adhocLines, predefinedName, adhocBroadcastType,
                    serverTimezoneId, commandExecutionTime, 0, 0, executorUUID);
        } else {
            sendError(executor, "Invalid combination of interval and count.");
        }
        // Runs after every branch that does not return early, writing the current store to YAML.
        saveScheduledTasks();
    }

    /**
     * Falls back to the log when there is no player, e.g. a console executor.
     */
    private void sendError(@Nullable ServerPlayer player, String msg) {
        if (player != null) player.sendSystemMessage(Component.literal(msg).withStyle(ChatFormatting.RED));
        else LOGGER.warn("[ChatMod] {}", msg);
    }

    /**
     * Ad hoc lines win over a predefined broadcast; an unknown name or no input gives an empty
     * list rather than null.
     */
    private List<String> buildMessageLines(List<String> adhocLines, String predefinedName) {
        if (adhocLines != null && !adhocLines.isEmpty()) return adhocLines;
        if (predefinedName != null) {
            PredefinedBroadcast pb = Broadcaster.getPredefinedBroadcastManager().getBroadcast(predefinedName);
            if (pb != null) return pb.getLines();
        }
        return new ArrayList<>();
    }

    /**
     * Registers the task in the store and arms a one-shot future; also used to re-arm loaded
     * tasks, so it first discards any older entry and future with the same id. With no server the
     * task is neither stored nor armed.
     */
    private void addAndScheduleTask(ScheduledBroadcastTaskData taskData) {
        if (this.server == null) return;

        ScheduledFuture<?> existing = activeScheduledFutures.remove(taskData.taskId);
        // cancel(false) lets a run already in progress finish rather than interrupting it.
        if (existing != null && !existing.isDone()) existing.cancel(false);

        scheduledTasksStore.scheduled_tasks.removeIf(t -> t.taskId.equals(taskData.taskId));
        scheduledTasksStore.scheduled_tasks.add(taskData);

        // An execution time already in the past is clamped to a zero delay, so overdue tasks fire
        // at once.
        long delayMillis = Math.max(0, taskData.nextExecutionTimeEpochMillis - System.currentTimeMillis());

        ScheduledFuture<?> future = scheduler.schedule(() -> {
            // Only the id is captured; the runner looks the task up again when it fires, so a task
            // removed in the meantime is just logged and skipped.
            executeScheduledTaskRunnable(taskData.taskId);
        }, delayMillis, TimeUnit.MILLISECONDS);

        activeScheduledFutures.put(taskData.taskId, future);
        LOGGER.info("[ChatMod] Scheduled task ID: {} in {} ms. Remaining: {}. Interval: {}ms",
                taskData.taskId, delayMillis, taskData.remainingGlobalBroadcastsInSequence, taskData.repeatIntervalMillis);
    }

    /**
     * Runs on the scheduler thread but immediately hands all work to the server, so the store and
     * the futures map are changed on the server thread.
     */
    private void executeScheduledTaskRunnable(String taskId) {
        if (this.server == null) { LOGGER.warn("[ChatMod] Server not available for task {}", taskId); return; }

        this.server.execute(() -> {
            ScheduledBroadcastTaskData taskData = scheduledTasksStore.getScheduledTasks().stream()
                    .filter(t -> t.taskId.equals(taskId)).findFirst().orElse(null);

            if (taskData == null) { LOGGER.warn("[ChatMod] Task {} not found.", taskId); activeScheduledFutures.remove(taskId); return; }

            LOGGER.info("[ChatMod] Executing task {}. Remaining: {}", taskId, taskData.remainingGlobalBroadcastsInSequence);

            // The count passed is the number left after this run; e.g. remaining 2 passes 1.
            executeGlobalBroadcast(taskId, taskData.messageLines, taskData.predefinedBroadcastName,
                    taskData.adhocBroadcastType, taskData.serverTimezoneIdUsedForScheduling,
                    taskData.finalExecutionTimeEpochMillis, taskData.repeatIntervalMillis,
                    taskData.remainingGlobalBroadcastsInSequence - 1, taskData.scheduledByPlayerUUID);

            // The decrement happens in the shared task object, so the next save records progress
            // and a restart resumes from here.
            taskData.remainingGlobalBroadcastsInSequence--;

            // Delayed one-shot tasks carry a repeat interval of 0, so they always take the
            // completion branch after their single run.
            if (taskData.remainingGlobalBroadcastsInSequence > 0 && taskData.repeatIntervalMillis > 0) {
                // Updating the next time keeps the saved file accurate for rescheduling after a
                // restart.
                taskData.nextExecutionTimeEpochMillis = System.currentTimeMillis() + taskData.repeatIntervalMillis;
                // The delay is counted from now rather than from the planned time, so any lag in
                // the server thread pushes later runs back.
                ScheduledFuture<?> next = scheduler.schedule(() -> {
                    executeScheduledTaskRunnable(taskId);
                }, taskData.repeatIntervalMillis, TimeUnit.MILLISECONDS);
                activeScheduledFutures.put(taskId, next);
                LOGGER.info("[ChatMod] Rescheduled task {} in {} ms. Remaining: {}",
                        taskId, taskData.repeatIntervalMillis, taskData.remainingGlobalBroadcastsInSequence);
            } else {
                LOGGER.info("[ChatMod] Task {} sequence complete.", taskId);
                // Finished tasks leave the store so the following save drops them from the file.
                scheduledTasksStore.getScheduledTasks().remove(taskData);
                activeScheduledFutures.remove(taskId);
            }
            saveScheduledTasks();
        });
    }

    /**
     * Convenience overload for broadcasts with no executor; placeholders then resolve with a null
     * player.
     */
    private void executeGlobalBroadcast(String logId, List<String> adhocLines,
                                        String predefinedName, String adhocBroadcastType,
                                        String serverTimezoneId, long finalExecTimeMillis,
                                        long currentIntervalMillis, int remainingAfterThis) {
        executeGlobalBroadcast(logId, adhocLines, predefinedName, adhocBroadcastType, serverTimezoneId,
                finalExecTimeMillis, currentIntervalMillis, remainingAfterThis, null);
    }

    /**
     * Picks the lines, resolves placeholders, builds a message definition and posts a
     * BroadcastTask to the server. Nothing is sent when no content can be found.
     */
    private void executeGlobalBroadcast(String logId, List<String> adhocLines,
                                        String predefinedName, String adhocBroadcastType,
                                        String serverTimezoneId, long finalExecTimeMillis,
                                        long currentIntervalMillis, int remainingAfterThis,
                                        @Nullable UUID executorUUID) {
        if (this.server == null) return;

        List<String> linesToBroadcast;
        if (adhocLines != null && !adhocLines.isEmpty()) {
            linesToBroadcast = adhocLines;
        } else if (predefinedName != null) {
            PredefinedBroadcast pb = Broadcaster.getPredefinedBroadcastManager().getBroadcast(predefinedName);
            // A missing or empty predefined broadcast aborts the send, which for a scheduled run
            // still counts as a used repeat in the caller.
            if (pb == null || pb.getLines().isEmpty()) {
                LOGGER.warn("[ChatMod] Could not find predefined broadcast: {} (Task: {})", predefinedName, logId);
                return;
            }
            linesToBroadcast = pb.getLines();
        } else {
            LOGGER.warn("[ChatMod] No message content for task: {}", logId);
            return;
        }

        ServerPlayer executorPlayer = null;
        if (executorUUID != null) {
            // The executor is looked up by UUID each time, so one who has gone offline yields a
            // null player.
            executorPlayer = this.server.getPlayerList().getPlayer(executorUUID);
        }

        List<String> resolvedLines = PlaceholderResolver.resolvePlaceholders(
                linesToBroadcast, executorPlayer, this.server, Broadcaster.getPlayerDataManager(),
                finalExecTimeMillis, currentIntervalMillis, serverTimezoneId);

        BroadcasterConfig.BroadcastMessageDefinition msgDef = new BroadcasterConfig.BroadcastMessageDefinition();
        msgDef.lines = resolvedLines;

        // Whenever a predefined name is set its type, duration and boss bar settings apply, even
        // if ad hoc lines supplied the text; the ad hoc type is used only when there is no name.
        if (predefinedName != null) {
            PredefinedBroadcast pb = Broadcaster.getPredefinedBroadcastManager().getBroadcast(predefinedName);
            if (pb != null) {
                msgDef.type = pb.getType();
                msgDef.durationSeconds = pb.getDurationSeconds();
                msgDef.bossBarColor = pb.getBossBarColor();
                msgDef.bossBarOverlay = pb.getBossBarOverlay();
            }
        } else {
            // A blank or missing ad hoc type falls back to "CHAT".
            msgDef.type = (adhocBroadcastType != null && !adhocBroadcastType.isBlank()) ? adhocBroadcastType : "CHAT";
        }

        BroadcastTask task = new BroadcastTask(
                this.server, msgDef, Broadcaster.getPlayerDataManager(), this.scheduler, executorPlayer);
        // The task is queued on the server rather than run here, since this method can be reached
        // from the scheduler thread as well.
        this.server.execute(task);
        LOGGER.debug("[ChatMod] Dispatched broadcast via BroadcastTask (Task: {}, Type: {}, Predefined: {})",
                logId, msgDef.type, predefinedName);
    }

    /**
     * Reads the YAML file through YamlConfigHelper, which is also given the default resource name
     * and the older JSON file path, and replaces the in-memory store; any futures already armed
     * are not touched here.
     */
    public void loadScheduledTasks() {
        Map<String, Object> raw = YamlConfigHelper.load(
                yamlFile, DEFAULT_RESOURCE, legacyJsonFile);
        this.scheduledTasksStore = parseConfig(raw);
        // Falls back to an empty store so later code never sees a null store.
        if (this.scheduledTasksStore == null) {
            LOGGER.warn("[ChatMod] Failed to parse scheduled broadcasts config. Initializing empty store.");
            this.scheduledTasksStore = new ScheduledBroadcastsStore();
        }
        LOGGER.info("[ChatMod] Loaded {} scheduled tasks.",
                this.scheduledTasksStore.getScheduledTasks().size());
    }

    @SuppressWarnings("unchecked")
    private ScheduledBroadcastsStore parseConfig(Map<String, Object> raw) {
        ScheduledBroadcastsStore store = new ScheduledBroadcastsStore();
        // Entries that are not maps, or that parseTaskData rejects, are silently skipped.
        List<Object> tasksList = YamlConfigHelper.getList(raw, "scheduled_tasks");

        for (Object obj : tasksList) {
            if (obj instanceof Map) {
                Map<String, Object> taskMap = (Map<String, Object>) obj;
                ScheduledBroadcastTaskData taskData = parseTaskData(taskMap);
                if (taskData != null) {
                    store.getScheduledTasks().add(taskData);
                }
            }
        }
        return store;
    }

    /**
     * Reads one task map. A missing task_id drops the entry; any exception, such as a bad UUID
     * string or a non-number time field, is caught and the entry is dropped with a warning.
     */
    private ScheduledBroadcastTaskData parseTaskData(Map<String, Object> taskMap) {
        try {
            String taskId = YamlConfigHelper.getString(taskMap, "task_id", "");
            if (taskId.isEmpty()) return null;

            List<String> messageLines = new ArrayList<>();
            List<Object> linesList = YamlConfigHelper.getList(taskMap, "message_lines");
            for (Object line : linesList) {
                // Each line is converted with toString, so numbers or booleans in the YAML become
                // text.
                messageLines.add(line.toString());
            }

            String predefinedBroadcastName = YamlConfigHelper.getString(taskMap,
                    "predefined_broadcast_name", "");
            String adhocBroadcastType = YamlConfigHelper.getString(taskMap,
                    "adhoc_broadcast_type", "");

            // Missing time fields default to 0; a final time of 0 means rescheduleTasksOnLoad will
            // treat the task as past due and drop it.
            long initialDelayMillis = ((Number) taskMap.getOrDefault("initial_delay_millis", 0L)).longValue();
            long repeatIntervalMillis = ((Number) taskMap.getOrDefault("repeat_interval_millis", 0L)).longValue();
            // Counts default to 1 so an entry without them still fires once.
            int totalGlobalBroadcasts = YamlConfigHelper.getInt(taskMap,
                    "total_global_broadcasts_in_sequence", 1);
            int remainingGlobalBroadcasts = YamlConfigHelper.getInt(taskMap,
                    "remaining_global_broadcasts_in_sequence", 1);
            long nextExecutionTimeEpochMillis = ((Number) taskMap.getOrDefault("next_execution_time_epoch_millis", 0L)).longValue();
            long finalExecutionTimeEpochMillis = ((Number) taskMap.getOrDefault("final_execution_time_epoch_millis", 0L)).longValue();

            String serverTimezoneIdUsedForScheduling = YamlConfigHelper.getString(taskMap,
                    "server_timezone_id_used_for_scheduling", ZoneId.systemDefault().getId());

            String scheduledByPlayerUUIDStr = YamlConfigHelper.getString(taskMap,
                    "scheduled_by_player_uuid", "");
            UUID scheduledByPlayerUUID = scheduledByPlayerUUIDStr.isEmpty() ? null :
                    UUID.fromString(scheduledByPlayerUUIDStr);

            // Empty strings become null again, mirroring buildMap, which writes "" for null name,
            // type and player.
            return new ScheduledBroadcastTaskData(
                    taskId, messageLines,
                    predefinedBroadcastName.isEmpty() ? null : predefinedBroadcastName,
                    adhocBroadcastType.isEmpty() ? null : adhocBroadcastType,
                    initialDelayMillis, repeatIntervalMillis,
                    totalGlobalBroadcasts, remainingGlobalBroadcasts,
                    nextExecutionTimeEpochMillis, finalExecutionTimeEpochMillis,
                    serverTimezoneIdUsedForScheduling, scheduledByPlayerUUID
            );
        } catch (Exception e) {
            LOGGER.warn("[ChatMod] Failed to parse task data from YAML: {}", e.getMessage());
            return null;
        }
    }

    /**
     * Re-arms stored tasks after a server becomes available. The store is emptied first because
     * addAndScheduleTask adds each kept task back, and old futures are cancelled so nothing fires
     * twice.
     */
    private void rescheduleTasksOnLoad() {
        if (this.server == null || scheduledTasksStore == null || scheduledTasksStore.getScheduledTasks().isEmpty()) {
            LOGGER.info("[ChatMod] No tasks to reschedule on load.");
            return;
        }
        LOGGER.info("[ChatMod] Rescheduling {} tasks on server load...", scheduledTasksStore.getScheduledTasks().size());
        List<ScheduledBroadcastTaskData> tasks = new ArrayList<>(scheduledTasksStore.getScheduledTasks());
        scheduledTasksStore.getScheduledTasks().clear();
        activeScheduledFutures.values().forEach(f -> f.cancel(false));
        activeScheduledFutures.clear();

        for (ScheduledBroadcastTaskData taskData : tasks) {
            // A task is kept if it has runs left and its final time is no more than 10 seconds in
            // the past; e.g. final at 12:00:00 still re-arms at 12:00:09, but not at 12:00:11.
            if (taskData.remainingGlobalBroadcastsInSequence > 0 &&
                    System.currentTimeMillis() <= taskData.finalExecutionTimeEpochMillis + TimeUnit.SECONDS.toMillis(10)) {
                addAndScheduleTask(taskData);
            } else {
                LOGGER.info("[ChatMod] Task {} completed or past due. Removing.", taskData.taskId);
            }
        }
        // Saving here removes dropped tasks from the file.
        saveScheduledTasks();
    }

    /**
     * No-op until a store exists; otherwise rewrites the whole file from memory.
     */
    public void saveScheduledTasks() {
        if (scheduledTasksStore == null) return;
        Map<String, Object> root = buildMap(scheduledTasksStore);
        YamlConfigHelper.save(yamlFile, root);
    }

    /**
     * The keys must match the ones parseTaskData reads; LinkedHashMap keeps them in a fixed order
     * in the written file.
     */
    private Map<String, Object> buildMap(ScheduledBroadcastsStore store) {
        Map<String, Object> root = new LinkedHashMap<>();
        List<Map<String, Object>> tasksList = new ArrayList<>();

        for (ScheduledBroadcastTaskData taskData : store.getScheduledTasks()) {
            Map<String, Object> taskMap = new LinkedHashMap<>();
            taskMap.put("task_id", taskData.taskId);
            taskMap.put("message_lines", taskData.messageLines != null ? taskData.messageLines : new ArrayList<>());
            taskMap.put("predefined_broadcast_name",
                    taskData.predefinedBroadcastName != null ? taskData.predefinedBroadcastName : "");
            taskMap.put("adhoc_broadcast_type",
                    taskData.adhocBroadcastType != null ? taskData.adhocBroadcastType : "");
            taskMap.put("initial_delay_millis", taskData.initialDelayMillis);
            taskMap.put("repeat_interval_millis", taskData.repeatIntervalMillis);
            taskMap.put("total_global_broadcasts_in_sequence", taskData.totalGlobalBroadcastsInSequence);
            taskMap.put("remaining_global_broadcasts_in_sequence", taskData.remainingGlobalBroadcastsInSequence);
            taskMap.put("next_execution_time_epoch_millis", taskData.nextExecutionTimeEpochMillis);
            taskMap.put("final_execution_time_epoch_millis", taskData.finalExecutionTimeEpochMillis);
            taskMap.put("server_timezone_id_used_for_scheduling", taskData.serverTimezoneIdUsedForScheduling);
            taskMap.put("scheduled_by_player_uuid",
                    taskData.scheduledByPlayerUUID != null ? taskData.scheduledByPlayerUUID.toString() : "");
            tasksList.add(taskMap);
        }

        root.put("scheduled_tasks", tasksList);
        return root;
    }

    /**
     * Waits up to 5 seconds for pending work, then forces a stop and waits up to 3 more; the store
     * is saved at the end so remaining counts survive the restart.
     */
    public void shutdown() {
        LOGGER.info("[ChatMod] Shutting down ScheduledBroadcastManager...");
        scheduler.shutdown();
        try {
            if (!scheduler.awaitTermination(5, TimeUnit.SECONDS)) {
                scheduler.shutdownNow();
                if (!scheduler.awaitTermination(3, TimeUnit.SECONDS))
                    LOGGER.error("[ChatMod] Scheduler did not terminate cleanly.");
            }
        } catch (InterruptedException ie) {
            scheduler.shutdownNow();
            // Restores the interrupt flag so the caller can still see that the thread was
            // interrupted.
            Thread.currentThread().interrupt();
        }
        saveScheduledTasks();
        LOGGER.info("[ChatMod] ScheduledBroadcastManager shut down.");
    }
}
