/*
 * Drives the sign-in exchange end to end against the running server, using SecondClient for each
 * extra player and auth commands to read the account store. A test joins, proves a device key by
 * signing a challenge, then answers a password challenge or a moderator's bind code, and checks
 * both the status payload sent back and the AuthState that AuthService keeps per player UUID.
 * register creates an account with one trusted device and leaves, so a later join under the same
 * name meets an existing account. Each SecondClient is left in a finally block so a failed
 * assertion does not leave that player on the server.
 */
package dev.tellenex.auth;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.tellenex.Tellenex;
import dev.tellenex.network.AuthBindPayload;
import dev.tellenex.network.AuthChallengePayload;
import dev.tellenex.network.AuthHelloPayload;
import dev.tellenex.network.AuthStatusPayload;
import dev.tellenex.testing.TellenexFixture;

import java.nio.file.Files;
import java.security.KeyPair;
import java.util.Base64;
import java.util.List;

import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientboundSystemChatPacket;
import net.minecraft.network.protocol.game.ServerboundMovePlayerPacket;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.Test;

class AuthTest {
    @Test
    void theClientSignedInWithItsDeviceKeyAndPasswordWithoutStoringThePassword() throws Exception {
        // The first line is the fixture's own player, already signed in by the fixture; the second
        // names its account, which the reply shows in lower case.
        List<String> printed = TellenexFixture.enter("/tellenex auth status", "/tellenex auth status Player");

        assertEquals(List.of("Sign-in state: AUTHENTICATED", "Account player: 1 trusted devices of 1."), printed);
        // The device key file must hold the private key but not the fixture's password, so the
        // password is only used in the exchange and not kept on disk.
        String deviceFile = Files.readString(TellenexFixture.runDir().resolve("config/tellenex-device-key.json"));
        assertTrue(deviceFile.contains("privateKey"));
        assertFalse(deviceFile.contains(TellenexFixture.PASSWORD));
    }

    @Test
    void aPlayerNotSignedInIsFrozenAndItsChatAndMovesDropped() {
        // Frozen joins but never sends a hello, so its state is expected to stay NOT_STARTED.
        SecondClient frozen = SecondClient.joinForSignIn("Frozen");
        try {
            Vec3 joinedAt = frozen.player().position();
            // Packets to the fixture's own player are counted from here, so only chat that went
            // out after Frozen typed is searched.
            int sentBefore = TellenexFixture.player().connection.sentPackets().size();
            TellenexFixture.host().type("Frozen", "hello");
            // A move of five blocks along x; the position check below shows the server dropped it
            // rather than applying it.
            frozen.player().connection.handleMovePlayer(new ServerboundMovePlayerPacket(joinedAt.x + 5, joinedAt.y, joinedAt.z, 0, 0, true));
            // Twenty ticks give the server time to handle the chat and the move before the
            // asserts.
            TellenexFixture.enter(":wait 20");

            assertEquals(AuthState.NOT_STARTED, state("Frozen"));
            assertEquals(joinedAt, frozen.player().position());
            List<Packet<?>> sent = TellenexFixture.player().connection.sentPackets();
            assertFalse(sent.subList(sentBefore, sent.size()).stream().anyMatch(packet -> packet instanceof ClientboundSystemChatPacket chat
                    && chat.content().getString().contains("hello")), "chat of a frozen player went out");
        } finally {
            frozen.leave();
        }
    }

    @Test
    void aWrongPasswordIsRefusedWithAFreshChallengeAndTheRightOneSignsInANewDevice() throws Exception {
        // Rook's first device is registered here, so the new key below becomes the account's
        // second trusted device.
        register("Rook", "right-horse");

        SecondClient rook = SecondClient.joinForSignIn("Rook");
        try {
            AuthChallengePayload device = rook.proveDevice(SecondClient.newDeviceKey());
            // A wrong password gives FAILED but keeps the state at WAITING_FOR_PASSWORD and the
            // connection open; the next answerPassword can only pass because the server sent a
            // fresh password challenge to take.
            assertEquals(AuthStatusPayload.Status.FAILED, rook.answerPassword(device, "wrong-horse"));
            assertEquals(AuthState.WAITING_FOR_PASSWORD, state("Rook"));
            assertTrue(rook.player().connection.isConnected());

            assertEquals(AuthStatusPayload.Status.BINDING_SUCCESS, rook.answerPassword(device, "right-horse"));
            assertEquals(AuthState.AUTHENTICATED, state("Rook"));
            // Two of two: the registered device and this new one are both trusted.
            assertEquals(List.of("Account rook: 2 trusted devices of 2."), TellenexFixture.enter("/tellenex auth status rook"));
        } finally {
            rook.leave();
        }
    }

    @Test
    void afterAPasswordResetANewDeviceIsBoundByAModeratorsCodeAndTheRevokedOneRefused() throws Exception {
        KeyPair first = register("Wren", "wren-password");
        // The reset clears the password and revokes Wren's single device; a second reset finds no
        // password and reports that instead.
        assertEquals(List.of("Password of wren cleared, 1 devices revoked."), TellenexFixture.enter("/tellenex auth resetpassword wren"));
        assertEquals(List.of("Account wren has no password."), TellenexFixture.enter("/tellenex auth resetpassword wren"));

        SecondClient wren = SecondClient.joinForSignIn("Wren");
        try {
            // With no password left to check, a new device gets UNKNOWN_DEVICE and has to be bound
            // with a moderator's code.
            wren.proveDevice(SecondClient.newDeviceKey());
            assertEquals(AuthStatusPayload.Status.UNKNOWN_DEVICE, wren.take(AuthStatusPayload.TYPE).status());
            // A made-up code is refused with FAILED.
            wren.send(new AuthBindPayload(2, "WRONGCODE2"));
            assertEquals(AuthStatusPayload.Status.FAILED, wren.take(AuthStatusPayload.TYPE).status());

            String reply = TellenexFixture.enter("/tellenex auth bindcode wren").getFirst();
            assertTrue(reply.matches("Bind code for wren: [2-9A-HJ-NP-Z]{10}"), reply);
            // The last ten characters of the reply are the code; sending them in lower case shows
            // the server accepts it regardless of case.
            wren.send(new AuthBindPayload(2, reply.substring(reply.length() - 10).toLowerCase()));
            assertEquals(AuthStatusPayload.Status.BINDING_SUCCESS, wren.take(AuthStatusPayload.TYPE).status());
            assertEquals(AuthState.AUTHENTICATED, state("Wren"));
        } finally {
            wren.leave();
        }

        SecondClient revoked = SecondClient.joinForSignIn("Wren");
        try {
            // The old key, revoked by the reset, sends only its hello; the server answers REVOKED
            // and disconnects with a generic reason.
            revoked.send(helloFor(revoked, first));
            assertEquals(AuthStatusPayload.Status.REVOKED, revoked.take(AuthStatusPayload.TYPE).status());
            assertEquals("Sign-in failed.", revoked.player().connection.disconnectReason().getString());
        } finally {
            revoked.leave();
        }
    }

    @Test
    void deviceCommandsListRevokeAndCountDevices() throws Exception {
        KeyPair device = register("Finch", "finch-password");
        // The hash of the encoded public key is the id that the device commands print and accept.
        String hash = AuthCryptography.deviceHash(device.getPublic().getEncoded());

        List<String> listed = TellenexFixture.enter("/tellenex auth devices finch");
        assertEquals(1, listed.size());
        assertTrue(listed.getFirst().startsWith("Device " + hash + ", revoked: false, last seen: "), listed::toString);
        // An unknown hash such as abc gives No such device.
        assertEquals(List.of("No such device."), TellenexFixture.enter("/tellenex auth revoke finch abc"));
        assertEquals(List.of("Device " + hash + " revoked."), TellenexFixture.enter("/tellenex auth revoke finch " + hash));
        // After the single device was revoked by hash, revokeall finds none left and reports 0.
        assertEquals(List.of("Revoked the devices of finch: 0."), TellenexFixture.enter("/tellenex auth revokeall finch"));
        assertEquals(List.of("No account nobody."), TellenexFixture.enter("/tellenex auth devices nobody"));
    }

    /** A first join that registers the password; the player then leaves. Returns the device key. */
    private static KeyPair register(String name, String password) throws Exception {
        KeyPair device = SecondClient.newDeviceKey();
        SecondClient client = SecondClient.joinForSignIn(name);
        try {
            AuthChallengePayload challenge = client.proveDevice(device);
            // The first sign-in registers the password and binds the device, which the server
            // reports as BINDING_SUCCESS.
            assertEquals(AuthStatusPayload.Status.BINDING_SUCCESS, client.answerPassword(challenge, password));
        } finally {
            client.leave();
        }
        return device;
    }

    private static AuthHelloPayload helloFor(SecondClient client, KeyPair device) {
        // Builds the same hello proveDevice sends, with the same version 2 and device name, so a
        // test can present an old key and read the reply itself.
        return new AuthHelloPayload(2, client.player().getGameProfile().name(), "test-device",
                Base64.getEncoder().encodeToString(device.getPublic().getEncoded()),
                AuthCryptography.deviceHash(device.getPublic().getEncoded()));
    }

    /**
     * Looks the player up by name among those online, so the player must still be connected when
     * this is called.
     */
    private static AuthState state(String name) {
        return Tellenex.runtime().context().services().require(AuthService.class)
                .state(TellenexFixture.server().getPlayerList().getPlayerByName(name).getUUID());
    }
}
