/*
 * Exercises the /cm items chest GUI, its saved file predefined_items.yml and the [item:N] chat
 * token. Slot changes are driven by "slot" console lines on the open GUI. The saved file is read
 * back both directly and through a second Host on the same folder, which acts as a restart.
 */
package me.andy.chatmod;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The /cm items chest GUI, predefined_items.yml and [item:N] (J15). */
class ItemsTest {
    private static final String ITEMS = "config/chatmod/predefined_items.yml";

    @TempDir Path dir;

    /**
     * Only Steve, an operator, is joined, and the MOTD is off so the join prints nothing.
     */
    private Host start() {
        return Host.withoutMotd(dir, "", "join Steve op");
    }

    @Test
    void theGuiStoresEachPageSlotAndItemPlaceholdersReadItBackAfterARestart() {
        try (Host host = start()) {
            assertEquals("[Steve] (menu) &6ChatMod Items placeholder GUI &8(Page 1) [54 slots]\n", host.run("as Steve /cm items"));
            host.run("slot Steve 0 minecraft:diamond 3", "slot Steve 5 minecraft:golden_apple 1");
            // Keys are one-based: slot 0 is stored as '1' and slot 5 as '6', each item as an SNBT
            // string with its id and count.
            assertEquals("items:\n  '1':\n    nbt_string: '{id:\"minecraft:diamond\",count:3}'\n"
                    + "  '6':\n    nbt_string: '{id:\"minecraft:golden_apple\",count:1}'\n", host.read(ITEMS));
            String out = host.run("chat Steve look [item:1]");
            assertTrue(out.startsWith("[Steve] Steve look &6[&fDiamond&6]\n") && out.contains("\"Diamond\" hover item 3 minecraft:diamond \"Diamond\""), out);
            // The ## form renders the item as a sprite instead of a bracketed name.
            assertTrue(host.run("chat Steve [##item:6]").startsWith("[Steve] Steve <sprite minecraft:item/golden_apple>\n"));
            assertTrue(host.run("/cm bcnow chat Prize: [item:1]").startsWith("[Steve] Prize: &6[&fDiamond&6]\n"));
            host.run("as Steve /cm items 2", "slot Steve 0 minecraft:stick 1");
            // Pages hold 54 slots, so slot 0 on page 2 is key (2 - 1) * 54 + 0 + 1 = 55.
            assertTrue(host.read(ITEMS).contains("'55':"));
            host.run("slot Steve 0 empty");
            // Emptying the slot removes its key, while the page-1 entries stay.
            assertTrue(!host.read(ITEMS).contains("'55':") && host.read(ITEMS).contains("'1':"));
        }
        try (Host host = start()) {
            assertTrue(host.run("chat Steve [item:1]").startsWith("[Steve] Steve &6[&fDiamond&6]\n"));
        }
    }

    @Test
    void withoutTheEditNodeTheGuiIsReadOnly() {
        try (Host host = start()) {
            host.run("as Steve /cm items", "slot Steve 0 minecraft:diamond 1");
            String before = host.read(ITEMS);
            // Alex has the nodes to open the GUI but not the edit node. He sees the contents
            // listed, and his slot changes leave the file untouched.
            host.run("join Alex", "perm Alex chatmod.modinfo true", "perm Alex chatmod.items true");
            assertEquals("[Alex] (menu) &6ChatMod Items placeholder GUI &8(Page 1) [54 slots]\n    slot 0: 1 minecraft:diamond \"Diamond\"\n",
                    host.run("as Alex /cm items"));
            host.run("slot Alex 0 empty", "slot Alex 1 minecraft:stick 1");
            assertEquals(before, host.read(ITEMS));
        }
    }

    @Test
    void theConsoleCannotOpenItAndABrokenEntryIsEmpty() {
        // The SNBT is cut off after count:, so decoding fails. The token is then left as typed and
        // the failure is logged.
        Host.write(dir.resolve(ITEMS), "items:\n  '1':\n    nbt_string: '{id:\"minecraft:diamond\",count:'\n");
        try (Host host = start()) {
            assertEquals("[console] ERROR A player is required to run this command here\n", host.run("/cm items"));
            assertTrue(host.run("chat Steve [item:1]").startsWith("[Steve] Steve [item:1]\n"));
            assertTrue(host.log().contains("Failed to parse SNBT or decode item for predefined item"));
        }
    }
}
