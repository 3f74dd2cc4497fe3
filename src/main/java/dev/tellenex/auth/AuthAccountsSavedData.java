/*
 * Persists server authentication state: a server identity string, account entries with their
 * trusted devices, and password credentials, stored through the codec of a SavedDataType. Both
 * lists are held as unmodifiable copies. Each mutator builds an edited copy, swaps it in and marks
 * the data dirty so it gets saved. Every lookup and write first canonicalizes the identity, so
 * names that differ only in case or surrounding whitespace share one record.
 */
package dev.tellenex.auth;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import dev.tellenex.Tellenex;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.saveddata.SavedDataType;

public final class AuthAccountsSavedData extends SavedData {
    /**
     * Absent keys decode as an empty identity and empty lists; the constructor then replaces a
     * blank identity with a random UUID.
     */
    private static final Codec<AuthAccountsSavedData> CODEC = RecordCodecBuilder.create(i -> i.group(
            Codec.STRING.optionalFieldOf("server_identity", "").forGetter(AuthAccountsSavedData::serverIdentity),
            AuthAccountEntry.CODEC.listOf().optionalFieldOf("accounts", List.of()).forGetter(AuthAccountsSavedData::accounts),
            PasswordCredentialEntry.CODEC.listOf().optionalFieldOf("password_credentials", List.of()).forGetter(AuthAccountsSavedData::credentials)
    ).apply(i, AuthAccountsSavedData::new));
    public static final SavedDataType<AuthAccountsSavedData> TYPE = new SavedDataType<>(
            Tellenex.id("auth_accounts"),
            AuthAccountsSavedData::new,
            CODEC,
            null
    );

    private final String serverIdentity;
    private List<AuthAccountEntry> accounts;
    private List<PasswordCredentialEntry> credentials;

    public AuthAccountsSavedData() {
        this(UUID.randomUUID().toString(), List.of(), List.of());
    }

    private AuthAccountsSavedData(
            String serverIdentity,
            List<AuthAccountEntry> accounts,
            List<PasswordCredentialEntry> credentials
    ) {
        this.serverIdentity = (serverIdentity == null || serverIdentity.isBlank())
                ? UUID.randomUUID().toString()
                : serverIdentity;
        this.accounts = List.copyOf(accounts);
        this.credentials = List.copyOf(credentials);
    }

    public String serverIdentity() {
        return this.serverIdentity;
    }

    public List<AuthAccountEntry> accounts() {
        return this.accounts;
    }

    public List<PasswordCredentialEntry> credentials() {
        return this.credentials;
    }

    public Optional<PasswordCredentialEntry> credential(String identity) {
        String canonical = canonicalIdentity(identity);
        return this.credentials.stream()
                .filter(entry -> entry.identity().equals(canonical))
                .findFirst();
    }

    public void setCredential(String identity, String salt, String verifier, int iterations, long now) {
        String canonical = canonicalIdentity(identity);
        // Any existing credential for the identity is removed before the new one is appended, so
        // each identity keeps one credential and setting it again moves it to the end.
        List<PasswordCredentialEntry> changed = new ArrayList<>(this.credentials);
        changed.removeIf(entry -> entry.identity().equals(canonical));
        changed.add(new PasswordCredentialEntry(canonical, salt, verifier, iterations, now));
        this.credentials = List.copyOf(changed);
        this.setDirty();
    }

    public boolean clearCredential(String identity) {
        String canonical = canonicalIdentity(identity);
        List<PasswordCredentialEntry> changed = new ArrayList<>(this.credentials);
        boolean removed = changed.removeIf(entry -> entry.identity().equals(canonical));
        // Only a real removal swaps the list and marks the data dirty; an unknown identity changes
        // nothing and returns false.
        if (removed) {
            this.credentials = List.copyOf(changed);
            this.setDirty();
        }
        return removed;
    }

    public Optional<AuthAccountEntry> account(String identity) {
        String canonical = canonicalIdentity(identity);
        return this.accounts.stream().filter(account -> account.identity().equals(canonical)).findFirst();
    }

    public void trust(String identity, Optional<String> uuid, String publicKey, String hash, long now) {
        String canonical = canonicalIdentity(identity);
        // An unknown identity starts a new account with the given UUID, while an existing account
        // keeps its devices.
        AuthAccountEntry previous = account(canonical).orElse(new AuthAccountEntry(canonical, uuid, List.of()));
        List<TrustedDeviceEntry> devices = new ArrayList<>(previous.devices());
        // Dropping any entry with the same hash first means re-trusting a device replaces its old
        // record instead of duplicating it.
        devices.removeIf(device -> device.deviceHash().equals(hash));
        devices.add(new TrustedDeviceEntry(publicKey, hash, now, now, Optional.empty(), false));
        // A stored UUID is never overwritten; the passed one is used only when none was recorded.
        replace(new AuthAccountEntry(canonical, previous.uuid().isPresent() ? previous.uuid() : uuid, devices));
    }

    public void touch(String identity, String hash, long now) {
        AuthAccountEntry account = account(identity).orElse(null);
        // Unknown accounts are ignored silently. A known account is rewritten and marked dirty
        // even when no device hash matches.
        if (account == null) return;
        List<TrustedDeviceEntry> devices = account.devices().stream()
                .map(device -> device.deviceHash().equals(hash) ? device.touch(now) : device)
                .toList();
        replace(new AuthAccountEntry(account.identity(), account.uuid(), devices));
    }

    public boolean revoke(String identity, String hash) {
        AuthAccountEntry account = account(identity).orElse(null);
        // Returns false without writing when the account or the hash is missing.
        if (account == null || account.device(hash).isEmpty()) return false;
        replace(new AuthAccountEntry(account.identity(), account.uuid(), account.devices().stream()
                .map(device -> device.deviceHash().equals(hash) ? device.revoke() : device).toList()));
        return true;
    }

    public int revokeAll(String identity) {
        AuthAccountEntry account = account(identity).orElse(null);
        if (account == null) return 0;
        // Counts devices not yet revoked before revoking every device, so an account with three
        // devices, one already revoked, returns 2.
        int active = (int) account.devices().stream().filter(device -> !device.revoked()).count();
        replace(new AuthAccountEntry(account.identity(), account.uuid(), account.devices().stream()
                .map(TrustedDeviceEntry::revoke).toList()));
        return active;
    }

    private void replace(AuthAccountEntry replacement) {
        // Removing all entries with the replacement's identity and then appending it leaves
        // exactly one entry for that identity, at the end of the list.
        List<AuthAccountEntry> changed = new ArrayList<>(this.accounts);
        changed.removeIf(account -> account.identity().equals(replacement.identity()));
        changed.add(replacement);
        this.accounts = List.copyOf(changed);
        this.setDirty();
    }

    public static String canonicalIdentity(String identity) {
        if (identity == null) {
            return "";
        }
        // Locale.ROOT keeps lowercasing independent of the server's default locale; null
        // canonicalizes to the empty string and "  Steve " to "steve".
        return identity.strip().toLowerCase(Locale.ROOT);
    }
}
