/*
 * Carries a password proof for auth protocol version 2: a registration flag, a length-prefixed
 * verifier and a length-prefixed 32-byte proof. The codec accepts any verifier length from 0 to
 * 32, and the compact constructor then ties that length to the flag. A registration needs a
 * 32-byte verifier and any other proof needs an empty one. Both arrays are copied on construction
 * and on every accessor call.
 */
package dev.tellenex.network;

import dev.tellenex.Tellenex;

import io.netty.handler.codec.DecoderException;

import java.util.Arrays;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

public record AuthPasswordProofPayload(
        int protocolVersion,
        boolean registration,
        byte[] verifier,
        byte[] proof) implements CustomPacketPayload {
    public static final Type<AuthPasswordProofPayload> TYPE =
            new Type<>(Tellenex.id("auth_password_proof"));

    public static final StreamCodec<RegistryFriendlyByteBuf, AuthPasswordProofPayload> CODEC =
            new StreamCodec<>() {
                @Override
                public AuthPasswordProofPayload decode(RegistryFriendlyByteBuf buffer) {
                    int version = buffer.readVarInt();
                    if (version != 2) {
                        throw new DecoderException("Unsupported auth protocol");
                    }
                    boolean registration = buffer.readBoolean();
                    int verifierLength = buffer.readVarInt();
                    // Bounding the length before allocating keeps a bogus prefix from creating a
                    // large or negative-size array; the exact length for the flag is then settled
                    // by the constructor.
                    if (verifierLength < 0 || verifierLength > 32) {
                        throw new DecoderException("Invalid verifier length");
                    }
                    byte[] verifier = new byte[verifierLength];
                    buffer.readBytes(verifier);
                    int proofLength = buffer.readVarInt();
                    // The proof length is still sent on the wire, but only 32 is accepted.
                    if (proofLength != 32) {
                        throw new DecoderException("Invalid proof length");
                    }
                    byte[] proof = new byte[proofLength];
                    buffer.readBytes(proof);
                    return new AuthPasswordProofPayload(version, registration, verifier, proof);
                }

                @Override
                public void encode(
                        RegistryFriendlyByteBuf buffer,
                        AuthPasswordProofPayload payload) {
                    buffer.writeVarInt(payload.protocolVersion());
                    buffer.writeBoolean(payload.registration());
                    // Each length is written before its bytes so decode knows how many to read;
                    // for a non-registration proof the verifier prefix is 0 and no bytes follow
                    // it.
                    buffer.writeVarInt(payload.verifier().length);
                    buffer.writeBytes(payload.verifier());
                    buffer.writeVarInt(payload.proof().length);
                    buffer.writeBytes(payload.proof());
                }
            };

    public AuthPasswordProofPayload {
        // For example, registration=true with a 32-byte verifier passes, and registration=false
        // with a 0-byte verifier passes. Registration=false with 32 verifier bytes throws
        // IllegalArgumentException.
        if (protocolVersion != 2
                || verifier == null
                || proof == null
                || verifier.length > 32
                || proof.length != 32
                || (registration && verifier.length != 32)
                || (!registration && verifier.length != 0)) {
            throw new IllegalArgumentException("Invalid auth password proof");
        }
        verifier = Arrays.copyOf(verifier, verifier.length);
        proof = Arrays.copyOf(proof, proof.length);
    }

    public byte[] verifier() { return Arrays.copyOf(verifier, verifier.length); }

    public byte[] proof() { return Arrays.copyOf(proof, proof.length); }

    @Override
    public Type<? extends CustomPacketPayload> type() { return TYPE; }
}
