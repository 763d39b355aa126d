/*
 * Checks %tokens% in broadcast text, both when a player sends it and when the console does. Also
 * checks that unquoted numeric slot keys in predefined_items.yml are found.
 */
package me.andy.chatmod;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.time.LocalDate;
import java.time.ZoneOffset;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The mod's %tokens%, with and without a player, and YAML slot keys read as text. */
class PlaceholderTest {
    @TempDir Path dir;

    @Test
    void tokensResolveFromThePlayerAndServerAndOtherwiseStay() {
        // UTC matches the zone used for the expected %date%.
        Host.write(dir.resolve("config/chatmod/chatmod.yml"), "server_timezone: UTC\n");
        try (Host host = new Host(dir)) {
            host.run("join Steve op");
            String uuid = host.standIn.server().getPlayerList().getPlayerByName("Steve").getUUID().toString();
            String out = host.run("as Steve /cm bcnow chat %player% %player_uuid% %player_ping% %player_world% %online_players%/%max_players% %date% %playtime%");
            // A fresh join gives ping 0, the overworld, 1 of 20 players and a playtime of 0s.
            assertTrue(out.startsWith("[Steve] Steve " + uuid + " 0 minecraft:overworld 1/20 " + LocalDate.now(ZoneOffset.UTC) + " 0s\n"), out);
            // From the console, %player% stays literal while the server-wide tokens resolve, and
            // %countdown% reads 0s with no schedule.
            assertTrue(host.run("/cm bcnow chat %player% %online_players% %countdown%").startsWith("[Steve] %player% 1 0s\n"));
        }
    }

    @Test
    void numericSlotKeysInYamlAreRead() {
        // YAML reads the unquoted 3 as an integer, yet [item:3] must still find it.
        Host.write(dir.resolve("config/chatmod/predefined_items.yml"), "items:\n  3:\n    nbt_string: '{id:\"minecraft:diamond\",count:2}'\n");
        try (Host host = new Host(dir)) {
            host.run("join Steve op");
            assertEquals("[Steve] Steve &6[&fDiamond&6]", host.run("chat Steve [item:3]").lines().findFirst().orElseThrow());
        }
    }
}
