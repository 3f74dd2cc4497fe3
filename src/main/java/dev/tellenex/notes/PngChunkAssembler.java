/*
 * Rebuilds PNG bytes from fixed-size chunks that must arrive in strict order, keeping at most one
 * partial transfer per owner key. Chunk 0 always opens a fresh session and replaces any earlier
 * one. Each later chunk must match that session's transfer id and total and be exactly the next
 * index. Any rejected chunk discards the owner's session, so the sender must restart from chunk 0.
 */
package dev.tellenex.notes;

import java.io.ByteArrayOutputStream;
import java.util.HashMap;
import java.util.Map;

/**
 * Reassembles ordered, bounded PNG chunks per owner.
 */
public final class PngChunkAssembler<K> {
    private final Map<K, Session> sessions = new HashMap<>();

    /**
     * Accept one ordered chunk. The method never mutates another owner's
     * partial transfer and will not allocate past PNG size limits.
     */
    public Progress accept(
            K owner,
            String transferId,
            int chunkIndex,
            int totalChunks,
            byte[] bytes
    ) {
        // Every chunk but the last must be exactly NETWORK_CHUNK_BYTES, and the last may be 1 to
        // that many bytes. Example: a 50,000-byte PNG travels as 3 chunks of 24,576, 24,576 and
        // 848 bytes.
        if (owner == null
                || transferId == null
                || transferId.isBlank()
                || totalChunks < 1
                || totalChunks > PngImageModel.MAX_NETWORK_CHUNKS
                || chunkIndex < 0
                || chunkIndex >= totalChunks
                || bytes == null
                || bytes.length < 1
                || bytes.length > PngImageModel.NETWORK_CHUNK_BYTES
                || (
                        chunkIndex < totalChunks - 1
                                && bytes.length != PngImageModel.NETWORK_CHUNK_BYTES
                )) {
            return reject(owner);
        }
        Session session;
        // Chunk 0 overwrites any unfinished session for this owner, so restarting a transfer needs
        // no clear call.
        if (chunkIndex == 0) {
            session = new Session(transferId, totalChunks);
            sessions.put(owner, session);
        } else {
            session = sessions.get(owner);
        }
        // The running size check caps the output at MAX_BYTES, although the chunk-count limit
        // alone would allow 86 × 24,576 = 2,113,536 bytes.
        if (session == null
                || !session.transferId.equals(transferId)
                || session.totalChunks != totalChunks
                || session.nextChunk != chunkIndex
                || session.output.size() + bytes.length > PngImageModel.MAX_BYTES) {
            return reject(owner);
        }
        session.output.writeBytes(bytes);
        session.nextChunk++;
        if (session.nextChunk < totalChunks) {
            return new Progress(Status.PENDING, null);
        }
        // The session is removed before returning, so the owner can start a new transfer and the
        // buffer is not kept.
        sessions.remove(owner);
        return new Progress(Status.COMPLETE, session.output.toByteArray());
    }

    public void clear(K owner) {
        sessions.remove(owner);
    }

    public void clear() {
        sessions.clear();
    }

    /**
     * A null owner never has a session, so there is nothing to remove for it.
     */
    private Progress reject(K owner) {
        if (owner != null) {
            sessions.remove(owner);
        }
        return new Progress(Status.REJECTED, null);
    }

    private static final class Session {
        private final String transferId;
        private final int totalChunks;
        private final ByteArrayOutputStream output = new ByteArrayOutputStream();
        private int nextChunk;

        private Session(String transferId, int totalChunks) {
            this.transferId = transferId;
            this.totalChunks = totalChunks;
        }
    }

    public enum Status {
        PENDING,
        COMPLETE,
        REJECTED
    }

    public record Progress(Status status, byte[] bytes) {}
}
