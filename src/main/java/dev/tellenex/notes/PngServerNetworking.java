package dev.tellenex.notes;

import dev.tellenex.Tellenex;
import dev.tellenex.network.PngOperationResultPayload;
import dev.tellenex.network.PngRequestPayload;
import dev.tellenex.network.PngTransferChunkPayload;
import dev.tellenex.network.PngUploadChunkPayload;
import dev.tellenex.notes.persistence.PngImageEntry;
import dev.tellenex.notes.persistence.PngLibrarySavedData;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;
import java.util.Locale;
import java.util.Optional;
import java.util.UUID;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.storage.LevelResource;

/**
 * Server half of journal PNG pages: receives uploads, stores validated images by hash under the
 * world folder and sends stored images back in chunks on request.
 */
public final class PngServerNetworking {
    private static final String STORAGE_DIRECTORY = "tellenex_png";
    /**
     * Unfinished uploads, one per player. The assembler is not thread-safe, so it is only touched
     * on the server thread.
     */
    private static final PngChunkAssembler<UUID> UPLOADS = new PngChunkAssembler<>();

    private PngServerNetworking() {
    }

    public static void register() {
        // Receivers run off the server thread, so each payload is handled through execute.
        ServerPlayNetworking.registerGlobalReceiver(PngUploadChunkPayload.TYPE, (payload, context) ->
                context.server().execute(() -> receiveUpload(context.server(), context.player(), payload)));
        ServerPlayNetworking.registerGlobalReceiver(PngRequestPayload.TYPE, (payload, context) ->
                context.server().execute(() -> receiveRequest(context.server(), context.player(), payload)));
        ServerPlayConnectionEvents.DISCONNECT.register((handler, server) -> UPLOADS.clear(handler.player.getUUID()));
        ServerLifecycleEvents.SERVER_STOPPED.register(server -> UPLOADS.clear());
    }

    private static void receiveUpload(MinecraftServer server, ServerPlayer player, PngUploadChunkPayload payload) {
        PngChunkAssembler.Progress progress = UPLOADS.accept(player.getUUID(), payload.uploadId().toString(),
                payload.chunkIndex(), payload.totalChunks(), payload.bytes());
        switch (progress.status()) {
            case PENDING -> {
            }
            case REJECTED -> reply(player, false, "transfer_invalid", "");
            case COMPLETE -> store(server, player, progress.bytes());
        }
    }

    /**
     * The library decides EXISTS and the limits; the file is written only for a new entry, and the
     * entry is taken back if the write fails.
     */
    private static void store(MinecraftServer server, ServerPlayer player, byte[] bytes) {
        PngImageModel.Metadata metadata;
        try {
            metadata = PngImageModel.validate(bytes);
        } catch (PngImageModel.ValidationException exception) {
            reply(player, false, exception.reason().name().toLowerCase(Locale.ROOT), "");
            return;
        }
        PngLibrarySavedData library = server.getDataStorage().computeIfAbsent(PngLibrarySavedData.TYPE);
        PngImageEntry entry = new PngImageEntry(metadata.hash(), player.getUUID(), player.getPlainTextName(),
                metadata.width(), metadata.height(), metadata.byteCount(), System.currentTimeMillis());
        PngLibrarySavedData.AddResult result = library.add(entry);
        switch (result) {
            case EXISTS -> reply(player, true, "exists", metadata.hash());
            case AUTHOR_LIMIT -> reply(player, false, "author_limit", "");
            case GLOBAL_LIMIT -> reply(player, false, "global_limit", "");
            case ADDED -> {
                try {
                    write(imagePath(server, metadata.hash()), bytes);
                } catch (IOException exception) {
                    library.remove(metadata.hash());
                    Tellenex.LOGGER.error("Could not store PNG {}", metadata.hash(), exception);
                    reply(player, false, "storage_failed", "");
                    return;
                }
                reply(player, true, "stored", metadata.hash());
            }
        }
    }

    /**
     * Sends a stored image in PngImageModel.chunkCount chunks. A hash the library does not know,
     * or whose file is missing or no longer matches it, is answered with not_found.
     */
    private static void receiveRequest(MinecraftServer server, ServerPlayer player, PngRequestPayload payload) {
        String hash = payload.hash();
        PngLibrarySavedData library = server.getDataStorage().computeIfAbsent(PngLibrarySavedData.TYPE);
        Optional<byte[]> stored = library.find(hash).flatMap(entry -> read(server, hash));
        if (stored.isEmpty()) {
            reply(player, false, "not_found", hash);
            return;
        }
        if (!ServerPlayNetworking.canSend(player, PngTransferChunkPayload.TYPE)) {
            return;
        }
        byte[] bytes = stored.get();
        int chunks = PngImageModel.chunkCount(bytes.length);
        for (int index = 0; index < chunks; index++) {
            int start = index * PngImageModel.NETWORK_CHUNK_BYTES;
            int end = Math.min(bytes.length, start + PngImageModel.NETWORK_CHUNK_BYTES);
            ServerPlayNetworking.send(player, new PngTransferChunkPayload(hash, index, chunks,
                    Arrays.copyOfRange(bytes, start, end)));
        }
    }

    private static Optional<byte[]> read(MinecraftServer server, String hash) {
        try {
            byte[] bytes = Files.readAllBytes(imagePath(server, hash));
            return PngImageModel.validate(bytes).hash().equals(hash) ? Optional.of(bytes) : Optional.empty();
        } catch (IOException | PngImageModel.ValidationException exception) {
            Tellenex.LOGGER.warn("Stored PNG {} could not be read", hash, exception);
            return Optional.empty();
        }
    }

    /** Writes to a temporary file first, so a partly written image never carries the hash name. */
    private static void write(Path target, byte[] bytes) throws IOException {
        Files.createDirectories(target.getParent());
        Path temporary = target.resolveSibling(target.getFileName() + ".tmp");
        Files.write(temporary, bytes);
        Files.move(temporary, target, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
    }

    /** The hash has passed PngImageModel.validHash, so it is always a plain file name. */
    private static Path imagePath(MinecraftServer server, String hash) {
        return server.getWorldPath(LevelResource.ROOT).resolve(STORAGE_DIRECTORY).resolve(hash + ".png");
    }

    private static void reply(ServerPlayer player, boolean success, String code, String hash) {
        if (ServerPlayNetworking.canSend(player, PngOperationResultPayload.TYPE)) {
            ServerPlayNetworking.send(player, new PngOperationResultPayload(success, code, hash));
        }
    }
}
