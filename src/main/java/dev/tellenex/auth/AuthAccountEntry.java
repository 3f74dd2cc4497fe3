/*
 * Immutable record of one account's identity, optional UUID and trusted devices, with a codec that
 * stores devices under trusted_devices and reads a missing list as empty.
 */
package dev.tellenex.auth;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.List;
import java.util.Optional;

public record AuthAccountEntry(
        String identity,
        Optional<String> uuid,
        List<TrustedDeviceEntry> devices
) {
    public static final Codec<AuthAccountEntry> CODEC = RecordCodecBuilder.create(i -> i.group(
            Codec.STRING.fieldOf("identity").forGetter(AuthAccountEntry::identity),
            Codec.STRING.optionalFieldOf("uuid").forGetter(AuthAccountEntry::uuid),
            TrustedDeviceEntry.CODEC.listOf().optionalFieldOf("trusted_devices", List.of()).forGetter(AuthAccountEntry::devices)
    ).apply(i, AuthAccountEntry::new));

    public AuthAccountEntry {
        // The copy keeps the device list unmodifiable even if the caller's list changes later.
        devices = List.copyOf(devices);
    }

    public Optional<TrustedDeviceEntry> device(String hash) {
        // The hash must match exactly, including case; the first hit wins.
        return devices.stream().filter(device -> device.deviceHash().equals(hash)).findFirst();
    }
}
