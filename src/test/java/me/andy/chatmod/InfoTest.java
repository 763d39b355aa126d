/*
 * Checks the help pages, /cm create and list, and the info-file commands by running console lines
 * through a Host and comparing what each receiver is sent, prefixed with its name in brackets.
 * Every test opens a Host on JUnit's fresh temporary folder inside try-with-resources, so the
 * bundled example and help files exist from the start. Closing the Host stops the server and
 * restores System.err before the next test. Most tests use Host.twoPlayers, where Steve is an
 * operator and Alex is not.
 */
package me.andy.chatmod;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Help pages, /cm create and list, and the info-file commands (J6, J10, J11). */
class InfoTest {
    /**
     * Alex gets this text both when he lacks the permission node guarding a command and when the
     * file is switched off, so a hidden command reads the same as a missing one. Position 0 means
     * the parse failed on the first word.
     */
    private static final String UNKNOWN = "&cUnknown command at position 0: <--[HERE]\n";

    @TempDir Path dir;

    @Test
    void helpPagesGoToTheConsoleAndToPlayers() {
        try (Host host = Host.twoPlayers(dir)) {
            assertTrue(host.run("/cm").contains("[console] &a/chatmod create 'name'\n"));
            assertTrue(host.run("as Steve /chatmod").contains("[Steve] &a/chatmod create 'name'\n"));
            assertTrue(host.run("/modinternal page 2").contains("[console] &eInfo Commands Setup:\n"));
            assertTrue(host.run("/modinternal page 4").contains("[console] &6&m                    &r  &6ChatMod Help (Page 4/4)"));
            // The page argument is capped at 4, the page count. Position 17 is the index of the 5
            // in the input without its leading slash ("modinternal page " is 17 characters), and
            // the ten characters before it are echoed ahead of <--[HERE].
            assertEquals("[console] ERROR Integer must not be more than 4, found 5 at position 17: ...rnal page <--[HERE]\n",
                    host.run("/modinternal page 5"));
        }
    }

    @Test
    void createMakesAFileAndACommandAndListShowsAliases() {
        try (Host host = Host.twoPlayers(dir)) {
            // The name is lowercased: "Rules" gives rules.yml and the command /rules.
            assertTrue(host.run("/cm create Rules").startsWith("[console] &aInfo file 'rules.yml' created with command /rules.\n"));
            assertTrue(Files.exists(host.file("config/chatmod_info/rules.yml")));
            assertTrue(host.run("as Steve /rules").contains("[Steve] &7This is a newly created info file.\n"));
            String failed = "[console] ERROR Failed to create info file for '%s'. It might already exist or the name is invalid.\n";
            // Three refusals share one message: rules now exists, ex is already an alias of
            // /example, and a.b holds a dot.
            for (String name : new String[] {"rules", "ex", "a.b"}) assertEquals(String.format(failed, name), host.run("/cm create " + name));
            // The bundled example and help files are listed beside the new one, each primary
            // command followed by its alias, in this order.
            assertEquals("[console] &6Available info file commands (lowercase):\n[console] - /example (alias: /ex)\n"
                    + "[console] - /help (alias: /h)\n[console] - /rules\n", host.run("/cm list"));
        }
    }

    @Test
    void infoCommandsPageAndTheirSettingsChange() {
        try (Host host = Host.twoPlayers(dir)) {
            host.run("/cm create rules");
            // A new file has two pages, so page 9 is refused with the range 1-2.
            assertTrue(host.run("as Steve /rules 2").contains("[Steve] &7This is the second page.\n"));
            assertEquals("[Steve] &cPage 9 not found for /rules. Valid pages: 1-2.\n", host.run("as Steve /rules 9"));
            // Permission toggles: the first call turns it on with the node chatmod.info.rules, and
            // the second call below turns it off again. Setting a node turns it back on with that
            // node.
            assertTrue(host.run("as Steve /rules permission").contains("is now ENABLED. Node: chatmod.info.rules"));
            assertEquals("[Alex] " + UNKNOWN, host.run("as Alex /rules"));
            host.run("as Steve /rules permission");
            assertTrue(host.run("as Alex /rules").contains("[Alex] &7This is a newly created info file."));
            assertTrue(host.run("as Steve /rules permission set my.node").contains("set to 'my.node'. Permission requirement is now ENABLED."));
            host.run("perm Alex my.node true");
            assertTrue(host.run("as Alex /rules").contains("[Alex] &7This is a newly created info file."));
            // work toggles the file's working flag. While it is off, Alex gets the unknown-command
            // reply, and Steve, the operator, gets the disabled notice instead of the page.
            assertEquals("[Steve] Info file '/rules' is now disabled.\n", host.run("as Steve /rules work"));
            assertEquals("[Alex] " + UNKNOWN, host.run("as Alex /rules"));
            assertEquals("[Steve] &eCommand '/rules' is currently disabled.\n[Steve] &eUse &a/rules work &eto toggle its status.\n",
                    host.run("as Steve /rules"));
            assertEquals("[Steve] Info file '/rules' is now enabled.\n", host.run("as Steve /rules work"));
            assertTrue(host.run("as Alex /rules").contains("[Alex] &7This is a newly created info file."));
        }
    }

    @Test
    void aliasesAreAddedAndRemovedWithTheirRefusals() {
        try (Host host = Host.twoPlayers(dir)) {
            host.run("/cm create rules");
            assertEquals("[Steve] Alias '/r' added for '/rules'.\n", host.run("as Steve /rules alias add r"));
            assertTrue(host.run("as Steve /r").contains("[Steve] &7This is a newly created info file."));
            // Quotes, the leading slash and case are ignored when matching, so "/R" hits the /r
            // added above.
            assertEquals("[Steve] &cAlias '/r' already exists for '/rules'.\n", host.run("as Steve /rules alias add \"/R\""));
            assertEquals("[Steve] &cAlias or command '/ex' is already in use globally (maps to '/example').\n", host.run("as Steve /rules alias add ex"));
            assertEquals("[Steve] &cCannot remove the primary command name using alias remove.\n", host.run("as Steve /rules alias remove rules"));
            assertEquals("[Steve] &cAlias '/zz' not found for '/rules'.\n", host.run("as Steve /rules alias remove zz"));
            assertEquals("[Steve] Alias '/r' removed from '/rules'.\n", host.run("as Steve /rules alias remove r"));
            // After the removal, the primary name is the only entry left in the saved aliases
            // list.
            assertTrue(host.read("config/chatmod_info/rules.yml").contains("aliases:\n- /rules\npermission_required"));
        }
    }

    @Test
    void visibilityFollowsTheFileAfterEachReload() {
        try (Host host = Host.twoPlayers(dir)) {
            String example = host.read("config/chatmod_info/example.yml");
            // The file is edited on disk and read again only on /cm reload. The second edit
            // restores the original text, and the alias /ex comes back with it.
            host.write("config/chatmod_info/example.yml", example.replace("working: true", "working: false"));
            host.run("/cm reload");
            assertEquals("[Alex] " + UNKNOWN, host.run("as Alex /example"));
            host.write("config/chatmod_info/example.yml", example);
            host.run("/cm reload");
            assertTrue(host.run("as Steve /ex").contains("[Steve] &7This is an example info file to demonstrate features.\n"));
        }
    }

    @Test
    void displayShowsASectionAndHelpItsMainSection() {
        try (Host host = Host.twoPlayers(dir)) {
            // display prints one named section of a file. An unknown file name gives an error
            // message rather than the unknown-command reply.
            assertTrue(host.run("as Steve /modinternal display example page2").startsWith("[Steve]           &bExample - Page 2 Chat formatting\n"));
            assertEquals("[Steve] &cError: Info file 'nosuch' not found or loaded.\n", host.run("as Steve /modinternal display nosuch x"));
            assertTrue(host.run("as Alex /h").startsWith("[Alex]                  &bServer Help Gateway\n"));
            // Links in the help file's main section run /modinternal display for a section, shown
            // here as a click action and a hover text.
            assertTrue(host.run("as Alex /help").contains("\"Rules\" click run_command /modinternal display help rules_section hover View the server rules"));
        }
    }
}
