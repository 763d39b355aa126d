/*
 * Checks what the mod does on start and on join. This covers the config and info files it creates,
 * the commands it registers, the MOTD and saved playtime, /cm testmotd, /cm reload, migration of
 * older JSON files to YAML, and data generation. A restart closes one Host and opens another on
 * the same temporary folder, so whatever the first wrote to disk is what the second reads.
 */
package me.andy.chatmod;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.StandIn;

/** Start-up files, join MOTD and playtime, testmotd, reload, data generation (J1, J2, J7, J8, J19). */
class StartTest {
    @TempDir Path dir;

    /**
     * Reads a file bundled under /defaults/ on the test classpath, which is the text the first
     * start is expected to copy unchanged.
     */
    private static String bundled(String name) throws Exception {
        try (InputStream in = StartTest.class.getResourceAsStream("/defaults/" + name)) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    @Test
    void firstStartCreatesFilesAndCommandsAndASecondStartReadsEdits() throws Exception {
        try (Host host = new Host(dir)) {
            for (String name : new String[] {"chatmod.yml", "placeholders.yml", "predefined_broadcasts.yml"}) {
                assertEquals(bundled(name), host.read("config/chatmod/" + name));
            }
            assertTrue(Files.exists(host.file("config/chatmod_info/example.yml")));
            assertTrue(Files.exists(host.file("config/chatmod_info/help.yml")));
            // Each primary name and each alias has its own literal node at the dispatcher root.
            for (String command : new String[] {"example", "ex", "help", "h", "cm", "chatmod", "tag", "modinternal"}) {
                assertNotNull(host.standIn.server().getCommands().getDispatcher().getRoot().getChild(command), command);
            }
            String help = host.run("/cm");
            assertTrue(help.contains("[console] &6&m                    &r  &6ChatMod Helpful Commands:"), help);
            // The edit is made while the first Host runs, and only the second start must pick it
            // up.
            host.write("config/chatmod/chatmod.yml", host.read("config/chatmod/chatmod.yml").replace("Our Amazing", "Edited"));
        }
        try (Host host = new Host(dir)) {
            assertTrue(host.run("join Steve").contains("&bWelcome, Steve to Edited Server!"));
        }
    }

    @Test
    void joinSendsTheFirstMotdAndPlaytimeIsKeptAcrossRestarts() throws Exception {
        try (Host host = new Host(dir)) {
            String motd = host.run("join Steve op");
            assertTrue(motd.contains("[Steve]         &bWelcome, Steve to Our Amazing Server!"), motd);
            assertTrue(motd.contains("[Steve] &7Your total playtime: &e0s"));
            // The MOTD holds a quoted yyyy-MM-dd HH:mm timestamp with a trailing space, followed
            // by a hover text.
            assertTrue(motd.matches("(?s).*\"\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d \" hover We're glad to see you again!.*"), motd);
            // Staying online just over a second makes the saved playtime at least 1100 ms.
            Thread.sleep(1100);
            host.run("leave Steve");
        }
        try (Host host = new Host(dir)) {
            // The greedy leading (?s).* makes the capture take the last totalPlaytimeMillis in the
            // file. With one player, that is Steve's.
            long saved = Long.parseLong(host.read("world/chatmod_playerdata.json")
                    .replaceAll("(?s).*\"totalPlaytimeMillis\": (\\d+).*", "$1"));
            assertTrue(saved >= 1100, "saved " + saved);
            String motd = host.run("join Steve");
            long shown = Long.parseLong(motd.replaceAll("(?s).*Your total playtime: &e(\\d+)s.*", "$1"));
            // Whole seconds are shown, so they must land within a second of the saved
            // milliseconds. For example, a saved 1180 shown as 1 gives |1000 - 1180| = 180.
            assertTrue(Math.abs(shown * 1000 - saved) <= 1000, motd + " saved " + saved);
        }
    }

    @Test
    void motdDisabledOrEmptySendsNothing() {
        Host.write(dir.resolve("config/chatmod/chatmod.yml"), "motd_enabled: false\n");
        try (Host host = new Host(dir)) {
            // With the MOTD off, joining prints nothing at all, and testmotd says why.
            assertEquals("", host.run("join Steve op"));
            assertTrue(host.run("as Steve /cm testmotd").contains("[Steve] &eMOTD is disabled."));
            // With the MOTD turned on but an empty message list, a join again prints nothing, and
            // testmotd gives a different reason.
            host.write("config/chatmod/chatmod.yml", "motd_enabled: true\nmotd_messages: []\n");
            host.run("/cm reload");
            assertEquals("", host.run("join Alex"));
            assertTrue(host.run("as Steve /cm testmotd").contains("[Steve] &eNo MOTD messages configured."));
        }
    }

    @Test
    void testMotdSendsTheMotdToAPlayerAndRefusesTheConsole() {
        try (Host host = new Host(dir)) {
            host.run("join Steve op");
            String out = host.run("as Steve /cm testmotd");
            assertTrue(out.startsWith("[Steve] Testing MOTD...\n[Steve] -----"), out);
            assertTrue(out.contains("Welcome, Steve") && out.endsWith("[Steve] &aMOTD sent to you.\n"), out);
            // The heading is printed before the console is refused for lacking a player.
            assertEquals("[console] Testing MOTD...\n[console] ERROR Cannot test MOTD from console as it requires a player context.\n",
                    host.run("/cm testmotd"));
        }
    }

    @Test
    void reloadRereadsConfigBroadcastsAndInfoFiles() {
        try (Host host = new Host(dir)) {
            host.run("join Steve op");
            // motd_enabled is left out here, yet testmotd sends the new line, so the MOTD counts
            // as on when the key is absent.
            host.write("config/chatmod/chatmod.yml", "motd_messages:\n  - lines: [\"New motd line\"]\n");
            host.write("config/chatmod/predefined_broadcasts.yml", "predefined_broadcasts:\n  fresh:\n    lines: [x]\n");
            // Replacing the page heading gives a line that /example can show only after the reload
            // reads the file again.
            host.write("config/chatmod_info/example.yml", host.read("config/chatmod_info/example.yml")
                    .replace("&+&bExample - Page 1", "&bReloaded page line"));
            String out = host.run("/cm reload");
            assertTrue(out.startsWith("[console] Reloading ChatMod configuration...\n[console] &aChatMod configurations"), out);
            assertTrue(host.run("as Steve /cm testmotd").contains("[Steve] New motd line"));
            assertTrue(host.run("/cm bclist").contains("[console] &7- &bfresh"));
            assertTrue(host.run("as Steve /example").contains("[Steve] &bReloaded page line"));
        }
    }

    @Test
    void legacyJsonFilesAreMigratedToYaml() throws Exception {
        // The older JSON files use camelCase keys, and the first start rewrites them as snake_case
        // YAML; for example, motdMessages becomes motd_messages.
        Host.write(dir.resolve("config/chatmod/chatmod.json"),
                "{\"motdEnabled\": true, \"motdMessages\": [{\"lines\": [\"Hi %player%\"]}], \"broadcastIntervalSeconds\": 60,"
                + " \"playerCountIntervals\": [{\"minPlayers\": 1, \"intervalSeconds\": 1}], \"broadcastMessages\":"
                + " [{\"type\": \"TITLE\", \"lines\": [\"Screen A\"], \"extraLineSets\": [[\"Screen B\"]], \"durationSeconds\": 1}]}");
        Host.write(dir.resolve("config/chatmod/predefined_broadcasts.json"),
                "{\"predefinedBroadcasts\": {\"serverRestart\": {\"lines\": [\"Restart soon\"], \"permissionRequired\": false}}}");
        Host.write(dir.resolve("config/chatmod/placeholders.json"), "{\"customPlaceholders\": {\"discordLink\": {\"hoverText\": \"x\"}}}");
        Host.write(dir.resolve("config/chatmod_info/rules.json"),
                "{\"working\": true, \"aliases\": [\"/rules\"], \"permissionRequired\": false, \"pages\": {\"page1\": [\"Rule one\"], \"staffNotes\": [\"Note\"]}}");
        try (Host host = new Host(dir)) {
            assertTrue(host.run("join Steve op").startsWith("[Steve] Hi Steve\n"));
            String yml = host.read("config/chatmod/chatmod.yml");
            assertTrue(yml.contains("motd_messages:") && yml.contains("broadcast_interval_seconds: 60"), yml);
            // A migrated info file's JSON is kept under a .migrated name next to the new YAML.
            assertTrue(Files.exists(host.file("config/chatmod_info/rules.json.migrated")));
            assertTrue(host.read("config/chatmod_info/rules.yml").contains("permission_required: false"));
            assertTrue(host.read("config/chatmod/placeholders.yml").contains("discordLink:"));
            assertTrue(host.run("as Steve /rules").contains("[Steve] Rule one\n"));
            // Sections beyond page1 survive the migration and stay reachable through display.
            assertTrue(host.run("as Steve /modinternal display rules staffNotes").contains("[Steve] Note\n"));
            // Predefined names are listed lowercased, yet /cm bc still takes the original
            // camelCase name.
            assertTrue(host.run("/cm bclist").contains("&bserverrestart"));
            assertTrue(host.run("/cm bc serverRestart").contains("[Steve] Restart soon\n"));
            int from = host.output().length();
            String titles = host.await(from, "(title) Screen B", 10); // the 1 s interval, not the 60 s one
            // Both line sets of the one TITLE broadcast are sent, Screen A before Screen B.
            assertTrue(titles.matches("(?s).*\\(title\\) Screen A\n.*\\(title\\) Screen B\n.*"), titles);
        }
    }

    @Test
    void dataGenerationCreatesThePack() {
        // The StandIn is never started here. Data generation alone yields one pack directory and
        // writes no config folder.
        var packs = new StandIn(dir).dataGen();
        assertEquals(1, packs.size());
        assertTrue(Files.isDirectory(packs.get(0).path()));
        assertFalse(Files.exists(dir.resolve("config/chatmod")));
    }
}
