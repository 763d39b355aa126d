package me.andy.chatmod.scheduler;

import java.util.ArrayList;
import java.util.List;

/**
 * Main store class for serialization, holding a list of all scheduled broadcast tasks.
 */
public class ScheduledBroadcastsStore {
    /**
     * Public so a serializer can fill it. A load can leave it null, which getScheduledTasks guards
     * against.
     */
    public List<ScheduledBroadcastTaskData> scheduled_tasks;

    // Default constructor, starts with an empty task list
    public ScheduledBroadcastsStore() {
        this.scheduled_tasks = new ArrayList<>();
    }

    public List<ScheduledBroadcastTaskData> getScheduledTasks() {
        // On null this returns a new empty list that is not stored, so anything added to it is
        // lost.
        return (this.scheduled_tasks == null) ? new ArrayList<>() : this.scheduled_tasks;
    }
}
