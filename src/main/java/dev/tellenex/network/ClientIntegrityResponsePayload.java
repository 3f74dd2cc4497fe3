/*
 * Returns the client's answer to an integrity challenge under integrity protocol version 1: a
 * nonce, the client version, a 64-character fingerprint and the list of loaded mods. The compact
 * constructor runs the mod list through ClientIntegrityDigests.normalize. Both a decoded record
 * and a locally built one therefore hold the sorted, deduplicated, lowercase form that fingerprint
 * hashes. The wire order is version, nonce, client version, fingerprint, a VarInt mod count, then
 * each mod string.
 */
package dev.tellenex.network;

import dev.tellenex.Tellenex;

import io.netty.handler.codec.DecoderException;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

public record ClientIntegrityResponsePayload(
        int protocolVersion,
        long nonce,
        String clientVersion,
        String fingerprint,
        List<String> loadedMods) implements CustomPacketPayload {
    public static final int CURRENT_PROTOCOL_VERSION = 1;
    /**
     * Caps both the wire count the decoder accepts and the number of entries normalize keeps.
     */
    public static final int MAXIMUM_MODS = 256;
    public static final Type<ClientIntegrityResponsePayload> TYPE =
            new Type<>(Tellenex.id("integrity_response"));

    public static final StreamCodec<RegistryFriendlyByteBuf, ClientIntegrityResponsePayload> CODEC =
            new StreamCodec<>() {
                @Override
                public ClientIntegrityResponsePayload decode(RegistryFriendlyByteBuf buffer) {
                    int version = buffer.readVarInt();
                    if (version != CURRENT_PROTOCOL_VERSION) {
                        throw new DecoderException("Unsupported integrity response protocol: " + version);
                    }
                    long nonce = buffer.readLong();
                    String clientVersion = buffer.readUtf(64);
                    String fingerprint = buffer.readUtf(64);
                    int size = buffer.readVarInt();
                    // The count is checked before the list is allocated, so a forged prefix cannot
                    // request a huge capacity.
                    if (size < 0 || size > MAXIMUM_MODS) {
                        throw new DecoderException("Invalid integrity mod count: " + size);
                    }
                    List<String> mods = new ArrayList<>(size);
                    for (int index = 0; index < size; index++) {
                        // Blank, duplicate or mixed-case entries are accepted here and then
                        // collapsed by the constructor's normalization, so the decoded list may be
                        // shorter than the count that was sent.
                        mods.add(buffer.readUtf(128));
                    }
                    return new ClientIntegrityResponsePayload(
                            version, nonce, clientVersion, fingerprint, mods);
                }

                @Override
                public void encode(RegistryFriendlyByteBuf buffer, ClientIntegrityResponsePayload payload) {
                    buffer.writeVarInt(payload.protocolVersion());
                    buffer.writeLong(payload.nonce());
                    buffer.writeUtf(payload.clientVersion(), 64);
                    buffer.writeUtf(payload.fingerprint(), 64);
                    buffer.writeVarInt(payload.loadedMods().size());
                    for (String mod : payload.loadedMods()) {
                        buffer.writeUtf(mod, 128);
                    }
                }
            };

    public ClientIntegrityResponsePayload {
        // Normalizing before validation also turns a null list into an empty one, so loadedMods is
        // never null afterwards.
        loadedMods = ClientIntegrityDigests.normalize(loadedMods);
        // The fingerprint must be exactly 64 characters, the length of the hex digest from
        // ClientIntegrityDigests.fingerprint, while the client version may be at most 64.
        if (protocolVersion != CURRENT_PROTOCOL_VERSION
                || clientVersion == null
                || fingerprint == null
                || clientVersion.length() > 64
                || fingerprint.length() != 64
                || loadedMods.size() > MAXIMUM_MODS) {
            throw new IllegalArgumentException("Invalid integrity response payload");
        }
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
