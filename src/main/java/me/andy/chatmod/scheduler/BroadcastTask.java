/*
 * Sends one configured broadcast to the online players as chat lines, an action bar, a title
 * screen or a boss bar. run() formats the definition's lines once, takes a snapshot of the player
 * list and picks a handler from the upper-cased type. Chat goes out at once; the other modes also
 * queue timed follow-ups on the shared ScheduledExecutorService. Each such callback hands its work
 * back to the server thread through server.execute before sending packets or touching boss bars.
 * Every delayed step is skipped when the scheduler is null or shut down, so only the sends made at
 * once happen then.
 */
package me.andy.chatmod.scheduler;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import me.andy.chatmod.Broadcaster;
import me.andy.chatmod.config.BroadcasterConfig;
import me.andy.chatmod.data.PlayerDataManager;
import me.andy.chatmod.message.MessageFormatter;

import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundSetActionBarTextPacket;
import net.minecraft.network.protocol.game.ClientboundSetSubtitleTextPacket;
import net.minecraft.network.protocol.game.ClientboundSetTitleTextPacket;
import net.minecraft.network.protocol.game.ClientboundSetTitlesAnimationPacket;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerBossEvent;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.BossEvent;

public class BroadcastTask implements Runnable {

    // Interval between re-sends of a pinned action bar line (seconds)
    private static final int ACTION_BAR_REFRESH_SECS = 2;

    private final MinecraftServer server;
    private final BroadcasterConfig.BroadcastMessageDefinition messageDefinition;
    private final PlayerDataManager playerDataManager;
    /**
     * Used only for delays and never shut down here. May be null, in which case each handler still
     * sends its first screen but queues nothing.
     */
    private final ScheduledExecutorService scheduler;
    /**
     * Null when built through the four-argument constructor. It is passed to MessageFormatter as
     * the player context for every line, including extra title sets.
     */
    private final ServerPlayer executorPlayer;

    public BroadcastTask(MinecraftServer server,
                         BroadcasterConfig.BroadcastMessageDefinition messageDefinition,
                         PlayerDataManager playerDataManager,
                         ScheduledExecutorService scheduler) {
        this(server, messageDefinition, playerDataManager, scheduler, null);
    }

    public BroadcastTask(MinecraftServer server,
                         BroadcasterConfig.BroadcastMessageDefinition messageDefinition,
                         PlayerDataManager playerDataManager,
                         ScheduledExecutorService scheduler,
                         ServerPlayer executorPlayer) {
        this.server            = server;
        this.messageDefinition = messageDefinition;
        this.playerDataManager = playerDataManager;
        this.scheduler         = scheduler;
        this.executorPlayer    = executorPlayer;
    }

    @Override
    public void run() {
        // A missing definition or an empty raw list ends the run silently. The formatted list can
        // still come back empty, so the handlers check it again.
        if (messageDefinition == null || messageDefinition.lines == null || messageDefinition.lines.isEmpty()) {
            return;
        }

        List<Component> formattedLines = MessageFormatter.formatLines(
                messageDefinition.lines, executorPlayer, server, playerDataManager);
        // The copy fixes the audience at run time. Every delayed callback reuses this same list,
        // so players who join later never receive follow-up screens.
        List<ServerPlayer> players = List.copyOf(server.getPlayerList().getPlayers());
        // A null type means CHAT, and matching ignores case, so "title" selects the TITLE branch.
        String type = (messageDefinition.type == null) ? "CHAT" : messageDefinition.type.toUpperCase();

        switch (type) {
            case "ACTION_BAR" -> handleActionBar(formattedLines, players);

            case "TITLE" -> handleTitle(formattedLines, players);

            case "BOSSBAR" -> { if (!formattedLines.isEmpty()) handleBossBar(formattedLines, players); }

            case "CHAT" -> {
                if (!formattedLines.isEmpty()) {
                    for (ServerPlayer p : players) {
                        // Each player gets all lines in order. The false argument puts them in
                        // chat rather than in the action bar overlay.
                        for (Component line : formattedLines) p.sendSystemMessage(line, false);
                    }
                    // Strip all formatting codes to get a plain-text equivalent for the broadcast relay
                    String plain = messageDefinition.lines.stream()
                        .map(l -> l
                            .replaceAll("[&§][0-9a-fk-orA-FK-OR]", "")
                            .replaceAll("[&§]#[0-9a-fA-F]{6}", "")
                            .replaceAll("\\{[^}]*}", "")
                            .replaceAll("<action:[^>]*>", "")
                            .trim())
                        .filter(l -> !l.isEmpty())
                        .collect(Collectors.joining("\n"));
                    // The relay text comes from the raw config lines, not the formatted ones.
                    // Colour codes, hex colours, brace placeholders and action tags are removed,
                    // each line is trimmed and empty lines are dropped. For example "&aHello
                    // {player}" becomes "Hello". The relay fires only when some text survives.
                    if (!plain.isEmpty()) Broadcaster.fireBroadcastRelay(plain);
                }
            }

            // An unrecognised type is delivered exactly like CHAT, but without the plain-text
            // relay.
            default -> { if (!formattedLines.isEmpty()) {
                for (ServerPlayer p : players) {
                    for (Component line : formattedLines) p.sendSystemMessage(line, false);
                }
            }}
        }
    }

    // =========================================================================
    // ACTION_BAR
    // Line 1 = pinned action bar text, re-sent every ACTION_BAR_REFRESH_SECS.
    // Line 2 (optional) = subtitle shown above action bar as "tooltip".
    // Lines 3+ = each replace the pinned action bar after the duration elapses.
    // =========================================================================

    private void handleActionBar(List<Component> lines, List<ServerPlayer> players) {
        if (lines.isEmpty()) return;

        // A zero or negative durationSeconds falls back to 5 seconds.
        int durationSecs = messageDefinition.durationSeconds > 0
                ? messageDefinition.durationSeconds : 5;

        // Line 1 = action bar, line 2 = subtitle (tooltip above action bar)
        Component actionBar = lines.get(0);
        // The subtitle only accompanies the first line. Later replacement lines are sent with a
        // null subtitle.
        Component subtitle  = lines.size() > 1 ? lines.get(1) : null;

        sendAndHoldActionBar(actionBar, subtitle, durationSecs, players, 0);

        // Lines 3+ replace the pinned action bar after each duration
        for (int i = 2; i < lines.size(); i++) {
            Component nextLine = lines.get(i);
            int slot = i - 1; // 1, 2, 3 ...
            if (scheduler != null && !scheduler.isShutdown()) {
                scheduler.schedule(() -> {
                    // Scheduler threads are not the server thread, so the send is handed back
                    // through server.execute.
                    server.execute(() -> sendAndHoldActionBar(nextLine, null, durationSecs, players, 0));
                }, (long) durationSecs * slot, TimeUnit.SECONDS);
            }
        }
    }

    private void sendAndHoldActionBar(Component actionBar, Component subtitle,
                                      int durationSecs, List<ServerPlayer> players, int elapsed) {
        // elapsed counts seconds since this line appeared. Reaching durationSecs ends the chain.
        if (elapsed >= durationSecs) return;

        int remaining = durationSecs - elapsed;

        // Send action bar
        ClientboundSetActionBarTextPacket abPkt = new ClientboundSetActionBarTextPacket(actionBar);
        for (ServerPlayer p : players) p.connection.send(abPkt);

        // Send subtitle as a "tooltip" shown above the action bar, with a blank title
        if (subtitle != null) {
            // This converts seconds to ticks at 20 per second. Each resend resets the stay to what
            // is left, so the subtitle still ends with the hold: at 5 s the first send stays 100
            // ticks and the resend at 2 s stays 60.
            int remainingTicks = remaining * 20;
            for (ServerPlayer p : players) {
                p.connection.send(new ClientboundSetTitlesAnimationPacket(0, remainingTicks, 0));
                // A subtitle is only displayed alongside a title, so a single-space title is sent
                // to make it appear.
                p.connection.send(new ClientboundSetTitleTextPacket(Component.literal(" ")));
                p.connection.send(new ClientboundSetSubtitleTextPacket(subtitle));
            }
        }

        // Schedule next refresh to keep it pinned
        int nextElapsed = elapsed + ACTION_BAR_REFRESH_SECS;
        // With a 5-second duration, sends happen at 0, 2 and 4 seconds. The next step would be 6,
        // which is not below 5, so no more are queued.
        if (nextElapsed < durationSecs &&
                scheduler != null && !scheduler.isShutdown()) {
            scheduler.schedule(() ->
                    server.execute(() -> sendAndHoldActionBar(actionBar, subtitle, durationSecs, players, nextElapsed)),
                    ACTION_BAR_REFRESH_SECS, TimeUnit.SECONDS);
        }
    }

    // =========================================================================
    // TITLE — each screen set: line 1 = title, line 2 = subtitle,
    //         line 3 (optional) = action bar, held for the screen's duration.
    //         Extra line sets are shown one after another, each for the duration.
    // =========================================================================

    private void handleTitle(List<Component> firstSetLines, List<ServerPlayer> players) {
        if (firstSetLines.isEmpty()) return;

        int durationSecs = messageDefinition.durationSeconds > 0
                ? messageDefinition.durationSeconds : 5;

        // Build all screen sets upfront
        List<List<Component>> allSets = new ArrayList<>();
        allSets.add(firstSetLines);
        // Extra sets are formatted now with the same context. Null or empty sets are skipped,
        // which moves later sets one slot earlier.
        if (messageDefinition.extraLineSets != null) {
            for (List<String> rawSet : messageDefinition.extraLineSets) {
                if (rawSet != null && !rawSet.isEmpty()) {
                    allSets.add(MessageFormatter.formatLines(rawSet, executorPlayer, server, playerDataManager));
                }
            }
        }

        sendTitleSet(allSets.get(0), players, durationSecs);

        if (allSets.size() > 1 && scheduler != null && !scheduler.isShutdown()) {
            for (int i = 1; i < allSets.size(); i++) {
                List<Component> set = allSets.get(i);
                // Set i is shown at durationSecs * i; with 5 seconds the sets appear at 0, 5 and
                // 10 s. Each new title packet replaces the one still fading out.
                scheduler.schedule(() ->
                        server.execute(() -> sendTitleSet(set, players, durationSecs)),
                        (long) durationSecs * i, TimeUnit.SECONDS);
            }
        }
    }

    private void sendTitleSet(List<Component> lines, List<ServerPlayer> players, int durationSecs) {
        if (lines == null || lines.isEmpty()) return;
        Component title      = lines.get(0);
        Component subtitle   = lines.size() > 1 ? lines.get(1) : null;
        Component actionBar  = lines.size() > 2 ? lines.get(2) : null;
        // If line 4 exists and line 3 is action bar, line 4 goes to subtitle (tooltip above action bar)
        Component tooltipSubtitle = (lines.size() > 3 && actionBar != null) ? lines.get(3) : subtitle;

        // Timings are in ticks: a half-second fade in, the full duration held (5 s gives 100), and
        // a one-second fade out.
        int fadeIn  = 10;
        int stay    = durationSecs * 20;
        int fadeOut = 20;

        for (ServerPlayer p : players) {
            p.connection.send(new ClientboundSetTitlesAnimationPacket(fadeIn, stay, fadeOut));
            p.connection.send(new ClientboundSetTitleTextPacket(title));
            if (tooltipSubtitle != null) p.connection.send(new ClientboundSetSubtitleTextPacket(tooltipSubtitle));
            if (actionBar != null) p.connection.send(new ClientboundSetActionBarTextPacket(actionBar));
        }

        // Keep action bar pinned on every screen if present
        if (actionBar != null) {
            // The first resend is 2 seconds away, because the packet sent just above already
            // covers the start of the screen.
            holdActionBarOnly(actionBar, players, durationSecs, ACTION_BAR_REFRESH_SECS);
        }
    }

    private void holdActionBarOnly(Component actionBar, List<ServerPlayer> players,
                                   int durationSecs, int nextDelay) {
        // nextDelay is the time since the screen began at which the next send comes. Ends once
        // it reaches durationSecs or the scheduler is gone. Sends come ACTION_BAR_REFRESH_SECS
        // apart, each passing nextDelay on increased by that step.
        if (nextDelay >= durationSecs || scheduler == null || scheduler.isShutdown()) return;
        // With a 5-second screen, this fires at 2 s and 4 s. The call carrying 6 returns without
        // scheduling anything.
        scheduler.schedule(() -> server.execute(() -> {
            ClientboundSetActionBarTextPacket pkt = new ClientboundSetActionBarTextPacket(actionBar);
            for (ServerPlayer p : players) p.connection.send(pkt);
            holdActionBarOnly(actionBar, players, durationSecs, nextDelay + ACTION_BAR_REFRESH_SECS);
        }), ACTION_BAR_REFRESH_SECS, TimeUnit.SECONDS);
    }

    // =========================================================================
    // BOSSBAR
    // =========================================================================

    private void handleBossBar(List<Component> lines, List<ServerPlayer> players) {
        // A boss bar defaults to 10 seconds rather than 5.
        int duration = messageDefinition.durationSeconds > 0
                ? messageDefinition.durationSeconds : 10;

        BossEvent.BossBarColor color = BossEvent.BossBarColor.PURPLE;
        // A null or unknown colour name throws inside the try, and the bar stays PURPLE. The
        // overlay below falls back to PROGRESS the same way.
        try { color = BossEvent.BossBarColor.valueOf(messageDefinition.bossBarColor.toUpperCase()); }
        catch (Exception ignored) {}

        BossEvent.BossBarOverlay overlay = BossEvent.BossBarOverlay.PROGRESS;
        try { overlay = BossEvent.BossBarOverlay.valueOf(messageDefinition.bossBarOverlay.toUpperCase()); }
        catch (Exception ignored) {}

        // These are effectively final copies so the scheduled lambdas can capture the parsed
        // values.
        BossEvent.BossBarColor barColor = color;
        BossEvent.BossBarOverlay barOverlay = overlay;
        for (int i = 0; i < lines.size(); i++) {
            Component text = lines.get(i);
            // Every line becomes its own bar, shown at duration * i; with 10 seconds, three lines
            // appear at 0, 10 and 20 s.
            long delaySecs = (long) duration * i;
            // The first bar is shown directly, so it appears even without a usable scheduler.
            if (delaySecs == 0) {
                showBossBar(text, barColor, barOverlay, duration, players);
            } else if (scheduler != null && !scheduler.isShutdown()) {
                scheduler.schedule(() -> server.execute(() ->
                        showBossBar(text, barColor, barOverlay, duration, players)), delaySecs, TimeUnit.SECONDS);
            }
        }
    }

    private void showBossBar(Component text, BossEvent.BossBarColor color,
                             BossEvent.BossBarOverlay overlay, int durationSecs,
                             List<ServerPlayer> players) {
        // A fresh random UUID per bar keeps consecutive bars distinct on the client. Progress is
        // set to full because nothing ever drains it.
        ServerBossEvent bar = new ServerBossEvent(UUID.randomUUID(), text, color, overlay);
        bar.setProgress(1.0f);
        bar.setVisible(true);
        for (ServerPlayer p : players) bar.addPlayer(p);
        if (scheduler != null && !scheduler.isShutdown()) {
            // Removal is queued for when the bar's duration ends. With no usable scheduler, no
            // removal is queued.
            scheduler.schedule(() -> server.execute(bar::removeAllPlayers),
                    durationSecs, TimeUnit.SECONDS);
        }
    }
}
