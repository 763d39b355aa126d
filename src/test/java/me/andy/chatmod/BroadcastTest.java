/*
 * Drives the mod through a Host on a fresh temporary folder and checks the text that players and
 * the console receive. It covers the cycling auto broadcast, turning it on and off by reload, and
 * a broadcast interval that depends on the player count. It also covers the title, action bar and
 * boss bar packets of each message type, listing and previewing predefined broadcasts, and sending
 * to all players or to one. Timed checks note the output length before waiting, so that only later
 * lines are compared.
 */
package me.andy.chatmod;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The auto broadcast, testbroadcast, bclist, bcshow, bc and bcnow (J5, J9, J12, J13). */
class BroadcastTest {
    @TempDir Path dir;

    /**
     * Every test but the bclist one starts from chatmod.yml text given here.
     */
    private Host start(String chatmodYml) {
        return Host.withoutMotd(dir, chatmodYml);
    }

    @Test
    void autoBroadcastSendsTheMessagesInTurnEveryInterval() throws Exception {
        // With a 1 second interval and two messages, the order must wrap back to the first. Each
        // wait allows 1.5 seconds, a little more than one interval.
        try (Host host = start("broadcast_interval_seconds: 1\nbroadcast_messages:\n  - lines: [one]\n  - lines: [two]\n")) {
            int from = host.output().length();
            // Players receive each message in join order, so Steve's line always comes before
            // Alex's.
            host.run("join Steve", "join Alex");
            assertEquals("[Steve] one\n[Alex] one\n", host.await(from, "[Alex] one\n", 1.5));
            from = host.output().length();
            assertEquals("[Steve] two\n[Alex] two\n", host.await(from, "[Alex] two\n", 1.5));
            from = host.output().length();
            assertEquals("[Steve] one\n[Alex] one\n", host.await(from, "[Alex] one\n", 1.5));
        }
    }

    @Test
    void aReloadTurnsItOnAndOffAndTheIntervalFollowsThePlayerCount() throws Exception {
        // The 300 second base interval is too long to fire during the test. Only the two-player
        // interval of 1 second can produce a ping.
        String settings = "broadcast_interval_seconds: 300\nplayers_2_interval_seconds: 1\nbroadcast_messages:\n  - lines: [ping]\n";
        try (Host host = start("broadcast_enabled: false\n" + settings)) {
            // The rewritten file has no broadcast_enabled key, and the reload is expected to turn
            // broadcasting on.
            host.write("config/chatmod/chatmod.yml", "motd_enabled: false\n" + settings);
            host.run("/cm reload", "join Steve");
            // With one player online, 1.3 seconds pass with no ping, since the 300 second interval
            // applies.
            Thread.sleep(1300);
            assertFalse(host.output().contains("ping"));
            int from = host.output().length();
            // A second player switches to the 1 second interval, so a ping must reach both players
            // within 1.5 seconds.
            host.run("join Alex");
            assertTrue(host.await(from, "[Alex] ping", 1.5).contains("[Steve] ping"));
            host.write("config/chatmod/chatmod.yml", "broadcast_enabled: false\nplayers_2_interval_seconds: 1\nbroadcast_messages:\n  - lines: [ping]\n");
            host.run("/cm reload");
            from = host.output().length();
            Thread.sleep(1300);
            // Only output written after the reload is checked, since earlier pings are expected.
            assertFalse(host.output().substring(from).contains("ping"));
        }
    }

    @Test
    void testBroadcastSendsTheNextMessageAtOnce() {
        try (Host host = start("broadcast_messages:\n  - lines: [first]\n")) {
            host.run("join Steve");
            // The console lines keep their & codes as written; only the player line is the message
            // itself.
            assertEquals("[console] Executing next legacy cycling broadcast message manually...\n[Steve] first\n"
                    + "[console] &aTest legacy broadcast initiated.\n", host.run("/cm testbroadcast"));
            host.write("config/chatmod/chatmod.yml", "broadcast_enabled: false\n");
            host.run("/cm reload");
            assertTrue(host.run("/cm testbroadcast").endsWith("[console] &eLegacy broadcasting is disabled.\n"));
        }
    }

    @Test
    void eachTypeSendsItsPackets() throws Exception {
        // The first TITLE message has a second line set, lines1. ACTION_BAR and BOSSBAR each use
        // two lines, and the last TITLE has a third line meant for the action bar.
        try (Host host = start("broadcast_messages:\n"
                + "  - {type: TITLE, lines: [T1, S1], lines1: [T2], duration_seconds: 1}\n"
                + "  - {type: ACTION_BAR, lines: [A, Sub], duration_seconds: 3}\n"
                + "  - {type: BOSSBAR, lines: [B1, B2], duration_seconds: 1, boss_bar_color: BLUE, boss_bar_overlay: NOTCHED_6}\n"
                + "  - {type: TITLE, lines: [T3, S3, Bar], duration_seconds: 5}\n")) {
            host.run("join Steve");
            int from = host.output().length();
            // The times are in ticks: 1 second of stay is 20, between fades of 10 and 20.
            assertTrue(host.run("/cm testbroadcast").contains("[Steve] (titles) 10 20 20\n[Steve] (title) T1\n[Steve] (subtitle) S1\n"));
            // lines1 follows on its own within 2 seconds, with the same times.
            assertTrue(host.await(from, "(title) T2", 2).endsWith("[Steve] (titles) 10 20 20\n[Steve] (title) T2\n"));
            from = host.output().length();
            // An action bar message also sends a blank title with its second line as subtitle,
            // held 60 ticks (3 seconds) with no fades.
            assertTrue(host.run("/cm testbroadcast").contains("[Steve] (actionbar) A\n[Steve] (titles) 0 60 0\n[Steve] (title)  \n[Steve] (subtitle) Sub\n"));
            // The action bar is sent again, this time with a 20 tick title time.
            assertTrue(host.await(from, "(titles) 0 20 0", 2.5).contains("initiated.\n[Steve] (actionbar) A\n[Steve] (titles) 0 20 0\n"));
            from = host.output().length();
            assertTrue(host.run("/cm testbroadcast").contains("[Steve] (bossbar+ BLUE NOTCHED_6) B1\n"));
            String out = host.await(from, "(bossbar-) B2", 3);
            // The second line's bar appears with the same colour and overlay, together with the
            // line that removes the first bar.
            assertTrue(out.contains("[Steve] (bossbar+ BLUE NOTCHED_6) B2\n") && out.contains("[Steve] (bossbar-) B1\n"), out);
            from = host.output().length();
            assertTrue(host.run("/cm testbroadcast").contains("[Steve] (subtitle) S3\n[Steve] (actionbar) Bar\n"));
            String bars = "initiated.\n[Steve] (actionbar) Bar\n[Steve] (actionbar) Bar\n";
            // A 5 second TITLE repeats its third line on the action bar twice after the start
            // line.
            assertTrue(host.await(from, bars, 5).endsWith(bars), "refreshed at 2 and 4 seconds");
        }
    }

    @Test
    void bclistShowsThePermittedBroadcastsAndBcshowPreviewsOne() {
        try (Host host = new Host(dir)) {
            String out = host.run("/cm bclist");
            // The console, with no permission limits here, sees every predefined broadcast, each
            // with a click that suggests its bc command.
            assertTrue(out.startsWith("[console] &6Available predefined broadcasts:\n[console] &7- &bevent\n"
                    + "    \"- event\" click suggest_command /chatmod bc event  hover Suggest: /chatmod bc event\n"
                    + "[console] &7- &bmaintenance\n"), out);
            host.run("join Alex", "perm Alex chatmod.modinfo true", "perm Alex chatmod.bc.list true");
            out = host.run("as Alex /cm bclist");
            // Alex's two nodes show restart but not maintenance, so each broadcast is shown only
            // if the player may use it.
            assertTrue(out.contains("[Alex] &7- &brestart") && !out.contains("maintenance"), out);
            assertEquals("[console] (tab Server) event maintenance restart\n", host.run("tab console /cm bc "));
            // The preview prints the stored lines with their & codes between a header and a
            // footer, and sends nothing to players.
            assertEquals("[console] &6--- Preview of broadcast 'restart' ---\n[console] &c[Server] &eThe server restarts soon.\n"
                    + "[console] &7Please finish what you are doing.\n[console] &6--- End of preview ---\n", host.run("/cm bcshow restart"));
        }
    }

    @Test
    void bcAndBcnowSendToEveryoneOrToOnePlayer() {
        try (Host host = start("")) {
            host.run("join Steve", "join Alex");
            assertTrue(host.run("/cm bc event").startsWith("[Steve] (titles) 10 100 20\n[Steve] (title) &6&lEvent starting!\n"
                    + "[Steve] (subtitle) &eMeet us at spawn\n[Alex] (titles) 10 100 20\n"));
            // An unknown name gets the same reply as a broadcast the sender may not use.
            assertEquals("[console] ERROR You do not have permission to use the broadcast: nosuch\n", host.run("/cm bc nosuch"));
            // "&=" splits ad hoc text into separate lines.
            assertEquals("[Steve] Hello\n[Steve] world\n[Alex] Hello\n[Alex] world\n[console] &aAd-hoc broadcast action processed.\n",
                    host.run("/cm bcnow chat Hello &= world"));
            assertTrue(host.run("/cm bcnow chat see www.example.com now")
                    .startsWith("[Steve] see www.example.com now\n    \"www.example.com\" click open_url http://www.example.com\n"));
            // A boss bar sent without options comes out as PURPLE with the PROGRESS overlay.
            assertTrue(host.run("/cm bcnow bossbar Boss").startsWith("[Steve] (bossbar+ PURPLE PROGRESS) Boss\n[Alex] (bossbar+ PURPLE PROGRESS) Boss\n"));
            // A player name before the type sends only to that player, and the console gets a
            // confirmation naming them.
            assertEquals("[Alex] (titles) 10 70 20\n[Alex] (title) Hi\n[Alex] (subtitle) there\n[console] &aBroadcast sent to &eAlex&a.\n",
                    host.run("/cm bcnow Alex title Hi &= there"));
            // Text that is only separators leaves no line to send and is refused.
            assertEquals("[console] ERROR Ad-hoc broadcast message cannot be empty.\n", host.run("/cm bcnow chat &="));
            // The empty list entry in the middle becomes a null line, and the expected output
            // shows it skipped.
            host.write("config/chatmod/predefined_broadcasts.yml", "predefined_broadcasts:\n  gap:\n    lines:\n      - Hi\n      -\n      - there\n");
            host.run("/cm reload");
            assertEquals("[Steve] Hi\n[Steve] there\n[Alex] Hi\n[Alex] there\n[console] &aBroadcast action for 'gap' processed.\n",
                    host.run("/cm bc gap"));
        }
    }
}
