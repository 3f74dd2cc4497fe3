/*
 * Tests story cues. Moderator commands list, play and force cues for the fixture player, and a
 * repeat play is skipped while its per-player cooldown runs. A fresh StoryCueService checks the
 * cooldown tick by tick. StoryCueDefinition.fromJson is checked for its defaults and for
 * out-of-range values.
 */
package dev.tellenex.story;

import static dev.tellenex.testing.TellenexFixture.assertPrintedLine;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import dev.tellenex.testing.TellenexFixture;

import java.util.List;

import net.minecraft.server.level.ServerPlayer;

import org.junit.jupiter.api.Test;

class StoryCueTest {
    /**
     * Mixed-case names such as "Chat" and "SCULK" are accepted; the display parses to
     * Display.CHAT.
     */
    private static final String CUE = "{\"message_key\": \"cue.test\", \"display\": \"Chat\", \"sound\": \"SCULK\", \"particle\": \"reverse_portal\"}";

    @Test
    void cuesAreListedPlayedSkippedInTheirCooldownAndForced() {
        List<String> listed = TellenexFixture.enter("/tellenex story cue list");
        assertPrintedLine(listed, "Story cues: 2");
        assertPrintedLine(listed, "first_frost · actionbar");

        List<String> played = TellenexFixture.enter("/tellenex story cue play Player first_frost");
        assertPrintedLine(played, "[action bar] Frost creeps over the ground.");
        assertPrintedLine(played, "Played first_frost for 1 players, 0 skipped.");
        // A second play inside the cooldown is skipped and shows no message.
        List<String> skipped = TellenexFixture.enter("/tellenex story cue play Player first_frost");
        assertPrintedLine(skipped, "Played first_frost for 0 players, 1 skipped.");
        assertFalse(skipped.contains("[action bar] Frost creeps over the ground."));
        // Forcing plays the cue despite the cooldown.
        assertPrintedLine(TellenexFixture.enter("/tellenex story cue force Player first_frost"), "Played first_frost for 1 players, 0 skipped.");

        List<String> title = TellenexFixture.enter("/tellenex story cue play Player falling_star");
        // A title cue prints its subtitle line before its title line. Only bracketed lines are
        // compared, so the command's summary line is ignored.
        assertEquals(List.of("[subtitle] Somewhere beyond the hills", "[title] A star falls"),
                title.stream().filter(line -> line.startsWith("[")).toList());
        assertPrintedLine(TellenexFixture.enter("/tellenex story cue play Player nope"), "No story cue nope.");
    }

    @Test
    void aCuePlaysAgainExactlyWhenItsCooldownEnds() {
        ServerPlayer player = TellenexFixture.player();
        // A new service starts with no cooldowns, so the first play succeeds. The cue's last
        // argument is its 5-tick cooldown.
        StoryCueService cues = new StoryCueService();
        StoryCueDefinition cue = new StoryCueDefinition("test", "cue.test", null, StoryCueDefinition.Display.CHAT,
                StoryCueDefinition.Sound.BELL, StoryCueDefinition.Particle.ASH, 0, 5);

        assertEquals(StoryCueService.PlayResult.PLAYED, cues.play(cue, player, false));
        // Four ticks in, the cue is still cooling down. After the fifth tick it plays again.
        TellenexFixture.enter(":wait 4");
        assertEquals(StoryCueService.PlayResult.COOLDOWN, cues.play(cue, player, false));
        TellenexFixture.enter(":wait 1");
        assertEquals(StoryCueService.PlayResult.PLAYED, cues.play(cue, player, false));
    }

    @Test
    void cueDataTakesDefaultsAndRefusesValuesOutOfRange() {
        StoryCueDefinition cue = StoryCueDefinition.fromJson("test", json(CUE));
        assertEquals(StoryCueDefinition.Display.CHAT, cue.display());
        assertEquals(StoryCueDefinition.Particle.REVERSE_PORTAL, cue.particle());
        // Omitted fields default to 12 particles, a 100-tick cooldown and an empty subtitle key.
        assertEquals(12, cue.particleCount());
        assertEquals(100, cue.cooldownTicks());
        assertEquals("", cue.subtitleKey());

        // Each entry replaces one field of a valid copy. 129 particles, 12001 or -1 cooldown
        // ticks, an unknown display or an empty message key must each be refused.
        for (String field : List.of("\"particle_count\": 129", "\"cooldown_ticks\": 12001", "\"cooldown_ticks\": -1",
                "\"display\": \"bossbar\"", "\"message_key\": \"\"")) {
            JsonObject bad = json(CUE);
            // Parses the single field and writes it over the copy's value of the same name.
            json("{" + field + "}").entrySet().forEach(entry -> bad.add(entry.getKey(), entry.getValue()));
            assertThrows(IllegalArgumentException.class, () -> StoryCueDefinition.fromJson("test", bad), field);
        }
        JsonObject noMessage = json(CUE);
        noMessage.remove("message_key");
        // A missing message key is refused as well as an empty one.
        assertThrows(IllegalArgumentException.class, () -> StoryCueDefinition.fromJson("test", noMessage));
    }

    private static JsonObject json(String text) {
        return JsonParser.parseString(text).getAsJsonObject();
    }
}
