package me.andy.chatmod.data;

public class PlayerData {
    private long totalPlaytimeMillis;
    private long firstLoginTimeMillis;
    private long lastLoginTimeMillis;
    /**
     * Gson skips transient fields, so a loaded record has 0 here until onLogin sets it.
     */
    private transient long currentSessionStartTimeMillis; // transient as it's only for current session calculation

    public PlayerData(long currentTimeMillis) {
        this.firstLoginTimeMillis = currentTimeMillis;
        this.lastLoginTimeMillis = currentTimeMillis;
        this.totalPlaytimeMillis = 0L;
        // A new record counts as logged in from the moment it is created.
        this.currentSessionStartTimeMillis = currentTimeMillis; // Start session immediately
    }
    
    // Private constructor for Gson deserialization if needed, or when no initial values are known
    private PlayerData() {} 

    public long getTotalPlaytimeMillis() {
        return totalPlaytimeMillis;
    }

    public void setTotalPlaytimeMillis(long totalPlaytimeMillis) {
        this.totalPlaytimeMillis = totalPlaytimeMillis;
    }

    public long getFirstLoginTimeMillis() {
        return firstLoginTimeMillis;
    }

    public void setFirstLoginTimeMillis(long firstLoginTimeMillis) {
        this.firstLoginTimeMillis = firstLoginTimeMillis;
    }

    public long getLastLoginTimeMillis() {
        return lastLoginTimeMillis;
    }

    public void setLastLoginTimeMillis(long lastLoginTimeMillis) {
        this.lastLoginTimeMillis = lastLoginTimeMillis;
    }

    public long getCurrentSessionStartTimeMillis() {
        return currentSessionStartTimeMillis;
    }

    public void setCurrentSessionStartTimeMillis(long currentSessionStartTimeMillis) {
        this.currentSessionStartTimeMillis = currentSessionStartTimeMillis;
    }

    public void onLogin(long loginTimeMillis) {
        this.lastLoginTimeMillis = loginTimeMillis;
        this.currentSessionStartTimeMillis = loginTimeMillis;
        // 0 means never set, for example a record loaded without this field.
        if (this.firstLoginTimeMillis == 0) { // Should be set on creation, but just in case
            this.firstLoginTimeMillis = loginTimeMillis;
        }
    }

    public void onLogout(long logoutTimeMillis) {
        // 0 marks no open session, so a repeated logout, or a logout after loading without a
        // login, adds nothing.
        if (this.currentSessionStartTimeMillis > 0) { // Ensure logout event follows a valid login
            long sessionDuration = logoutTimeMillis - this.currentSessionStartTimeMillis;
            // A clock step backwards gives a negative duration, which is skipped. Example: start
            // 1000, logout 61000 adds 60000 ms.
            if (sessionDuration > 0) { // Add only positive session durations
                this.totalPlaytimeMillis += sessionDuration;
            }
            this.currentSessionStartTimeMillis = 0; // Reset session start time
        }
    }
}
