/*
 * Holds one binding code with its expiry tick and lets it succeed only once. The constructor
 * rejects a null or blank value and a negative tick. verify checks consumption, then expiry, then
 * compares the stripped, upper-cased attempt in constant time over ASCII bytes. A wrong attempt
 * leaves the code usable.
 */
package dev.tellenex.auth;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Locale;

public final class OneTimeBindingCode {
    private final String value;
    private final long expiresAtTick;
    private boolean consumed;

    public enum Result { SUCCESS, INVALID, EXPIRED, CONSUMED }

    public OneTimeBindingCode(String value, long expiresAtTick) {
        if (value == null || value.isBlank() || expiresAtTick < 0) throw new IllegalArgumentException("Invalid binding code");
        this.value = value;
        this.expiresAtTick = expiresAtTick;
    }

    public synchronized Result verify(String attempt, long currentTick) {
        if (consumed) return Result.CONSUMED;
        // The code is still accepted on its expiry tick and rejected from the next tick on.
        if (currentTick > expiresAtTick) return Result.EXPIRED;
        String normalized = attempt == null ? "" : attempt.strip().toUpperCase(Locale.ROOT);
        boolean matches = MessageDigest.isEqual(value.getBytes(StandardCharsets.US_ASCII), normalized.getBytes(StandardCharsets.US_ASCII));
        if (!matches) return Result.INVALID;
        consumed = true;
        return Result.SUCCESS;
    }

    public String value() { return value; }
    public long expiresAtTick() { return expiresAtTick; }
}
