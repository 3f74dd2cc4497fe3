/*
 * Holds one account's password credential: the salt and verifier as Base64 text as AuthService
 * writes them, the iteration count, and a creation time. Its Codec maps these to the fields
 * identity, salt, verifier, iterations and created_at for serialization.
 */
package dev.tellenex.auth;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

public record PasswordCredentialEntry(String identity, String salt, String verifier, int iterations, long createdAt) {
    public static final Codec<PasswordCredentialEntry> CODEC = RecordCodecBuilder.create(instance -> instance.group(
            Codec.STRING.fieldOf("identity").forGetter(PasswordCredentialEntry::identity),
            Codec.STRING.fieldOf("salt").forGetter(PasswordCredentialEntry::salt),
            Codec.STRING.fieldOf("verifier").forGetter(PasswordCredentialEntry::verifier),
            Codec.INT.fieldOf("iterations").forGetter(PasswordCredentialEntry::iterations),
            Codec.LONG.fieldOf("created_at").forGetter(PasswordCredentialEntry::createdAt)
    ).apply(instance, PasswordCredentialEntry::new));
}
