/*
 * Wraps a 32-byte nonce that can be taken out once, up to its expiry tick. The constructor and
 * nonce() copy the array, so callers cannot alter the stored value; consume hands the array over
 * and clears the field.
 */
package dev.tellenex.auth;

public final class OneTimeChallenge {
    private byte[] nonce;
    private final long expiresAtTick;

    public OneTimeChallenge(byte[] nonce, long expiresAtTick) {
        if (nonce == null || nonce.length != 32 || expiresAtTick < 0) throw new IllegalArgumentException("Invalid one-time challenge");
        this.nonce = nonce.clone();
        this.expiresAtTick = expiresAtTick;
    }

    public synchronized byte[] nonce() { return nonce == null ? null : nonce.clone(); }

    /** Returns the nonce at most once; an expired or already consumed challenge yields null. */
    public synchronized byte[] consume(long currentTick) {
        if (nonce == null || currentTick > expiresAtTick) {
            nonce = null;
            return null;
        }
        byte[] result = nonce;
        nonce = null;
        return result;
    }

    /**
     * Does not change state, so a caller can check it before consume to tell expiry apart from
     * reuse.
     */
    public boolean expired(long currentTick) { return currentTick > expiresAtTick; }
}
