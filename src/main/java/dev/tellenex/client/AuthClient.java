/*
 * Signs this client in to the server in two steps: first with a device key, then with a password
 * or a one-time binding code. On join it resets the per-server state, loads or creates the Ed25519
 * device key and sends a hello. A device challenge for this key is signed over the shared
 * canonical bytes, and its server and account identities are kept for the later password step.
 * /tellenexauth password turns the stored password challenge into a PBKDF2 verifier and an HMAC
 * proof. An UNKNOWN_DEVICE status unlocks /tellenexauth bind. Network handlers and commands share
 * these static fields on the client thread.
 */
package dev.tellenex.client;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.mojang.brigadier.arguments.StringArgumentType;

import dev.tellenex.Tellenex;
import dev.tellenex.auth.AuthCryptography;
import dev.tellenex.network.AuthBindPayload;
import dev.tellenex.network.AuthChallengePayload;
import dev.tellenex.network.AuthHelloPayload;
import dev.tellenex.network.AuthPasswordChallengePayload;
import dev.tellenex.network.AuthPasswordProofPayload;
import dev.tellenex.network.AuthSignaturePayload;
import dev.tellenex.network.AuthStatusPayload;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.PosixFilePermissions;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Arrays;
import java.util.Base64;
import java.util.Locale;
import java.util.UUID;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

import net.fabricmc.fabric.api.client.command.v2.ClientCommandRegistrationCallback;
import net.fabricmc.fabric.api.client.command.v2.ClientCommands;
import net.fabricmc.fabric.api.client.command.v2.FabricClientCommandSource;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;

/**
 * Client half of the sign-in: proves this device's key, then the player's password or a one-time
 * binding code. The password and code come from the client command /tellenexauth; the password is
 * never written to disk.
 */
public final class AuthClient {
    /**
     * Goes into every outgoing payload and into the canonical bytes that are signed and proven, so
     * changing it changes those bytes.
     */
    private static final int PROTOCOL = 2;
    /**
     * 256 bits is 32 bytes, which is the only verifier length passwordProof accepts; any other
     * value makes every password attempt fail with password_failed.
     */
    private static final int VERIFIER_BITS = 256;
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

    /**
     * Per connection, all on the client thread. The challenge fields stay null until the server
     * has answered the hello.
     */
    private static DeviceKey deviceKey;
    /**
     * Set only by receiveChallenge after the device hash matches; sendPassword refuses to run
     * while it is null.
     */
    private static String serverIdentity;
    private static String accountIdentity;
    /**
     * Cleared once it is answered, on AUTHENTICATED or BINDING_SUCCESS, and by reset; a newer
     * challenge replaces an older one.
     */
    private static AuthPasswordChallengePayload passwordChallenge;
    /**
     * Set only by an UNKNOWN_DEVICE status; sendBindingCode refuses while it is false.
     */
    private static boolean waitingForBindingCode;

    private AuthClient() {
    }

    public static void register() {
        ClientPlayConnectionEvents.JOIN.register((handler, sender, client) -> {
            // Clears the state left from a previous server before anything is sent. deviceKey is
            // not cleared, so the key stays loaded across joins.
            reset();
            // If the server has no channel for the hello, nothing is sent and the client stays
            // idle with no message.
            if (client.player == null || !ClientPlayNetworking.canSend(AuthHelloPayload.TYPE)) {
                return;
            }
            try {
                // On the first join this may create and save the key file.
                DeviceKey key = deviceKey();
                ClientPlayNetworking.send(new AuthHelloPayload(
                        PROTOCOL,
                        client.player.getGameProfile().name(),
                        key.deviceId(),
                        key.publicKeyText(),
                        key.deviceHash()
                ));
            } catch (IOException | GeneralSecurityException | RuntimeException exception) {
                // No hello goes out after this failure, so this connection gets no sign-in from
                // the client.
                Tellenex.LOGGER.error("Could not load the Tellenex device key", exception);
                client.player.sendSystemMessage(Component.translatable("message.tellenex.auth.device_key_failed"));
            }
        });
        ClientPlayConnectionEvents.DISCONNECT.register((listener, client) -> reset());
        // Each receiver hands its work to the client thread with execute, so the static fields are
        // only touched there.
        ClientPlayNetworking.registerGlobalReceiver(
                AuthChallengePayload.TYPE,
                (payload, context) -> context.client().execute(() -> receiveChallenge(payload))
        );
        ClientPlayNetworking.registerGlobalReceiver(
                AuthPasswordChallengePayload.TYPE,
                (payload, context) -> context.client().execute(() -> {
                    passwordChallenge = payload;
                    context.player().sendSystemMessage(Component.translatable(payload.registration()
                            ? "message.tellenex.auth.password_register"
                            : "message.tellenex.auth.password_login"));
                })
        );
        ClientPlayNetworking.registerGlobalReceiver(
                AuthStatusPayload.TYPE,
                (payload, context) -> context.client().execute(() -> {
                    // Each status has its own message, e.g. "message.tellenex.auth.status.failed".
                    context.player().sendSystemMessage(Component.translatable(
                            "message.tellenex.auth.status." + payload.status().name().toLowerCase(Locale.ROOT)
                    ));
                    // The translated status message is sent before this switch runs, so every
                    // status shows one, whichever branch follows.
                    switch (payload.status()) {
                        case UNKNOWN_DEVICE -> {
                            waitingForBindingCode = true;
                            context.player().sendSystemMessage(Component.translatable("message.tellenex.auth.bind_required"));
                        }
                        case AUTHENTICATED, BINDING_SUCCESS -> {
                            passwordChallenge = null;
                            waitingForBindingCode = false;
                        }
                        default -> {
                            // FAILED and EXPIRED keep the player waiting: the server either sends a
                            // fresh password challenge or accepts another code.
                        }
                    }
                })
        );
        // The password argument is greedyString, so it takes the rest of the line, spaces
        // included. The code argument is a single word.
        ClientCommandRegistrationCallback.EVENT.register((dispatcher, registryAccess) -> dispatcher.register(
                ClientCommands.literal("tellenexauth")
                        .then(ClientCommands.literal("password")
                                .then(ClientCommands.argument("password", StringArgumentType.greedyString())
                                        .executes(context -> sendPassword(
                                                context.getSource(),
                                                StringArgumentType.getString(context, "password")
                                        ))))
                        .then(ClientCommands.literal("bind")
                                .then(ClientCommands.argument("code", StringArgumentType.word())
                                        .executes(context -> sendBindingCode(
                                                context.getSource(),
                                                StringArgumentType.getString(context, "code")
                                        ))))
        ));
    }

    /**
     * Signs the challenge with the device's private key. Any failure is logged, and the player is
     * told if they are still in the world.
     */
    private static void receiveChallenge(AuthChallengePayload challenge) {
        Minecraft client = Minecraft.getInstance();
        try {
            DeviceKey key = deviceKey();
            // The server names the device it expects; a challenge for another key is not signed.
            if (!key.deviceHash().equals(challenge.deviceHash())) {
                // Returns silently: no signature, no message and no stored identities.
                return;
            }
            // Kept for sendPassword, whose canonical bytes must name the same server and account
            // as this challenge.
            serverIdentity = challenge.serverIdentity();
            accountIdentity = challenge.accountIdentity();
            byte[] canonical = AuthCryptography.canonicalPayload(
                    PROTOCOL,
                    challenge.serverIdentity(),
                    challenge.accountIdentity(),
                    challenge.deviceHash(),
                    challenge.nonce()
            );
            Signature signer = Signature.getInstance("Ed25519");
            signer.initSign(key.privateKey());
            signer.update(canonical);
            ClientPlayNetworking.send(new AuthSignaturePayload(PROTOCOL, signer.sign()));
        } catch (IOException | GeneralSecurityException | RuntimeException exception) {
            Tellenex.LOGGER.error("Could not answer the Tellenex sign-in challenge", exception);
            // The player may be gone by the time this runs on the client thread.
            if (client.player != null) {
                client.player.sendSystemMessage(Component.translatable("message.tellenex.auth.device_key_failed"));
            }
        }
    }

    private static int sendPassword(FabricClientCommandSource source, String password) {
        AuthPasswordChallengePayload challenge = passwordChallenge;
        // All three are needed: the challenge supplies salt, iterations, nonce and flag; the
        // identities come from the device challenge; and the hash comes from the key.
        if (challenge == null || serverIdentity == null || deviceKey == null) {
            source.sendError(Component.translatable("message.tellenex.auth.no_password_request"));
            return 0;
        }
        byte[] verifier = null;
        // A char array can be wiped in the finally block; the command's String cannot.
        char[] characters = password.toCharArray();
        try {
            // The verifier is PBKDF2 over the server's salt and iteration count, so the same
            // password gives the same verifier for this account every time.
            PBEKeySpec spec = new PBEKeySpec(
                    characters,
                    Base64.getDecoder().decode(challenge.salt()),
                    challenge.iterations(),
                    VERIFIER_BITS
            );
            try {
                // Bad Base64 in the salt throws IllegalArgumentException, which is caught below as
                // a RuntimeException and reported as password_failed.
                verifier = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(spec).getEncoded();
            } finally {
                // Clears the copy of the password held by the spec, even when key derivation
                // throws.
                spec.clearPassword();
            }
            byte[] canonical = AuthCryptography.canonicalPasswordChallenge(
                    PROTOCOL,
                    serverIdentity,
                    accountIdentity,
                    deviceKey.deviceHash(),
                    challenge.registration(),
                    challenge.nonce()
            );
            // HMAC-SHA256 keyed with the 32-byte verifier over bytes that include the registration
            // flag, so the result is always 32 bytes.
            byte[] proof = AuthCryptography.passwordProof(verifier, canonical);
            // Each challenge is answered once; a wrong password brings a fresh one.
            passwordChallenge = null;
            source.sendFeedback(Component.translatable("message.tellenex.auth.password_sent"));
            // Only a registration hands the verifier to the server; a login proves it alone.
            ClientPlayNetworking.send(new AuthPasswordProofPayload(
                    PROTOCOL,
                    challenge.registration(),
                    challenge.registration() ? verifier.clone() : new byte[0],
                    proof
            ));
            // Brigadier treats 1 as success and 0 as failure.
            return 1;
        } catch (GeneralSecurityException | RuntimeException exception) {
            Tellenex.LOGGER.error("Could not build the Tellenex password proof", exception);
            source.sendError(Component.translatable("message.tellenex.auth.password_failed"));
            return 0;
        } finally {
            // Runs on success and failure. The verifier is zeroed after the send, which is why a
            // registration payload carries a clone and not this array.
            Arrays.fill(characters, '\0');
            if (verifier != null) {
                Arrays.fill(verifier, (byte) 0);
            }
        }
    }

    private static int sendBindingCode(FabricClientCommandSource source, String code) {
        if (!waitingForBindingCode) {
            source.sendError(Component.translatable("message.tellenex.auth.no_bind_request"));
            return 0;
        }
        // The check is on characters: a 33-character code is rejected here, and only the failed
        // status text is shown with nothing sent.
        if (code.length() > 32) {
            source.sendError(Component.translatable("message.tellenex.auth.status.failed"));
            return 0;
        }
        source.sendFeedback(Component.translatable("message.tellenex.auth.bind_sent"));
        ClientPlayNetworking.send(new AuthBindPayload(PROTOCOL, code));
        return 1;
    }

    /**
     * Leaves deviceKey alone, so the key file is read at most once per game session.
     */
    private static void reset() {
        serverIdentity = null;
        accountIdentity = null;
        passwordChallenge = null;
        waitingForBindingCode = false;
    }

    /**
     * Loads the key pair from config/tellenex-device-key.json, creating and saving one on first
     * use. The same key then proves this device on every later join.
     */
    private static DeviceKey deviceKey() throws IOException, GeneralSecurityException {
        // Cached after the first successful load or save.
        if (deviceKey != null) {
            return deviceKey;
        }
        Path path = FabricLoader.getInstance().getConfigDir().resolve("tellenex-device-key.json");
        if (Files.exists(path)) {
            StoredKey stored = GSON.fromJson(Files.readString(path, StandardCharsets.UTF_8), StoredKey.class);
            if (stored == null || stored.deviceId == null || stored.publicKey == null || stored.privateKey == null) {
                // The file stays on disk and deviceKey stays null, so every later join hits this
                // same error until the file is fixed or removed.
                throw new IOException("Device key file is incomplete: " + path);
            }
            KeyFactory factory = KeyFactory.getInstance("Ed25519");
            PublicKey publicKey = factory.generatePublic(new X509EncodedKeySpec(Base64.getDecoder().decode(stored.publicKey)));
            // The private key is stored as Base64 PKCS#8 and the public key as Base64 X.509,
            // matching what the creation branch writes.
            PrivateKey privateKey = factory.generatePrivate(new PKCS8EncodedKeySpec(Base64.getDecoder().decode(stored.privateKey)));
            deviceKey = new DeviceKey(stored.deviceId, publicKey, privateKey);
            return deviceKey;
        }
        KeyPair pair = KeyPairGenerator.getInstance("Ed25519").generateKeyPair();
        // The device id is a fresh random UUID and is stored next to the keys.
        DeviceKey created = new DeviceKey(UUID.randomUUID().toString(), pair.getPublic(), pair.getPrivate());
        StoredKey stored = new StoredKey();
        stored.deviceId = created.deviceId();
        stored.publicKey = created.publicKeyText();
        stored.privateKey = Base64.getEncoder().encodeToString(pair.getPrivate().getEncoded());
        Files.createDirectories(path.getParent());
        // The private key is written owner-only where the file system has POSIX permissions, and
        // moved into place whole.
        Path temporary = path.resolveSibling(path.getFileName() + ".tmp");
        // A temporary file left over from an earlier failed save is removed first, since
        // createFile fails if the file already exists.
        Files.deleteIfExists(temporary);
        // Without POSIX support, writeString creates the file with the file system's default
        // permissions.
        if (FileSystems.getDefault().supportedFileAttributeViews().contains("posix")) {
            Files.createFile(temporary, PosixFilePermissions.asFileAttribute(PosixFilePermissions.fromString("rw-------")));
        }
        Files.writeString(temporary, GSON.toJson(stored), StandardCharsets.UTF_8);
        // If the file system cannot move atomically, this throws IOException and the key is not
        // cached.
        Files.move(temporary, path, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        // Cached only after the save succeeds. If the save fails, the next call generates a
        // different key.
        deviceKey = created;
        return deviceKey;
    }

    /**
     * The key pair in memory, along with the id sent in the hello.
     */
    private record DeviceKey(String deviceId, PublicKey publicKey, PrivateKey privateKey) {
        /**
         * Base64 of the X.509 encoding, the same form AuthCryptography.decodePublicKey reads.
         */
        String publicKeyText() {
            return Base64.getEncoder().encodeToString(publicKey.getEncoded());
        }

        String deviceHash() {
            // Computed again on each call: 64 lowercase hex characters of SHA-256 over the X.509
            // bytes, compared with the challenge's hash.
            return AuthCryptography.deviceHash(publicKey.getEncoded());
        }
    }

    /** The JSON form of the device key file. */
    private static final class StoredKey {
        /**
         * Gson fills these by field name; a field missing from the JSON stays null and is rejected
         * when the key loads.
         */
        String deviceId;
        String publicKey;
        String privateKey;
    }
}
