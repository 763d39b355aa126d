/*
 * Replaces the %tokens% of message lines with text about time, the server and a player. The public
 * resolve uses the current time and chatmod.yml's zone. resolvePlaceholders handles scheduled
 * sends: it shows their send time and fills %countdown%. Both hand each line to the private
 * resolve. It replaces the time tokens first, then the server tokens when there is a server, then
 * the player tokens when there is a player. Playtime tokens also need that player's stored data.
 */
package me.andy.chatmod.message;

import java.time.Instant;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;

import me.andy.chatmod.Broadcaster;
import me.andy.chatmod.data.PlayerData;
import me.andy.chatmod.data.PlayerDataManager;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

import org.jetbrains.annotations.Nullable;

/**
 * Resolves the mod's own %tokens% in raw message text. A token with nothing to resolve it from
 * (no player, no server, no scheduled send) stays as written; %ecobal_*%, %profile:…% and
 * %luckperms:…% belong to other code paths.
 */
public class PlaceholderResolver {

    /**
     * Fixed patterns; HH is the 24-hour clock, so 3 pm shows as 15:00:00.
     */
    private static final DateTimeFormatter TIME_FORMAT = DateTimeFormatter.ofPattern("HH:mm:ss");
    private static final DateTimeFormatter DATE_FORMAT = DateTimeFormatter.ofPattern("yyyy-MM-dd");
    private static final DateTimeFormatter DATE_TIME_FORMAT = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm");

    /** %time% and %date% are the current time in the server time zone from chatmod.yml. */
    public static String resolve(String text, @Nullable ServerPlayer player, @Nullable MinecraftServer server,
                                 @Nullable PlayerDataManager playerDataManager) {
        // Passing -1 as the send time leaves %countdown% unreplaced, since the private resolve
        // only fills it for a time above 0.
        return resolve(text, player, server, playerDataManager, System.currentTimeMillis(), -1, serverZone(null));
    }

    /**
     * For scheduled sends: %time% and %date% show the final send time when one is given (above 0),
     * and %countdown% the time left until it. No token shows the interval.
     */
    public static List<String> resolvePlaceholders(List<String> lines, @Nullable ServerPlayer player,
                                                   @Nullable MinecraftServer server,
                                                   @Nullable PlayerDataManager playerDataManager,
                                                   long finalExecTimeMillis, long intervalMillis,
                                                   @Nullable String timezoneId) {
        // A send time of 0 or less means none was given, so the line shows the current time
        // instead.
        long timeShown = finalExecTimeMillis > 0 ? finalExecTimeMillis : System.currentTimeMillis();
        List<String> out = new ArrayList<>();
        for (String line : lines) {
            // A null line stays null in the same place, so the result lines up index for index
            // with the input.
            out.add(line == null ? null : resolve(line, player, server, playerDataManager, timeShown,
                    finalExecTimeMillis, serverZone(timezoneId)));
        }
        return out;
    }

    private static String resolve(String text, @Nullable ServerPlayer player, @Nullable MinecraftServer server,
                                  @Nullable PlayerDataManager pdm, long timeShownMillis, long finalExecTimeMillis,
                                  ZoneId zone) {
        // Text without a percent sign can hold no token, so it comes back unchanged, null
        // included.
        if (text == null || !text.contains("%")) return text;
        ZonedDateTime shown = Instant.ofEpochMilli(timeShownMillis).atZone(zone);
        text = text.replace("%time%", TIME_FORMAT.format(shown)).replace("%date%", DATE_FORMAT.format(shown));
        // A send time already past gives a negative remainder, which formatDuration clamps, so
        // %countdown% reads "0s".
        if (finalExecTimeMillis > 0) {
            text = text.replace("%countdown%", formatDuration(finalExecTimeMillis - System.currentTimeMillis()));
        }
        if (server != null) {
            text = text.replace("%online_players%", String.valueOf(server.getPlayerCount()))
                    .replace("%max_players%", String.valueOf(server.getMaxPlayers()));
        }
        if (player != null) {
            text = text.replace("%player_uuid%", player.getUUID().toString())
                    .replace("%player_ping%", String.valueOf(player.connection.latency()))
                    .replace("%player_world%", player.level().dimension().identifier().toString())
                    .replace("%player%", player.getName().getString());
            // Without a data manager, or with no record for this player, %playtime% and
            // %last_play_time% stay as written.
            PlayerData data = pdm != null ? pdm.getPlayerData(player.getUUID()) : null;
            if (data != null) {
                // While a session is open, its time so far is added to the stored total. For
                // example, a 3600000 ms total with a session started 60000 ms ago gives 3660000
                // ms, which shows as "1h 1m 0s".
                long session = data.getCurrentSessionStartTimeMillis() > 0
                        ? System.currentTimeMillis() - data.getCurrentSessionStartTimeMillis() : 0;
                text = text.replace("%playtime%", formatDuration(data.getTotalPlaytimeMillis() + session))
                        .replace("%last_play_time%", DATE_TIME_FORMAT.format(
                                Instant.ofEpochMilli(data.getLastLoginTimeMillis()).atZone(zone)));
            }
        }
        return text;
    }

    /** The given zone id, else the one in chatmod.yml, else the system's. */
    private static ZoneId serverZone(@Nullable String timezoneId) {
        try {
            if (timezoneId != null && !timezoneId.isBlank()) return ZoneId.of(timezoneId);
            // Any failure of ZoneId.of, for an id given here or the one from chatmod.yml, is
            // caught below and the system zone is used.
            if (Broadcaster.getConfigManager() != null) return ZoneId.of(Broadcaster.getConfigManager().getConfig().getServerTimezone());
        } catch (Exception e) {
            Broadcaster.LOGGER.warn("[ChatMod] Invalid time zone '{}': {}", timezoneId, e.getMessage());
        }
        return ZoneId.systemDefault();
    }

    /** For example 3725000 ms gives "1h 2m 5s"; nothing left gives "0s". */
    static String formatDuration(long millis) {
        // Rounds to the nearest second, so 1499 ms gives 1 and 1500 ms gives 2; anything negative
        // becomes 0.
        long seconds = Math.max(0, Math.round(millis / 1000.0));
        long days = seconds / 86400, hours = seconds % 86400 / 3600, minutes = seconds % 3600 / 60;
        StringBuilder sb = new StringBuilder();
        if (days > 0) sb.append(days).append("d ");
        // A unit shows whenever a larger one does, so 86400000 ms gives "1d 0h 0m 0s". 90061000 ms
        // gives 90061 s, which shows as "1d 1h 1m 1s".
        if (days > 0 || hours > 0) sb.append(hours).append("h ");
        if (days > 0 || hours > 0 || minutes > 0) sb.append(minutes).append("m ");
        return sb.append(seconds % 60).append('s').toString();
    }
}
