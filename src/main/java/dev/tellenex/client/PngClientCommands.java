package dev.tellenex.client;

import com.mojang.brigadier.arguments.StringArgumentType;

import dev.tellenex.network.PngUploadChunkPayload;
import dev.tellenex.notes.JournalPngPage;
import dev.tellenex.notes.PngImageModel;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.UUID;

import net.fabricmc.fabric.api.client.command.v2.ClientCommandRegistrationCallback;
import net.fabricmc.fabric.api.client.command.v2.ClientCommands;
import net.fabricmc.fabric.api.client.command.v2.FabricClientCommandSource;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;

/**
 * Client-only command /tellenexpng upload <file>. The server checks the image and answers with a
 * PngOperationResultPayload, which TellenexClient shows.
 */
public final class PngClientCommands {
    private PngClientCommands() {
    }

    public static void register() {
        ClientCommandRegistrationCallback.EVENT.register((dispatcher, registryAccess) -> dispatcher.register(
                ClientCommands.literal("tellenexpng")
                        .then(ClientCommands.literal("upload")
                                .then(ClientCommands.argument("file", StringArgumentType.greedyString())
                                        .executes(context -> upload(
                                                context.getSource(),
                                                StringArgumentType.getString(context, "file")
                                        ))))
        ));
    }

    /**
     * Puts the journal page token for an image on the clipboard, ready to paste as a page.
     */
    public static void copyPageToken(String hash) {
        Minecraft.getInstance().keyboardHandler.setClipboard(JournalPngPage.token(hash));
    }

    private static int upload(FabricClientCommandSource source, String fileName) {
        if (!ClientPlayNetworking.canSend(PngUploadChunkPayload.TYPE)) {
            source.sendError(Component.translatable("message.tellenex.png.unavailable"));
            return 0;
        }
        byte[] bytes;
        try {
            Path file = Path.of(fileName);
            // The size is checked before reading, so a huge file is never loaded.
            long size = Files.size(file);
            if (size < 1) {
                source.sendError(Component.translatable("message.tellenex.png.empty"));
                return 0;
            }
            if (size > PngImageModel.MAX_BYTES) {
                source.sendError(Component.translatable("message.tellenex.png.too_large"));
                return 0;
            }
            bytes = Files.readAllBytes(file);
        } catch (IOException | InvalidPathException exception) {
            source.sendError(Component.translatable("message.tellenex.png.read_failed", fileName));
            return 0;
        }
        // The file may have changed between the size check and the read.
        if (bytes.length < 1 || bytes.length > PngImageModel.MAX_BYTES) {
            source.sendError(Component.translatable("message.tellenex.png.too_large"));
            return 0;
        }
        // Every chunk but the last is exactly NETWORK_CHUNK_BYTES long, as the server's assembler
        // requires. The image itself is checked by the server.
        UUID uploadId = UUID.randomUUID();
        int chunks = PngImageModel.chunkCount(bytes.length);
        source.sendFeedback(Component.translatable("message.tellenex.png.uploading", chunks));
        for (int index = 0; index < chunks; index++) {
            int start = index * PngImageModel.NETWORK_CHUNK_BYTES;
            int end = Math.min(bytes.length, start + PngImageModel.NETWORK_CHUNK_BYTES);
            ClientPlayNetworking.send(new PngUploadChunkPayload(
                    PngUploadChunkPayload.CURRENT_PROTOCOL_VERSION,
                    uploadId,
                    index,
                    chunks,
                    Arrays.copyOfRange(bytes, start, end)
            ));
        }
        return 1;
    }
}
