/*
 * Holds one trusted device as an immutable value with a codec for storing it. Changes never alter
 * an instance: touch and revoke each return a modified copy.
 */
package dev.tellenex.auth;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.Optional;

public record TrustedDeviceEntry(
        String publicKey,
        String deviceHash,
        long addedAt,
        long lastSeen,
        Optional<String> label,
        boolean revoked
) {
    /**
     * Serialized keys are snake_case. A missing label decodes to an empty Optional and a missing
     * revoked key decodes to false, so records written without those keys still load.
     */
    public static final Codec<TrustedDeviceEntry> CODEC = RecordCodecBuilder.create(instance -> instance.group(
            Codec.STRING.fieldOf("public_key").forGetter(TrustedDeviceEntry::publicKey),
            Codec.STRING.fieldOf("device_hash").forGetter(TrustedDeviceEntry::deviceHash),
            Codec.LONG.fieldOf("added_at").forGetter(TrustedDeviceEntry::addedAt),
            Codec.LONG.fieldOf("last_seen").forGetter(TrustedDeviceEntry::lastSeen),
            Codec.STRING.optionalFieldOf("label").forGetter(TrustedDeviceEntry::label),
            Codec.BOOL.optionalFieldOf("revoked", false).forGetter(TrustedDeviceEntry::revoked)
    ).apply(instance, TrustedDeviceEntry::new));

    /**
     * Replaces only lastSeen and copies every other component, so a revoked entry stays revoked.
     */
    public TrustedDeviceEntry touch(long now) {
        return new TrustedDeviceEntry(publicKey, deviceHash, addedAt, now, label, revoked);
    }

    /**
     * Sets revoked to true. No method in this record clears it again.
     */
    public TrustedDeviceEntry revoke() {
        return new TrustedDeviceEntry(publicKey, deviceHash, addedAt, lastSeen, label, true);
    }
}
