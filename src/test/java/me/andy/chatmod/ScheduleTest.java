/*
 * Checks /cm time, which sends a broadcast later or several times over an interval, and keeps
 * pending sends in scheduled_broadcasts.yml. Tests compare the printed output from a recorded
 * length onward and wait for expected text with Host.await. A restart is made by opening a new
 * Host on the same folder, so the saved file is read again.
 */
package me.andy.chatmod;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** /cm time: delayed and repeated sends, kept in scheduled_broadcasts.yml across a restart (J14). */
class ScheduleTest {
    private static final String TASKS = "config/chatmod/scheduled_broadcasts.yml";

    @TempDir Path dir;

    @Test
    void aDelayedBroadcastPreviewsToTheSenderAndReachesEveryoneOnceLater() throws Exception {
        try (Host host = Host.twoPlayers(dir)) {
            // The sender alone gets a preview at once, plus the delay notice. Alex gets nothing
            // until the delay passes.
            String out = host.run("as Steve /cm time 1s bc restart");
            assertTrue(out.startsWith("[Steve] &c[Server] &eThe server restarts soon.\n[Steve] &7Please finish what you are doing.\n"
                    + "[Steve] &eThis broadcast will be sent globally in 1s.\n"), out);
            assertFalse(out.contains("[Alex]"), out);
            int from = host.output().length();
            host.await(from, "[Alex] &7Please", 2);
            // Waits past the arrival so that a second, unwanted send would show up in the compared
            // output.
            Thread.sleep(1200);
            assertEquals("[Steve] &c[Server] &eThe server restarts soon.\n[Steve] &7Please finish what you are doing.\n"
                    + "[Alex] &c[Server] &eThe server restarts soon.\n[Alex] &7Please finish what you are doing.\n",
                    host.output().substring(from));
            // A finished task is removed from the file.
            assertFalse(host.read(TASKS).contains("task_id"));
        }
    }

    @Test
    void theCountSendsNowAndThenTheRestOverTheInterval() throws Exception {
        try (Host host = Host.twoPlayers(dir)) {
            // A count of 0 still sends once now, and once more after the 1s interval, which the
            // next assertion waits for.
            assertTrue(host.run("/cm time 1s often 0 bcnow chat zero").startsWith("[Steve] zero\n[Alex] zero\n"));
            int from = host.output().length();
            assertEquals("[Steve] zero\n[Alex] zero\n", host.await(from, "[Alex] zero\n", 1.5));
            from = host.output().length();
            // With a count of 3, the first send happens now and two are left in the file.
            // %countdown% reads 2s here, then 1s and 0s on the later sends.
            assertTrue(host.run("/cm time 2s often 3 bcnow chat left %countdown%").startsWith("[Steve] left 2s\n"));
            assertTrue(host.read(TASKS).contains("remaining_global_broadcasts_in_sequence: 2"));
            String out = host.await(from, "[Alex] left 0s", 3);
            assertTrue(out.contains("[Alex] left 1s\n") && out.contains("[Alex] left 0s\n"), out);
            // 5000 repeats do not fit in 1s: the immediate send still happens, then comes the
            // error, then the processed notice.
            assertEquals("[Steve] x\n[Alex] x\n[Steve] &cError: Interval too short for the number of repeats.\n"
                    + "[Steve] &aAd-hoc broadcast action processed.\n", host.run("as Steve /cm time 1s often 5000 bcnow chat x"));
        }
    }

    @Test
    void aBadIntervalIsRefusedAndNothingIsSent() {
        try (Host host = Host.twoPlayers(dir)) {
            // Neither a zero interval nor unreadable text is accepted. Nothing is broadcast, and
            // only the error and the processed notice reach Steve.
            for (String interval : new String[] {"0s", "soon"}) {
                assertEquals("[Steve] &cError: Invalid or zero interval for delayed broadcast.\n"
                        + "[Steve] &aBroadcast action for 'restart' processed.\n", host.run("as Steve /cm time " + interval + " bc restart"));
            }
            assertFalse(host.run("/cm time 0s bc restart").contains("[Alex]"));
            // The same refusal is logged as a warning.
            assertTrue(host.log().contains("WARN chatmod - [ChatMod] Error: Invalid or zero interval for delayed broadcast."));
        }
    }

    @Test
    void pendingSendsResumeAfterARestartAndOverdueOnesAreDropped() throws Exception {
        try (Host host = Host.twoPlayers(dir)) {
            host.run("/cm time 3s often 4 bcnow chat resumed");
            // Four sends over 3s: one goes out now, and the rest are saved with their lines.
            assertTrue(host.read(TASKS).contains("- resumed"));
        }
        try (Host host = new Host(dir)) {
            host.run("join Steve");
            Thread.sleep(3300);
            // split with limit -1 keeps trailing empty parts, so the number of parts minus one
            // counts every "Executing task". Three means the three saved sends ran after the
            // restart.
            assertEquals(3, host.log().split("Executing task", -1).length - 1);
            assertTrue(host.output().endsWith("[Steve] resumed\n"));
            assertFalse(host.read(TASKS).contains("task_id"));
            // Times of 1 ms after the epoch are long past, so the next start should drop this task
            // without sending it.
            host.write(TASKS, "scheduled_tasks:\n- {task_id: old, message_lines: [stale], adhoc_broadcast_type: CHAT, "
                    + "remaining_global_broadcasts_in_sequence: 1, next_execution_time_epoch_millis: 1, final_execution_time_epoch_millis: 1}\n");
        }
        try (Host host = new Host(dir)) {
            host.run("join Steve");
            Thread.sleep(300);
            assertFalse(host.output().contains("stale"));
            assertFalse(host.read(TASKS).contains("old"));
        }
    }
}
