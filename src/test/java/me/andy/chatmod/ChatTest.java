/*
 * Runs two-player Hosts and checks how chat lines reach players. It covers the click and hover on
 * sender names, hover profiles chosen by permission, colour and format codes kept or stripped by
 * permission, and @tags with their sounds. It also covers item, sprite, head and custom bracket
 * placeholders, and the relay listeners. Most checks use steveSees to take just the message text
 * from Steve's last line.
 */
package me.andy.chatmod;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Chat delivery, decoration and the relay API (J3, J4, J18). */
class ChatTest {
    /**
     * The extra line attached to Alex's name: a click that suggests /msg and a hover with his
     * head. The %ecobal_…% and %luckperms:…% tokens stay literal in this setup.
     */
    private static final String ALEX_NAME = "    \"Alex\" click suggest_command /msg Alex hover <head Alex> &bAlex&r"
            + " | &6Balance: &e%ecobal_balance_formatted%&r | &9Rank: &7%luckperms:primary_group_name%\n";

    @TempDir Path dir;

    /** The message part of what Steve receives, without the name. */
    private static String steveSees(String out) {
        // Takes the last line Steve got, so earlier sounds or lines do not matter. A test fails
        // outright if Steve got nothing.
        String line = out.lines().filter(l -> l.startsWith("[Steve] ")).reduce((a, b) -> b).orElseThrow();
        // "[Steve] " is 8 characters, so the search for a space starts after it and skips the
        // sender name. For example, "[Steve] Alex hello" gives "hello".
        return line.substring(line.indexOf(' ', 8) + 1);
    }

    @Test
    void chatGoesToEveryoneWithTheNameHoverAndIsLogged() {
        try (Host host = Host.twoPlayers(dir)) {
            // Every player, the sender included, gets the same line followed by the name's click
            // and hover line.
            assertEquals("[Steve] Alex hello\n" + ALEX_NAME + "[Alex] Alex hello\n" + ALEX_NAME, host.run("chat Alex hello"));
            assertTrue(host.log().contains("INFO chatmod - <Alex> hello"));
            host.write("config/chatmod/chatmod.yml", "motd_enabled: false\nlog_chat_to_console: false\n");
            host.run("/cm reload", "chat Alex quiet");
            // Chat is logged with an INFO "<name> text" line only while log_chat_to_console is on.
            assertFalse(host.log().contains("<Alex> quiet"));
        }
    }

    @Test
    void theFirstHoverProfileThePlayerHoldsWins() {
        try (Host host = Host.twoPlayers(dir)) {
            host.run("perm Steve chatmod.hover.admin true");
            String out = host.run("chat Steve hi");
            // Holding chatmod.hover.admin swaps Steve's hover for the admin profile, whose click
            // runs /profile instead of /msg.
            assertTrue(out.contains("\"Steve\" click suggest_command /profile Steve hover <head Steve> &c[ADMIN] &bSteve"), out);
            assertTrue(out.contains("&7World: &fminecraft:overworld"), out);
        }
    }

    @Test
    void colourAndFormatCodesFollowPermissions() {
        try (Host host = Host.twoPlayers(dir)) {
            // Steve keeps his codes, and the current colour is repeated before the bold code.
            assertEquals("&cred &c&lbold", steveSees(host.run("chat Steve &cred &lbold")));
            // Alex has no chat code nodes, so colour, format and hex codes are all removed. The
            // trailing space is left where the hex code was.
            assertEquals("red bold ", steveSees(host.run("chat Alex &cred &lbold &#00ff00")));
            host.run("perm Alex chatmod.chat.color true");
            // The colour node keeps &c but not &l, so colour and format are allowed separately.
            assertEquals("&cred bold", steveSees(host.run("chat Alex &cred &lbold")));
        }
    }

    @Test
    void tagsPingThePlayersNamed() {
        try (Host host = Host.twoPlayers(dir)) {
            String out = host.run("chat Steve hey @Alex");
            // The tagged player is sent the pling sound before the chat line itself.
            assertTrue(out.startsWith("[Alex] (sound) minecraft:block.note_block.pling\n"), out);
            assertEquals("hey &e@Alex", steveSees(out));
            assertTrue(out.contains("\"@Alex\" click suggest_command /msg Alex hover <head Alex> &bAlex&r | &6Balance"), out);
            // @everyone plays the experience orb sound to both players and is shown in &c,
            // followed by a reset.
            out = host.run("chat Steve @everyone look");
            assertTrue(out.contains("[Steve] (sound) minecraft:entity.experience_orb.pickup\n[Alex] (sound) minecraft:entity.experience_orb.pickup"));
            assertEquals("&c@everyone&r look", steveSees(out));
            // A name with no online player stays plain, with no highlight.
            assertEquals("@Nobody", steveSees(host.run("chat Steve @Nobody")));
            // Alex lacks the tag nodes, so his tags make no sound and lose their @.
            out = host.run("chat Alex @Steve @everyone");
            assertFalse(out.contains("(sound)"), out);
            assertEquals("Steve everyone", steveSees(out));
            // A lone & and the @ are both stripped, leaving "me everyone go".
            assertEquals("me everyone go", steveSees(host.run("chat Alex me & @everyone go")));
            // An unknown code such as &z is removed along with the @.
            assertEquals("everyone hi", steveSees(host.run("chat Alex &z@everyone hi")));
            // The codes before @everyone are dropped, and the highlight's own &c and reset replace
            // them.
            assertEquals("&c@everyone&r yo", steveSees(host.run("chat Steve &a&l&o&n&m@everyone yo")));
        }
    }

    @Test
    void itemPlaceholdersShowTheHeldItem() {
        try (Host host = Host.twoPlayers(dir)) {
            // Steve now holds 3 diamonds; Alex holds nothing.
            host.run("give Steve minecraft:diamond 3");
            String out = host.run("chat Steve see [item]");
            // [item] becomes the item name in brackets, and its hover carries the count and item
            // id.
            assertEquals("see &8[&fDiamond&8]", steveSees(out));
            assertTrue(out.contains("    \"Diamond\" hover item 3 minecraft:diamond \"Diamond\""), out);
            // [#item] gives the sprite and the bracketed name; [##item] gives the sprite alone.
            assertEquals("<sprite minecraft:item/diamond> &8[&fDiamond&8]&r <sprite minecraft:item/diamond>",
                    steveSees(host.run("chat Steve [#item] [##item]")));
            // With no held item, [item] stays as written. [item:1] is not a known form and stays
            // too.
            assertEquals("[item]", steveSees(host.run("chat Alex [item]")));
            assertEquals("[item:1]", steveSees(host.run("chat Steve [item:1]")));
        }
    }

    @Test
    void customPlaceholdersSpritesAndHeads() {
        try (Host host = Host.twoPlayers(dir)) {
            // [spawn] is a custom placeholder with a run_command click and its own hover.
            String out = host.run("chat Steve go [spawn]");
            assertEquals("go [&bspawn&r]", steveSees(out));
            assertTrue(out.contains("    \"[spawn]\" click run_command /spawn hover &bClick me to teleport to spawn."), out);
            // Alex's [example] is expected to leave nothing at all.
            assertEquals("", steveSees(host.run("chat Alex [example]")));
            // [#playerhead] is the sender's head. [@Alex] is the name with a hover, [#@Alex] adds
            // the head, and [##@Alex] is the head alone. [#fire] goes through the sprites.yml
            // alias to minecraft:fire.
            out = host.run("chat Steve [#playerhead] [@Alex] [#@Alex] [##@Alex] [#fire]");
            assertEquals("<head Steve> &aAlex&r <head Alex> &aAlex&r <head Alex> <sprite minecraft:fire>", steveSees(out));
            assertTrue(out.contains("    \"<head Alex> Alex\" click suggest_command /msg Alex hover <head Alex> &bAlex"), out);
            // The same sprite from Alex is expected to come out empty.
            assertEquals("", steveSees(host.run("chat Alex [#fire]")));
        }
    }

    @Test
    void relayListenersGetEachChatAndEachChatBroadcast() {
        List<String> seen = new CopyOnWriteArrayList<>();
        // The listeners are registered before the Host starts, so they see everything it sends.
        Broadcaster.registerChatRelayListener((name, display, plain) -> seen.add(name + "|" + display.getString() + "|" + plain));
        Broadcaster.registerBroadcastRelayListener(text -> seen.add("bc|" + text));
        try (Host host = Host.twoPlayers(dir)) {
            host.run("chat Alex &chello", "/cm bcnow chat &aHi &= there", "/cm bcnow title Not relayed");
            // Chat relays give name, display name and the raw text with codes. Chat broadcasts
            // relay with their codes gone and their lines joined by a newline. Title broadcasts
            // are not relayed.
            assertEquals(List.of("Alex|Alex|&chello", "bc|Hi\nthere"), seen);
        }
    }
}
