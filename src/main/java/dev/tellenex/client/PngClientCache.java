package dev.tellenex.client;

import dev.tellenex.Tellenex;
import dev.tellenex.network.PngTransferChunkPayload;
import dev.tellenex.notes.PngChunkAssembler;
import dev.tellenex.notes.PngImageModel;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;

import net.fabricmc.loader.api.FabricLoader;

/**
 * Reassembles PNG transfers from the server and keeps each checked image in
 * config/tellenex-png-cache, named by its hash.
 */
public final class PngClientCache {
    /**
     * One transfer per hash. The hash also serves as the transfer id, since the server sends no
     * other.
     */
    private static final PngChunkAssembler<String> TRANSFERS = new PngChunkAssembler<>();

    private PngClientCache() {
    }

    public static ReceiveResult receive(PngTransferChunkPayload payload) {
        PngChunkAssembler.Progress progress = TRANSFERS.accept(
            payload.hash(),
            payload.hash(),
            payload.chunkIndex(),
            payload.totalChunks(),
            payload.bytes()
        );
        return switch (progress.status()) {
            case PENDING -> ReceiveResult.PENDING;
            case REJECTED -> ReceiveResult.REJECTED;
            case COMPLETE -> store(payload.hash(), progress.bytes());
        };
    }

    /**
     * Only a valid hash names a file, so no request can reach outside the cache folder.
     */
    public static Path path(String hash) {
        if (!PngImageModel.validHash(hash)) {
            throw new IllegalArgumentException("Invalid PNG hash");
        }
        return directory().resolve(hash + ".png");
    }

    public static void clearTransfers() {
        TRANSFERS.clear();
    }

    private static ReceiveResult store(String hash, byte[] bytes) {
        try {
            // The whole image must be a valid PNG whose content hash is the one it was sent
            // under, so a wrong or corrupt transfer is never written.
            PngImageModel.Metadata metadata = PngImageModel.validate(bytes);
            if (!metadata.hash().equals(hash)) {
                return ReceiveResult.REJECTED;
            }
            Path target = path(hash);
            Files.createDirectories(target.getParent());
            // Written beside the target and moved over it, so a reader never sees half a file.
            Path temporary = target.resolveSibling(hash + ".tmp");
            Files.write(temporary, bytes);
            Files.move(temporary, target, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
            return ReceiveResult.STORED;
        } catch (PngImageModel.ValidationException exception) {
            return ReceiveResult.REJECTED;
        } catch (IOException exception) {
            Tellenex.LOGGER.warn("Could not cache Tellenex PNG {}", hash, exception);
            return ReceiveResult.REJECTED;
        }
    }

    private static Path directory() {
        return FabricLoader.getInstance().getConfigDir().resolve("tellenex-png-cache");
    }

    public enum ReceiveResult {
        PENDING,
        STORED,
        REJECTED
    }
}
