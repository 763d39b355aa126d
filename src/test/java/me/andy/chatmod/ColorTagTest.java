/*
 * Checks /cm chatcolor and /tag on two-player Hosts. It covers setting and clearing a colour,
 * setting one for another player, and the colour forms accepted. It also checks that the colour
 * survives a restart on the same folder and that colour nodes decide which colours a player may
 * use. firstLine takes the first output line, the sender's own view of the chat.
 */
package me.andy.chatmod;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** /cm chatcolor and /tag (J16, J17). */
class ColorTagTest {
    @TempDir Path dir;

    private static String firstLine(String out) { return out.lines().findFirst().orElse(""); }

    @Test
    void chatColourIsSetClearedAndSetForOthersAndKeptAcrossRestarts() {
        try (Host host = Host.twoPlayers(dir)) {
            // The colour is stored as a code; red becomes &c in front of the player's later chat.
            assertEquals("[Steve] &aChat colour set.\n", host.run("as Steve /cm chatcolor red"));
            assertEquals("[Steve] Steve &chi", firstLine(host.run("chat Steve hi")));
            assertEquals("[Steve] &aChat colour cleared for &eSteve&a.\n", host.run("as Steve /cm chatcolor"));
            assertEquals("[Steve] Steve hi", firstLine(host.run("chat Steve hi")));
            assertEquals("[Steve] &aChat colour set.\n[Alex] &eYour chat colour was changed by an admin.\n", host.run("as Steve /cm chatcolor blue Alex"));
            assertEquals("[Steve] &cInvalid colour: '&ezz&c'. Use a name (blue), code (b or 1), or hex (14568f).\n", host.run("as Steve /cm chatcolor zz"));
        }
        // A second Host on the same folder stands for a restart; Alex's blue must still apply.
        try (Host host = Host.twoPlayers(dir)) {
            assertEquals("[Steve] Alex &9hi", firstLine(host.run("chat Alex hi")));
            assertTrue(host.read("world/chatmod_chatcolors.json").contains("\"\\u00269\""));
        }
    }

    @Test
    void everyColourFormIsAccepted() {
        try (Host host = Host.twoPlayers(dir)) {
            // Each pair is the typed form and the prefix expected on chat. A single code, an
            // &-code, #hex, bare hex and "player" are tested; "player" gives Steve's head.
            String[][] forms = {{"c", "&c"}, {"&c", "&c"}, {"#ff8800", "&#ff8800"}, {"ff8800", "&#ff8800"}, {"player", "<head Steve>"}};
            for (String[] form : forms) {
                host.run("as Steve /cm chatcolor " + form[0]);
                assertEquals("[Steve] Steve " + form[1] + "hi", firstLine(host.run("chat Steve hi")), form[0]);
            }
        }
    }

    @Test
    void colourNodesDecideWhichColoursAPlayerMayUse() {
        try (Host host = Host.twoPlayers(dir)) {
            host.run("perm Alex chatmod.modinfo true");
            // With only modinfo, Alex cannot reach chatcolor at all, so the command parser rejects
            // it.
            assertEquals("[Alex] &cIncorrect argument for command at position 3: cm <--[HERE]\n", host.run("as Alex /cm chatcolor red"));
            // chatcolor.self plus one colour node permits only that colour.
            host.run("perm Alex chatmod.chatcolor.self true", "perm Alex chatmod.chatcolor.red true");
            assertEquals("[Alex] &aChat colour set.\n", host.run("as Alex /cm chatcolor red"));
            assertEquals("[Alex] &cYou don't have permission to use that colour.\n", host.run("as Alex /cm chatcolor blue"));
            // Without the right to set others' colours, "red Steve" is read as one colour and
            // rejected.
            assertEquals("[Alex] &cInvalid colour: '&ered Steve&c'. Use a name (blue), code (b or 1), or hex (14568f).\n",
                    host.run("as Alex /cm chatcolor red Steve"));
        }
    }

    @Test
    void tagSendsALineToEveryone() {
        try (Host host = Host.twoPlayers(dir)) {
            assertEquals("[Steve] <Steve> @Alex hello\n[Alex] <Steve> @Alex hello\n[Steve] &aTagged message sent.\n",
                    host.run("as Steve /tag Alex hello"));
            // Run from the console, /tag has no sender player and is refused.
            assertEquals("[console] ERROR A player is required to run this command here\n", host.run("/tag Alex"));
            assertEquals("[Steve] &cNo player was found\n", host.run("as Steve /tag Nobody hi"));
        }
    }
}
