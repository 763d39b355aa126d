package me.andy.chatmod.scheduler;

import java.util.List;
import java.util.UUID;

/**
 * Structure for storing the complete data of a scheduled broadcast task persistently.
 */
public class ScheduledBroadcastTaskData {
    public String taskId;                       // Unique identifier for this send task
    public List<String> messageLines;          // The resolved message lines for this send event
    public String predefinedBroadcastName;     // Name if this was based on a predefined broadcast
    public String adhocBroadcastType;          // Type if this was an ad-hoc send event
    public long initialDelayMillis;            // Original delay for this send event
    public long repeatIntervalMillis;          // Repeat interval if this event is part of a repeating global task
    public int totalGlobalBroadcastsInSequence; // Total global repetitions for this sequence
    public int remainingGlobalBroadcastsInSequence; // Remaining global repetitions
    /**
     * Epoch milliseconds do not depend on time zone. The zone used is recorded separately in
     * serverTimezoneIdUsedForScheduling.
     */
    public long nextExecutionTimeEpochMillis;   // Timestamp for the next scheduled global execution
    public long finalExecutionTimeEpochMillis;  // Timestamp for the last scheduled execution in this series
    /**
     * This is a plain string zone ID. It is stored only and is not checked here.
     */
    public String serverTimezoneIdUsedForScheduling;
    public UUID scheduledByPlayerUUID;

    // Default constructor
    public ScheduledBroadcastTaskData() {}

    /**
     * Stores every argument as given with no validation. messageLines keeps the caller's list
     * itself, so later changes to that list show up here.
     */
    public ScheduledBroadcastTaskData(String taskId, List<String> messageLines,
                                      String predefinedBroadcastName, String adhocBroadcastType,
                                      long initialDelayMillis,
                                      long repeatIntervalMillis, int totalGlobalBroadcastsInSequence, int remainingGlobalBroadcastsInSequence,
                                      long nextExecutionTimeEpochMillis, long finalExecutionTimeEpochMillis,
                                      String serverTimezoneIdUsedForScheduling, UUID scheduledByPlayerUUID) {
        this.taskId = taskId;
        this.messageLines = messageLines;
        this.predefinedBroadcastName = predefinedBroadcastName;
        this.adhocBroadcastType = adhocBroadcastType;
        this.initialDelayMillis = initialDelayMillis;
        
        this.repeatIntervalMillis = repeatIntervalMillis;
        this.totalGlobalBroadcastsInSequence = totalGlobalBroadcastsInSequence;
        this.remainingGlobalBroadcastsInSequence = remainingGlobalBroadcastsInSequence;
        
        this.nextExecutionTimeEpochMillis = nextExecutionTimeEpochMillis;
        this.finalExecutionTimeEpochMillis = finalExecutionTimeEpochMillis;
        this.serverTimezoneIdUsedForScheduling = serverTimezoneIdUsedForScheduling;
        this.scheduledByPlayerUUID = scheduledByPlayerUUID;
    }
}
