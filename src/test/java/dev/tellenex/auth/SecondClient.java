package dev.tellenex.auth;

import static org.junit.jupiter.api.Assertions.fail;

import dev.tellenex.network.AuthChallengePayload;
import dev.tellenex.network.AuthHelloPayload;
import dev.tellenex.network.AuthPasswordChallengePayload;
import dev.tellenex.network.AuthPasswordProofPayload;
import dev.tellenex.network.AuthSignaturePayload;
import dev.tellenex.network.AuthStatusPayload;
import dev.tellenex.testing.TellenexFixture;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.Base64;
import java.util.Iterator;
import java.util.Queue;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

import net.fabricmc.fabric.impl.networking.PayloadTransport;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;

/**
 * A second player's client, made by hand for tests: it takes the payloads of the types it
 * accepts and sends what the test gives it, one tick at a time. The sign-in steps mirror the
 * mod's own client.
 */
public final class SecondClient implements PayloadTransport.ClientConnection {
    private final Set<Identifier> accepted;
    private final Queue<CustomPacketPayload> received = new ConcurrentLinkedQueue<>();
    private final UUID id;
    private final ServerPlayer player;

    private SecondClient(String name, Set<Identifier> accepted) {
        this.accepted = accepted;
        this.id = UUID.nameUUIDFromBytes(name.getBytes(StandardCharsets.UTF_8));
        PayloadTransport.connectClient(id, this);
        this.player = TellenexFixture.host().join(name);
    }

    /** Joins the named player with a client that receives the given payload types. */
    public static SecondClient join(String name, CustomPacketPayload.Type<?>... accepted) {
        return new SecondClient(name, Stream.of(accepted).map(CustomPacketPayload.Type::id).collect(Collectors.toSet()));
    }

    /** Joins with a client that takes part in the sign-in. */
    public static SecondClient joinForSignIn(String name) {
        return join(name, AuthChallengePayload.TYPE, AuthPasswordChallengePayload.TYPE, AuthStatusPayload.TYPE);
    }

    @Override
    public boolean canReceive(Identifier payloadId) {
        return accepted.contains(payloadId);
    }

    @Override
    public void receive(CustomPacketPayload payload) {
        received.add(payload);
    }

    public ServerPlayer player() {
        return player;
    }

    /** Sends a payload to the server and lets one tick run. */
    public void send(CustomPacketPayload payload) {
        PayloadTransport.sendToServer(player, payload);
        TellenexFixture.enter(":wait 1");
    }

    /** The oldest received payload of the type (removed), failing the test when none came. */
    public <T extends CustomPacketPayload> T take(CustomPacketPayload.Type<T> type) {
        for (Iterator<CustomPacketPayload> iterator = received.iterator(); iterator.hasNext(); ) {
            CustomPacketPayload payload = iterator.next();
            if (payload.type().id().equals(type.id())) {
                iterator.remove();
                @SuppressWarnings("unchecked")
                T typed = (T) payload;
                return typed;
            }
        }
        return fail("no " + type.id() + " payload received; got " + received);
    }

    /** Closes the connection, as a client leaving does. */
    public void leave() {
        player.connection.disconnect(Component.literal("left"));
        PayloadTransport.disconnectClient(id);
    }

    public static KeyPair newDeviceKey() throws GeneralSecurityException {
        return KeyPairGenerator.getInstance("Ed25519").generateKeyPair();
    }

    /** Sends the hello for the device key and answers the key challenge; returns the challenge. */
    public AuthChallengePayload proveDevice(KeyPair device) throws GeneralSecurityException {
        String deviceHash = AuthCryptography.deviceHash(device.getPublic().getEncoded());
        send(new AuthHelloPayload(2, player.getGameProfile().name(), "test-device",
                Base64.getEncoder().encodeToString(device.getPublic().getEncoded()), deviceHash));
        AuthChallengePayload challenge = take(AuthChallengePayload.TYPE);
        Signature signer = Signature.getInstance("Ed25519");
        signer.initSign(device.getPrivate());
        signer.update(AuthCryptography.canonicalPayload(2, challenge.serverIdentity(), challenge.accountIdentity(),
                challenge.deviceHash(), challenge.nonce()));
        send(new AuthSignaturePayload(2, signer.sign()));
        return challenge;
    }

    /** Answers the pending password challenge with the password; returns the status the server sent. */
    public AuthStatusPayload.Status answerPassword(AuthChallengePayload device, String password) throws GeneralSecurityException {
        AuthPasswordChallengePayload challenge = take(AuthPasswordChallengePayload.TYPE);
        byte[] verifier = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(new PBEKeySpec(
                password.toCharArray(), Base64.getDecoder().decode(challenge.salt()), challenge.iterations(), 256)).getEncoded();
        byte[] proof = AuthCryptography.passwordProof(verifier, AuthCryptography.canonicalPasswordChallenge(2,
                device.serverIdentity(), device.accountIdentity(), device.deviceHash(), challenge.registration(), challenge.nonce()));
        send(new AuthPasswordProofPayload(2, challenge.registration(), challenge.registration() ? verifier : new byte[0], proof));
        return take(AuthStatusPayload.TYPE).status();
    }
}
