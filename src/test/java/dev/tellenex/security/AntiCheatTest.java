/*
 * Integration tests on the TellenexFixture server. They drive the fixture player with scripted
 * lines (:attack, :tp, :break, :setblock, :wait in ticks) and read AntiCheatService's snapshot of
 * the player for its score, violation counts and xray suspicion. Second clients go through the
 * integrity handshake: the server sends a challenge with a nonce, the client answers with its
 * version, mod list and a fingerprint from ClientIntegrityDigests, and the server keeps or kicks
 * the client. The chunk test decodes a chunk packet's section data the way a client would. Most
 * tests reset the player's anticheat record before and after, so one test's score does not reach
 * another.
 */
package dev.tellenex.security;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.tellenex.Tellenex;
import dev.tellenex.auth.SecondClient;
import dev.tellenex.network.ClientIntegrityChallengePayload;
import dev.tellenex.network.ClientIntegrityDigests;
import dev.tellenex.network.ClientIntegrityResponsePayload;
import dev.tellenex.security.AntiCheatModel.ViolationType;
import dev.tellenex.testing.TellenexFixture;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import io.netty.buffer.Unpooled;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundLevelChunkWithLightPacket;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.Test;

class AntiCheatTest {
    @Test
    void theIntegrityHandshakeVerifiedTheClientAndTheCommandsReport() {
        List<String> printed = TellenexFixture.enter("/tellenex anticheat status", "/tellenex anticheat player Player");

        // Sessions, verified and violations depend on which tests ran earlier, so only their form
        // is checked.
        assertTrue(printed.get(0).matches("Tellenex AntiCheat: enabled=true anti_xray=true sessions=\\d+ verified=\\d+ violations=\\d+"), printed::toString);
        // The fixture player's own client passed the handshake when it joined, so it is verified
        // with version 1.0.0.
        assertTrue(printed.get(1).startsWith("Player: verified=true version=1.0.0 score="), printed::toString);
    }

    @Test
    void deniedModsAndForgedFingerprintsAreKickedWhileALookalikeIdPasses() {
        // wurstling starts like the denied id but is kept, so denial does not match on a shared
        // prefix alone.
        assertEquals("Your client has mods this server does not allow.", answerIntegrity("Cheater", "wurst-client@7.0", true));
        assertEquals("Your client failed the integrity check.", answerIntegrity("Forger", "sodium@1.0", false));
        assertEquals("", answerIntegrity("Honest", "wurstling@1.0", true));
    }

    @Test
    void aClientThatNeverAnswersTheChallengeIsKickedAtTheDeadline() {
        // This client receives the challenge payload but never sends a response.
        SecondClient silent = SecondClient.join("Silent", ClientIntegrityChallengePayload.TYPE);
        try {
            TellenexFixture.enter(":wait 190");
            assertTrue(silent.player().connection.isConnected());
            // The client is still connected at 190 ticks and kicked by 210, so the deadline falls
            // between the two (9.5 to 10.5 seconds at 20 ticks a second).
            TellenexFixture.enter(":wait 20");
            assertEquals("This server needs the Tellenex mod on your client.", silent.player().connection.disconnectReason().getString());
        } finally {
            silent.leave();
        }
    }

    @Test
    void attacksOverTheRateOrBeyondReachFailAndScore() {
        ServerPlayer player = TellenexFixture.player();
        Vec3 home = player.position();
        ServerPlayer target = TellenexFixture.host().join("Target");
        TellenexFixture.enter("/tellenex anticheat reset Player");
        try {
            // Seventeen quick attacks, each doing one point of damage. The health check shows that
            // only 16 hit, so the seventeenth went over the rate.
            for (int attack = 0; attack < 17; attack++) {
                TellenexFixture.enter(":attack Target");
            }
            assertEquals(target.getMaxHealth() - 16, target.getHealth());
            // After 20 ticks the rate limit no longer applies, but the attack comes from 8 blocks
            // away along x, beyond reach, so it still does no damage.
            TellenexFixture.enter(":wait 20", tp(home.x + 8, home.y, home.z), ":attack Target");

            assertEquals(target.getMaxHealth() - 16, target.getHealth());
            assertEquals(Map.of(ViolationType.ATTACK_RATE, 1, ViolationType.ATTACK_REACH, 1), snapshot().violations());
            // 2 for the rate, less one second of decay (0.25) over the 20 ticks, plus 5 for the reach.
            assertEquals(6.75, snapshot().score());
        } finally {
            target.connection.disconnect(Component.literal("left"));
            // The player goes back home and its record is cleared, so the 6.75 score does not
            // reach later tests.
            TellenexFixture.enter(tp(home.x, home.y, home.z), "/tellenex anticheat reset Player");
        }
    }

    @Test
    void aFastMoveScoresSpeedWhileATeleportLengthMoveOnlyRebases() {
        Vec3 home = TellenexFixture.player().position();
        TellenexFixture.enter(":wait 60", "/tellenex anticheat reset Player");
        try {
            // A 6-block jump between position updates counts as one SPEED hit.
            TellenexFixture.enter(tp(home.x + 6, home.y, home.z), ":wait 5");
            assertEquals(Map.of(ViolationType.SPEED, 1), snapshot().violations());
            // The 10-block jump from +6 to +16 counts as a teleport: the count stays at one and
            // only the reference position moves.
            TellenexFixture.enter(tp(home.x + 16, home.y, home.z), ":wait 5");
            assertEquals(Map.of(ViolationType.SPEED, 1), snapshot().violations());
        } finally {
            // The return home is also teleport-length, so it scores nothing before the reset.
            TellenexFixture.enter(tp(home.x, home.y, home.z), ":wait 5", "/tellenex anticheat reset Player");
        }
    }

    @Test
    void farBreaksAreRefusedAndScoredUntilTheKickScoreKicksThePlayer() {
        Vec3 home = TellenexFixture.player().position();
        // The target is 10 blocks along x and one block up, out of block reach.
        BlockPos far = BlockPos.containing(home).offset(10, 1, 0);
        // The block's original state is saved as text so the finally block can set it back with
        // :setblock.
        String before = TellenexFixture.server().overworld().getBlockState(far).toString();
        TellenexFixture.enter("/tellenex anticheat reset Player", setblock(far, "minecraft:stone"));
        try {
            List<String> printed = new ArrayList<>();
            // Each of the eight breaks is refused. Their printed lines are collected, and the last
            // one is the kick.
            for (int attempt = 0; attempt < 8; attempt++) {
                printed.addAll(TellenexFixture.enter(":break " + far.getX() + " " + far.getY() + " " + far.getZ()));
            }
            assertTrue(TellenexFixture.server().overworld().getBlockState(far).is(Blocks.STONE));
            assertEquals("Disconnected: Kicked for suspicious behaviour.", printed.getLast());
            List<String> alerts = printed.stream().filter(line -> line.startsWith("[Tellenex AntiCheat] Player block_reach")).toList();
            // Alerts are printed only when a hit crosses the alert score, so the last block_reach
            // alert shows the score at exactly 8.0.
            assertTrue(alerts.getLast().endsWith("(score=8.0)"), () -> "the last alert is where the score crosses the alert score: " + printed);
        } finally {
            // The fixture is restarted because the fixture player was kicked, and only then is the
            // block put back.
            TellenexFixture.restart();
            TellenexFixture.enter(setblock(far, before));
        }
    }

    @Test
    void rareOreReachedThroughTunnelsRaisesXraySuspicionButNoScore() {
        Vec3 home = TellenexFixture.player().position();
        TellenexFixture.enter(tp(home.x, home.y + 30, home.z), "/tellenex anticheat reset Player");
        BlockPos eye = BlockPos.containing(TellenexFixture.player().getEyePosition());
        try {
            // Six ores go two blocks away on every axis around the eye. dx alternates +2 and -2, y
            // is +2 for corners 0, 1, 4 and 5 and -2 for 2 and 3, and z is +2 for corners 0 to 3
            // and -2 for 4 and 5. For example, corner 3 gives (-2, -2, +2).
            for (int corner = 0; corner < 6; corner++) {
                int dx = corner % 2 == 0 ? 2 : -2;
                BlockPos ore = eye.offset(dx, corner / 2 % 2 == 0 ? 2 : -2, corner < 4 ? 2 : -2);
                // The tunnel block is one step from the ore toward the eye along x: -dx / 2 is -1
                // for dx = 2.
                BlockPos tunnel = ore.offset(-dx / 2, 0, 0);
                // The stone in front of the ore is broken before the ore, so each ore is reached
                // through a dug tunnel.
                TellenexFixture.enter(setblock(ore, "minecraft:diamond_ore"), setblock(tunnel, "minecraft:stone"),
                        ":break " + tunnel.getX() + " " + tunnel.getY() + " " + tunnel.getZ(),
                        ":break " + ore.getX() + " " + ore.getY() + " " + ore.getZ());
                assertTrue(TellenexFixture.server().overworld().getBlockState(ore).isAir());
            }
            // After six such ore breaks the service shows a suspicion of 1.0 and a single XRAY
            // count, with no score.
            assertEquals(1.0, snapshot().xraySuspicion());
            assertEquals(0.0, snapshot().score());
            assertEquals(Map.of(ViolationType.XRAY, 1), snapshot().violations());
        } finally {
            TellenexFixture.enter(tp(home.x, home.y, home.z), "/tellenex anticheat reset Player");
        }
    }

    @Test
    void chunkPacketsShowEnclosedOreAsStoneAndExposedOreAsItself() {
        // The ore is 40 blocks above the player and offset by 3 on both x and z.
        BlockPos ore = BlockPos.containing(TellenexFixture.player().position()).offset(3, 40, 3);
        List<String> around = new ArrayList<>();
        for (Direction direction : Direction.values()) {
            around.add(setblock(ore.relative(direction), "minecraft:stone"));
        }
        TellenexFixture.enter(setblock(ore, "minecraft:diamond_ore"));
        // The six neighbours are set in a separate batch after the ore, which fully encloses it.
        TellenexFixture.enter(around.toArray(String[]::new));
        try {
            // The world still holds diamond ore, but the packet's palette for that section does
            // not.
            assertFalse(sectionPalette(ore).contains("minecraft:diamond_ore"));
            assertTrue(TellenexFixture.server().overworld().getBlockState(ore).is(Blocks.DIAMOND_ORE));
            // Opening the top face exposes the ore, and from then on the packet carries it.
            TellenexFixture.enter(setblock(ore.above(), "minecraft:air"));
            assertTrue(sectionPalette(ore).contains("minecraft:diamond_ore"));
        } finally {
            // The six neighbour lines are reused with air in place of stone, which clears them.
            TellenexFixture.enter(around.stream().map(line -> line.replace("minecraft:stone", "minecraft:air")).toArray(String[]::new));
            TellenexFixture.enter(setblock(ore, "minecraft:air"));
        }
    }

    /** Joins a client that answers the integrity challenge with one extra mod; returns the kick reason, or "" when kept. */
    private static String answerIntegrity(String name, String extraMod, boolean honestFingerprint) {
        // The client stops at the challenge, so the test gets the payload and answers it itself.
        SecondClient client = SecondClient.join(name, ClientIntegrityChallengePayload.TYPE);
        try {
            ClientIntegrityChallengePayload challenge = client.take(ClientIntegrityChallengePayload.TYPE);
            List<String> mods = List.of("tellenex@1.0.0", extraMod);
            // The forged case sends a made-up value instead of the digest of this nonce, version
            // and mod list.
            String fingerprint = honestFingerprint ? ClientIntegrityDigests.fingerprint(challenge.nonce(), "1.0.0", mods) : "0".repeat(64);
            client.send(new ClientIntegrityResponsePayload(1, challenge.nonce(), "1.0.0", fingerprint, mods));
            // A client that is still connected was kept, and must then also be shown as verified.
            if (client.player().connection.isConnected()) {
                assertTrue(service().snapshot(client.player().getUUID()).integrityVerified());
                return "";
            }
            return client.player().connection.disconnectReason().getString();
        } finally {
            client.leave();
        }
    }

    /** The block state names of the section holding the position, as a client reads a chunk packet. */
    private static List<String> sectionPalette(BlockPos position) {
        LevelChunk chunk = TellenexFixture.server().overworld().getChunkAt(position);
        // The section bytes of a newly built packet are wrapped in a buffer and read from the
        // start.
        FriendlyByteBuf data = new FriendlyByteBuf(Unpooled.wrappedBuffer(new ClientboundLevelChunkWithLightPacket(chunk).sectionData()));
        // The loop has no end bound; it stops at the target section. Each section is read as a
        // varint palette size, that many UTF strings, then 4096 varints, one for each cell of a
        // 16×16×16 section.
        for (int section = 0; ; section++) {
            List<String> palette = new ArrayList<>();
            for (int size = data.readVarInt(), entry = 0; entry < size; entry++) {
                palette.add(data.readUtf());
            }
            for (int cell = 0; cell < 4096; cell++) {
                data.readVarInt();
            }
            // The section index is (y - minY) >> 4. For example, y = 100 with minY = -64 gives 164
            // >> 4 = 10.
            if (section == (position.getY() - chunk.getMinY()) >> 4) {
                return palette;
            }
        }
    }

    private static String tp(double x, double y, double z) {
        return ":tp " + x + " " + y + " " + z;
    }

    private static String setblock(BlockPos position, String block) {
        return ":setblock " + position.getX() + " " + position.getY() + " " + position.getZ() + " " + block;
    }

    private static AntiCheatService service() {
        // The service is looked up on each call from the running Tellenex runtime, so it is the
        // one in use after a fixture restart.
        return Tellenex.runtime().context().services().require(AntiCheatService.class);
    }

    private static AntiCheatService.PlayerSnapshot snapshot() {
        return service().snapshot(TellenexFixture.player().getUUID());
    }
}
