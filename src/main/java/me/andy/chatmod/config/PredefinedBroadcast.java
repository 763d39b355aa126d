/*
 * A single named broadcast: its lines, its delivery type, an optional permission, and the timing
 * and boss-bar settings. The getters turn null, blank or non-positive raw fields into fixed
 * fallbacks (CHAT, "", 10, PURPLE, PROGRESS), so callers can read them without checks.
 */
package me.andy.chatmod.config;

import java.util.ArrayList;
import java.util.List;

public class PredefinedBroadcast {

    public List<String> lines;
    public String type = "CHAT";
    public boolean permission_required = false;
    public String permission_node = "";
    public int duration_seconds = 10;
    public String boss_bar_color = "PURPLE";
    public String boss_bar_overlay = "PROGRESS";

    /**
     * The no-argument constructor starts lines as an empty list, so a broadcast with no lines in
     * its source still has a non-null list.
     */
    public PredefinedBroadcast() { this.lines = new ArrayList<>(); }

    public PredefinedBroadcast(List<String> lines, boolean permissionRequired, String permissionNode) {
        // Copies the caller's list into a new ArrayList, so later changes to the argument do not
        // reach this broadcast; a null argument throws NullPointerException.
        this.lines = new ArrayList<>(lines);
        this.permission_required = permissionRequired;
        this.permission_node = permissionNode;
    }

    public PredefinedBroadcast(List<String> lines, String type, boolean permissionRequired, String permissionNode, int durationSeconds, String bossBarColor, String bossBarOverlay) {
        this.lines = new ArrayList<>(lines);
        this.type = type;
        this.permission_required = permissionRequired;
        this.permission_node = permissionNode;
        this.duration_seconds = durationSeconds;
        this.boss_bar_color = bossBarColor;
        this.boss_bar_overlay = bossBarOverlay;
    }

    /**
     * Returns the held list itself, not a copy, when it is non-null.
     */
    public List<String> getLines() { return lines == null ? new ArrayList<>() : lines; }
    /**
     * A non-blank type is upper-cased, so "boss_bar" is returned as "BOSS_BAR", while a null or
     * blank type falls back to "CHAT".
     */
    public String getType() { return (type == null || type.isBlank()) ? "CHAT" : type.toUpperCase(); }
    public boolean isPermissionRequired() { return permission_required; }
    public String getPermissionNode() { return permission_node == null ? "" : permission_node; }
    /**
     * Zero or a negative value, such as -5, falls back to 10 seconds.
     */
    public int getDurationSeconds() { return duration_seconds > 0 ? duration_seconds : 10; }
    public String getBossBarColor() { return (boss_bar_color == null || boss_bar_color.isBlank()) ? "PURPLE" : boss_bar_color; }
    public String getBossBarOverlay() { return (boss_bar_overlay == null || boss_bar_overlay.isBlank()) ? "PROGRESS" : boss_bar_overlay; }
}
