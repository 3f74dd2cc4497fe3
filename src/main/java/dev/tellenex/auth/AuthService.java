/*
 * Gates each joining player behind a key-and-password login on a Fabric server, freezing them in
 * place until they authenticate or the overall deadline disconnects them. On join a Session is
 * created. The client's hello carries its public key, and the server answers with a random nonce
 * that the key must sign. A valid signature then either authenticates a trusted device, starts a
 * password login or registration, or waits for an operator-issued binding code. Sessions, binding
 * codes and per-account failure timestamps live in memory and are cleared on server stop. Accounts
 * come from saved data loaded on server start, and packet handlers are moved onto the server
 * thread before they run.
 */
package dev.tellenex.auth;

import dev.tellenex.core.TellenexConfig;
import dev.tellenex.network.AuthBindPayload;
import dev.tellenex.network.AuthChallengePayload;
import dev.tellenex.network.AuthHelloPayload;
import dev.tellenex.network.AuthPasswordChallengePayload;
import dev.tellenex.network.AuthPasswordProofPayload;
import dev.tellenex.network.AuthSignaturePayload;
import dev.tellenex.network.AuthStatusPayload;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Base64;
import java.util.Deque;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;

import org.slf4j.Logger;

public final class AuthService {
    private static final SecureRandom RANDOM = new SecureRandom();
    private static final char[] BIND_ALPHABET = "23456789ABCDEFGHJKLMNPQRSTUVWXYZ".toCharArray();
    private final TellenexConfig.Auth config;
    private final Logger logger;
    /**
     * Keyed by player UUID; an entry is added on join and removed on disconnect.
     */
    private final Map<UUID, Session> sessions = new HashMap<>();
    /**
     * Holds at most one pending code per canonical account, since a new code replaces the old one;
     * tick drops codes once they expire.
     */
    private final Map<String, OneTimeBindingCode> bindingCodes = new HashMap<>();
    /**
     * Failure ticks per account, oldest first, because recordFailure appends and trim removes from
     * the front.
     */
    private final Map<String, Deque<Long>> failures = new HashMap<>();
    /**
     * Null until SERVER_STARTED loads it and again after SERVER_STOPPED clears it.
     */
    private AuthAccountsSavedData accounts;

    public AuthService(TellenexConfig.Auth config, Logger logger) { this.config = config; this.logger = logger; }

    public void registerCallbacks() {
        // Loads the stored account data, or creates it on first start, from the server's data
        // storage.
        ServerLifecycleEvents.SERVER_STARTED.register(server -> accounts = server.getDataStorage().computeIfAbsent(AuthAccountsSavedData.TYPE));
        ServerLifecycleEvents.SERVER_STOPPED.register(server -> clearRuntime());
        ServerTickEvents.END_SERVER_TICK.register(this::tick);
        ServerPlayConnectionEvents.JOIN.register((handler, sender, server) -> joined(handler.player, server));
        ServerPlayConnectionEvents.DISCONNECT.register((handler, server) -> sessions.remove(handler.player.getUUID()));
        // Each receiver defers its handler with server.execute, so packet handling runs on the
        // server thread alongside tick and touches the same maps.
        ServerPlayNetworking.registerGlobalReceiver(AuthHelloPayload.TYPE, (payload, context) -> context.server().execute(() -> receiveHello(context.player(), payload)));
        ServerPlayNetworking.registerGlobalReceiver(AuthSignaturePayload.TYPE, (payload, context) -> context.server().execute(() -> receiveSignature(context.player(), payload)));
        ServerPlayNetworking.registerGlobalReceiver(AuthBindPayload.TYPE, (payload, context) -> context.server().execute(() -> receiveBindingCode(context.player(), payload)));
        ServerPlayNetworking.registerGlobalReceiver(AuthPasswordProofPayload.TYPE, (payload, context) -> context.server().execute(() -> receivePasswordProof(context.player(), payload)));
    }

    /**
     * The deadline is counted in ticks at 20 per second, so a 60 second timeout gives 1200 ticks.
     * The player is authenticated at once when auth is disabled, or when the client cannot receive
     * the challenge and client auth is not required; otherwise it stays NOT_STARTED.
     */
    private void joined(ServerPlayer player, MinecraftServer server) {
        Session session = new Session(player, server.getTickCount(), config.challengeTimeoutSeconds() * 20L);
        sessions.put(player.getUUID(), session);
        if (!config.enabled()) session.state = AuthState.AUTHENTICATED;
        else if (!ServerPlayNetworking.canSend(player, AuthChallengePayload.TYPE) && !config.requireClientAuth()) session.state = AuthState.AUTHENTICATED;
    }

    /**
     * Only one hello is accepted per session, in NOT_STARTED and after accounts are loaded. The
     * claimed identity must canonicalize to the same value as the profile name, and a mismatch or
     * an active rate limit disconnects with RATE_LIMITED.
     */
    private void receiveHello(ServerPlayer player, AuthHelloPayload hello) {
        Session session = sessions.get(player.getUUID());
        if (session == null || session.state != AuthState.NOT_STARTED || accounts == null) return;
        String account = AuthAccountsSavedData.canonicalIdentity(hello.accountIdentity());
        String actual = AuthAccountsSavedData.canonicalIdentity(player.getGameProfile().name());
        if (!account.equals(actual) || limited(account, player.level().getServer().getTickCount())) {
            fail(player, session, AuthStatusPayload.Status.RATE_LIMITED, "identity/rate validation failed", true); return;
        }
        try {
            PublicKey publicKey = AuthCryptography.decodePublicKey(hello.publicKey());
            String actualHash = AuthCryptography.deviceHash(publicKey.getEncoded());
            // The fingerprint is recomputed from the decoded key and compared in constant time
            // with the client's claim, so a hash for a different key is rejected.
            if (!MessageDigest.isEqual(actualHash.getBytes(StandardCharsets.US_ASCII), hello.deviceHash().getBytes(StandardCharsets.US_ASCII))) {
                fail(player, session, AuthStatusPayload.Status.FAILED, "public key fingerprint mismatch", true); return;
            }
            Optional<AuthAccountEntry> existing = accounts.account(account);
            // An unknown account still goes on toward registration but records a failure, so
            // repeated first-time attempts under one name count toward the limit.
            if (existing.isEmpty()) recordFailure(account, player.level().getServer().getTickCount());
            // In online mode, a stored UUID that differs from the connecting player's UUID rejects
            // the login.
            if (existing.isPresent() && player.level().getServer().usesAuthentication() && existing.get().uuid().isPresent() && !existing.get().uuid().get().equals(player.getUUID().toString())) {
                fail(player, session, AuthStatusPayload.Status.FAILED, "online UUID mismatch", true); return;
            }
            Optional<TrustedDeviceEntry> device = existing.flatMap(value -> value.device(actualHash));
            if (device.isPresent() && device.get().revoked()) { fail(player, session, AuthStatusPayload.Status.REVOKED, "revoked device", true); return; }
            // The device counts as trusted only if the stored entry for this hash also holds
            // exactly the same public key text.
            session.accountIdentity = account; session.deviceId = hello.deviceId(); session.publicKeyText = hello.publicKey(); session.publicKey = publicKey; session.deviceHash = actualHash; session.trustedDevice = device.filter(value -> value.publicKey().equals(hello.publicKey())).isPresent();
            // A fresh 32-byte nonce is made, and its deadline counts from the current tick rather
            // than from join.
            byte[] nonce = new byte[32]; RANDOM.nextBytes(nonce); session.challengeDeadline = player.level().getServer().getTickCount() + config.challengeTimeoutSeconds() * 20L;
            session.challenge = new OneTimeChallenge(nonce, session.challengeDeadline); session.state = AuthState.CHALLENGE_SENT;
            ServerPlayNetworking.send(player, new AuthChallengePayload(2, accounts.serverIdentity(), account, actualHash, nonce));
        } catch (RuntimeException | GeneralSecurityException exception) { fail(player, session, AuthStatusPayload.Status.FAILED, "invalid public key", true); }
    }

    private void receiveSignature(ServerPlayer player, AuthSignaturePayload response) {
        Session session = sessions.get(player.getUUID()); long tick = player.level().getServer().getTickCount();
        if (session == null || session.state != AuthState.CHALLENGE_SENT || session.challenge == null) { if (session != null) fail(player, session, AuthStatusPayload.Status.FAILED, "replayed signature", true); return; }
        boolean expired = session.challenge.expired(tick); byte[] nonce = session.challenge.consume(tick);
        if (nonce == null) { session.state = AuthState.EXPIRED; fail(player, session, expired ? AuthStatusPayload.Status.EXPIRED : AuthStatusPayload.Status.FAILED, expired ? "expired nonce" : "replayed nonce", true); return; }
        // The signed bytes are rebuilt from the server's own session values and the consumed
        // nonce, so the signature must cover exactly what was sent in the challenge.
        byte[] canonical = AuthCryptography.canonicalPayload(2, accounts.serverIdentity(), session.accountIdentity, session.deviceHash, nonce);
        if (!AuthCryptography.verify(session.publicKey, canonical, response.signature())) { fail(player, session, AuthStatusPayload.Status.FAILED, "invalid signature", true); return; }
        session.keyProven = true;
        Optional<PasswordCredentialEntry> credential = accounts.credential(session.accountIdentity);
        Optional<AuthAccountEntry> account = accounts.account(session.accountIdentity);
        // A trusted device with a password is authenticated and its last use recorded. An
        // untrusted device on an account with a password goes to password login. An existing
        // account without a password waits for a binding code. Otherwise (no account, or a trusted
        // device without a password), the client registers a password.
        if (session.trustedDevice && credential.isPresent()) { accounts.touch(session.accountIdentity, session.deviceHash, System.currentTimeMillis()); authenticated(player, session, AuthStatusPayload.Status.AUTHENTICATED); }
        else if (credential.isPresent()) beginPasswordChallenge(player, session, false, credential.get());
        else if (!account.isEmpty() && !session.trustedDevice) { session.state = AuthState.WAITING_FOR_BIND; sendStatus(player, session, AuthStatusPayload.Status.UNKNOWN_DEVICE); }
        else beginPasswordChallenge(player, session, true, null);
    }

    /**
     * For registration a new 16-byte salt and 310000 iterations are chosen; for login the stored
     * Base64 salt and iteration count are reused. A stored salt that is not 16 bytes, or that
     * fails to decode, ends in a failure and disconnect. Every call makes a new nonce, so each
     * retry gets a fresh challenge.
     */
    private void beginPasswordChallenge(ServerPlayer player, Session session, boolean registration, PasswordCredentialEntry credential) {
        try {
            byte[] salt; int iterations;
            if (registration) { salt = new byte[16]; RANDOM.nextBytes(salt); iterations = 310000; }
            else { salt = Base64.getDecoder().decode(credential.salt()); iterations = credential.iterations(); }
            if (salt.length != 16) throw new IllegalArgumentException("invalid password salt");
            byte[] nonce = new byte[32]; RANDOM.nextBytes(nonce);
            session.passwordRegistration = registration; session.passwordSalt = salt; session.passwordIterations = iterations; session.passwordNonce = nonce; session.state = AuthState.WAITING_FOR_PASSWORD;
            ServerPlayNetworking.send(player, new AuthPasswordChallengePayload(2, registration, Base64.getEncoder().encodeToString(salt), iterations, nonce));
        } catch (RuntimeException exception) { fail(player, session, AuthStatusPayload.Status.FAILED, "invalid password credential", true); }
    }

    private void receivePasswordProof(ServerPlayer player, AuthPasswordProofPayload payload) {
        Session session = sessions.get(player.getUUID()); long tick = player.level().getServer().getTickCount();
        // Proofs are silently ignored unless the server is waiting for a password, the key was
        // proven, and the registration flag matches what was asked.
        if (session == null || session.state != AuthState.WAITING_FOR_PASSWORD || !session.keyProven || session.passwordNonce == null || payload.registration() != session.passwordRegistration) return;
        if (limited(session.accountIdentity, tick)) { fail(player, session, AuthStatusPayload.Status.RATE_LIMITED, "password rate limited", true); return; }
        // Starts empty so the finally block can always zero it, even when decoding fails.
        byte[] verifier = new byte[0];
        try {
            // On registration the verifier comes from the client and is stored only after the
            // proof checks out; on login the stored verifier is used, and a missing credential
            // yields an empty array.
            verifier = payload.registration() ? payload.verifier() : accounts.credential(session.accountIdentity).map(PasswordCredentialEntry::verifier).map(Base64.getDecoder()::decode).orElse(new byte[0]);
            byte[] canonical = AuthCryptography.canonicalPasswordChallenge(2, accounts.serverIdentity(), session.accountIdentity, session.deviceHash, session.passwordRegistration, session.passwordNonce);
            byte[] expected = AuthCryptography.passwordProof(verifier, canonical);
            // A wrong proof records a failure. If that reaches the limit the player is
            // disconnected; otherwise FAILED is sent and a new challenge follows, with a fresh
            // nonce and, for registration, a fresh salt.
            if (!MessageDigest.isEqual(expected, payload.proof())) {
                recordFailure(session.accountIdentity, tick);
                if (limited(session.accountIdentity, tick)) { fail(player, session, AuthStatusPayload.Status.RATE_LIMITED, "invalid password", true); return; }
                sendStatus(player, session, AuthStatusPayload.Status.FAILED); beginPasswordChallenge(player, session, session.passwordRegistration, session.passwordRegistration ? null : accounts.credential(session.accountIdentity).orElse(null)); return;
            }
            if (session.passwordRegistration) accounts.setCredential(session.accountIdentity, Base64.getEncoder().encodeToString(session.passwordSalt), Base64.getEncoder().encodeToString(verifier), session.passwordIterations, System.currentTimeMillis());
            Optional<String> uuid = player.level().getServer().usesAuthentication() ? Optional.of(player.getUUID().toString()) : Optional.empty();
            // Success trusts this device, with the UUID only in online mode, and clears the nonce
            // so the same proof cannot be replayed.
            accounts.trust(session.accountIdentity, uuid, session.publicKeyText, session.deviceHash, System.currentTimeMillis()); session.passwordNonce = null; authenticated(player, session, AuthStatusPayload.Status.BINDING_SUCCESS);
        } catch (RuntimeException exception) { fail(player, session, AuthStatusPayload.Status.FAILED, "invalid password proof", true); }
        finally { Arrays.fill(verifier, (byte) 0); }
    }

    /**
     * Needs WAITING_FOR_BIND and a proven key. A wrong or expired code records a failure but
     * leaves the session waiting, so the player can retry until the rate limit or the overall
     * deadline.
     */
    private void receiveBindingCode(ServerPlayer player, AuthBindPayload payload) {
        Session session = sessions.get(player.getUUID()); long tick = player.level().getServer().getTickCount();
        if (session == null || session.state != AuthState.WAITING_FOR_BIND || !session.keyProven) return;
        if (limited(session.accountIdentity, tick)) { fail(player, session, AuthStatusPayload.Status.RATE_LIMITED, "binding rate limited", true); return; }
        OneTimeBindingCode code = bindingCodes.get(session.accountIdentity);
        OneTimeBindingCode.Result result = code == null ? OneTimeBindingCode.Result.INVALID : code.verify(payload.bindingCode(), tick);
        if (result != OneTimeBindingCode.Result.SUCCESS) { recordFailure(session.accountIdentity, tick); sendStatus(player, session, result == OneTimeBindingCode.Result.EXPIRED ? AuthStatusPayload.Status.EXPIRED : AuthStatusPayload.Status.FAILED); return; }
        // The code is removed once used, so the same account needs a newly issued code for its
        // next device.
        bindingCodes.remove(session.accountIdentity);
        Optional<String> uuid = player.level().getServer().usesAuthentication() ? Optional.of(player.getUUID().toString()) : Optional.empty();
        accounts.trust(session.accountIdentity, uuid, session.publicKeyText, session.deviceHash, System.currentTimeMillis());
        authenticated(player, session, AuthStatusPayload.Status.BINDING_SUCCESS);
    }

    private void authenticated(ServerPlayer player, Session session, AuthStatusPayload.Status status) {
        session.state = AuthState.AUTHENTICATED; sendStatus(player, session, status); logger.info("Authenticated {} with trusted device {}", player.getPlainTextName(), session.deviceHash);
    }

    private void tick(MinecraftServer server) {
        // Codes are pruned only after their expiry tick has passed, which matches verify treating
        // the expiry tick itself as still valid.
        long tick = server.getTickCount(); bindingCodes.entrySet().removeIf(entry -> tick > entry.getValue().expiresAtTick()); failures.values().forEach(values -> trim(values, tick));
        for (ServerPlayer player : server.getPlayerList().getPlayers()) {
            Session session = sessions.get(player.getUUID());
            if (session == null || session.state == AuthState.AUTHENTICATED) continue;
            // Every unauthenticated player has its velocity zeroed each tick and is teleported
            // back to its join anchor every 10 ticks, i.e. twice a second, until its deadline
            // disconnects it.
            player.setDeltaMovement(Vec3.ZERO);
            if (tick % 10L == 0L) player.connection.teleport(session.anchor.x, session.anchor.y, session.anchor.z, session.yaw, session.pitch);
            if (tick >= session.overallDeadline) { session.state = AuthState.EXPIRED; player.connection.disconnect(Component.translatable("message.tellenex.auth.timeout")); }
        }
    }

    /**
     * With auth disabled every player counts as authenticated, even one without a session.
     */
    public boolean isAuthenticated(UUID playerId) { if (!config.enabled()) return true; Session session = sessions.get(playerId); return session != null && session.state == AuthState.AUTHENTICATED; }
    public AuthState state(UUID playerId) { Session session = sessions.get(playerId); return session == null ? AuthState.NOT_STARTED : session.state; }
    /**
     * Codes have 32^10, or 2^50, possible values. Issuing a code replaces any pending one for the
     * account, and a blank account throws.
     */
    public String createBindingCode(MinecraftServer server, String accountIdentity) {
        String account = AuthAccountsSavedData.canonicalIdentity(accountIdentity); if (account.isBlank()) throw new IllegalArgumentException("Account is required");
        StringBuilder value = new StringBuilder(10);
        for (int index = 0; index < 10; index ++) value.append(BIND_ALPHABET[RANDOM.nextInt(BIND_ALPHABET.length)]);
        bindingCodes.put(account, new OneTimeBindingCode(value.toString(), server.getTickCount() + config.bindingCodeLifetimeSeconds() * 20L)); return value.toString();
    }
    public Optional<AuthAccountEntry> account(String identity) { return accounts == null ? Optional.empty() : accounts.account(identity); }
    /**
     * The hash is lower-cased first, so fingerprints may be given in either case.
     */
    public boolean revoke(String identity, String hash) { return accounts != null && accounts.revoke(identity, hash.toLowerCase(Locale.ROOT)); }
    public int revokeAll(String identity) { return accounts == null ? 0 : accounts.revokeAll(identity); }
    public boolean clearPassword(String identity) { return accounts != null && accounts.clearCredential(identity); }

    /**
     * Also creates an empty deque for an unseen account. For example, with a maximum of 5 and a 60
     * second window (1200 ticks), at tick 5000 only failures at tick 3800 or later count.
     */
    private boolean limited(String account, long tick) { Deque<Long> values = failures.computeIfAbsent(account, ignored -> new ArrayDeque<>()); trim(values, tick); return values.size() >= config.maximumFailedAttempts(); }
    private void recordFailure(String account, long tick) { failures.computeIfAbsent(account, ignored -> new ArrayDeque<>()).addLast(tick); }
    private void trim(Deque<Long> values, long tick) { long minimum = tick - config.failureWindowSeconds() * 20L; while (!values.isEmpty() && values.peekFirst() < minimum) values.removeFirst(); }
    /**
     * The failure is charged to the session's account or, before a hello set one, to the canonical
     * profile name. The challenge is cleared so a late signature cannot verify. An EXPIRED status
     * maps to the EXPIRED state; every other status maps to FAILED.
     */
    private void fail(ServerPlayer player, Session session, AuthStatusPayload.Status status, String reason, boolean disconnect) { recordFailure(session.accountIdentity.isEmpty() ? AuthAccountsSavedData.canonicalIdentity(player.getGameProfile().name()) : session.accountIdentity, player.level().getServer().getTickCount()); session.challenge = null; session.state = status == AuthStatusPayload.Status.EXPIRED ? AuthState.EXPIRED : AuthState.FAILED; sendStatus(player, session, status); logger.warn("Authentication failure for {}: {}", player.getPlainTextName(), reason); if (disconnect) player.connection.disconnect(Component.translatable("message.tellenex.auth.failed")); }
    /**
     * Skipped when the client cannot receive status packets; the server identity is sent as empty
     * when no accounts are loaded.
     */
    private void sendStatus(ServerPlayer player, Session session, AuthStatusPayload.Status status) { if (!ServerPlayNetworking.canSend(player, AuthStatusPayload.TYPE)) return; ServerPlayNetworking.send(player, new AuthStatusPayload(2, status, accounts == null ? "" : accounts.serverIdentity(), session.accountIdentity, session.deviceHash)); }
    private void clearRuntime() { sessions.clear(); bindingCodes.clear(); failures.clear(); accounts = null; }

    /**
     * The join position and rotation are fixed as the teleport anchor, and overallDeadline is
     * fixed at join; the remaining fields are filled in by the hello and password steps.
     */
    private static final class Session {
        AuthState state = AuthState.NOT_STARTED; final Vec3 anchor; final float yaw; final float pitch; final long overallDeadline; long challengeDeadline; String accountIdentity = ""; String deviceId = ""; String publicKeyText = ""; String deviceHash = ""; PublicKey publicKey; OneTimeChallenge challenge; boolean trustedDevice; boolean keyProven; boolean passwordRegistration; byte[] passwordSalt; int passwordIterations; byte[] passwordNonce;
        Session(ServerPlayer player, long joinedAt, long timeoutTicks) { this.anchor = player.position(); this.yaw = player.getYRot(); this.pitch = player.getXRot(); this.overallDeadline = joinedAt + timeoutTicks; }
    }
}
