// Stand-in for Fabric API's connection plumbing: carries payloads between the server and the client in one JVM.
package net.fabricmc.fabric.impl.networking;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import io.netty.handler.codec.DecoderException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import net.fabricmc.fabric.api.networking.v1.PacketSender;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.core.RegistryAccess;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

/**
 * The one channel both sides use. Every payload is encoded with the codec registered for its direction
 * and decoded again, so the receiver only ever sees what went through the wire format. Delivery happens
 * on the sender's thread, which for the receiver is "off its main thread": receivers hop with
 * {@code server().execute} / {@code client().execute} as on a real connection.
 *
 * <p>The client side ({@code ClientPlayNetworking}) attaches itself per player with
 * {@link #connectClient}; a player without an attached client receives nothing.
 */
public final class PayloadTransport {
    private static final Logger LOGGER = LoggerFactory.getLogger("PayloadTransport");

    /** The client end of one player's connection. */
    public interface ClientConnection {
        /** Whether the client has a receiver for the payload id. */
        boolean canReceive(Identifier payloadId);

        /** Takes a decoded clientbound payload (called on the server's sending thread). */
        void receive(CustomPacketPayload payload);
    }

    private static final Map<UUID, ClientConnection> CLIENTS = new ConcurrentHashMap<>();
    private static final Map<Identifier, ServerPlayNetworking.PlayPayloadHandler<?>> SERVER_RECEIVERS = new ConcurrentHashMap<>();

    private PayloadTransport() {
    }

    public static void connectClient(UUID playerId, ClientConnection connection) {
        CLIENTS.put(playerId, connection);
    }

    public static void disconnectClient(UUID playerId) {
        CLIENTS.remove(playerId);
    }

    public static boolean registerServerReceiver(Identifier id, ServerPlayNetworking.PlayPayloadHandler<?> handler) {
        return SERVER_RECEIVERS.putIfAbsent(id, handler) == null;
    }

    public static boolean clientCanReceive(ServerPlayer player, Identifier id) {
        ClientConnection connection = CLIENTS.get(player.getUUID());
        return connection != null && connection.canReceive(id);
    }

    /** Whether the server has a receiver for a serverbound payload id. */
    public static boolean serverCanReceive(Identifier id) {
        return SERVER_RECEIVERS.containsKey(id);
    }

    /** What the server hands to its connection listeners for replies to one player. */
    public static PacketSender serverSender(ServerPlayer player) {
        return payload -> sendToClient(player, payload);
    }

    public static void sendToClient(ServerPlayer player, CustomPacketPayload payload) {
        CustomPacketPayload decoded = transfer(PayloadTypeRegistryImpl.CLIENTBOUND_PLAY, payload);
        ClientConnection connection = CLIENTS.get(player.getUUID());
        if (decoded != null && connection != null && connection.canReceive(decoded.type().id())) {
            connection.receive(decoded);
        }
    }

    /** Sends a serverbound payload from the client of {@code player} to the server's receiver. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public static void sendToServer(ServerPlayer player, CustomPacketPayload payload) {
        CustomPacketPayload decoded = transfer(PayloadTypeRegistryImpl.SERVERBOUND_PLAY, payload);
        if (decoded == null) {
            return;
        }
        ServerPlayNetworking.PlayPayloadHandler handler = SERVER_RECEIVERS.get(decoded.type().id());
        if (handler == null) {
            LOGGER.warn("No server receiver for payload {}", decoded.type().id());
            return;
        }
        MinecraftServer server = player.level().getServer();
        // After a respawn the player list holds a new entity with the same UUID; the receiver gets that one.
        ServerPlayer current = server.getPlayerList().getPlayer(player.getUUID());
        ServerPlayer sender = current != null ? current : player;
        handler.receive(decoded, new ServerContext(server, sender, serverSender(sender)));
    }

    /**
     * Encodes with the direction's codec and decodes a fresh copy. An unregistered type or an encode
     * failure throws to the sender; a decode failure (or bytes left over) drops the payload, as a
     * connection would drop the bad packet.
     */
    static CustomPacketPayload transfer(PayloadTypeRegistryImpl registry, CustomPacketPayload payload) {
        Identifier id = payload.type().id();
        StreamCodec<? super RegistryFriendlyByteBuf, CustomPacketPayload> codec = registry.codec(id);
        if (codec == null) {
            throw new IllegalArgumentException("Payload " + id + " is not registered for " + registry);
        }
        ByteBuf bytes = Unpooled.buffer();
        try {
            codec.encode(new RegistryFriendlyByteBuf(bytes, RegistryAccess.BUILT_IN), payload);
            RegistryFriendlyByteBuf reader = new RegistryFriendlyByteBuf(bytes, RegistryAccess.BUILT_IN);
            try {
                CustomPacketPayload decoded = codec.decode(reader);
                if (reader.readableBytes() > 0) {
                    throw new DecoderException("Payload " + id + " was larger than expected, found " + reader.readableBytes() + " bytes extra");
                }
                return decoded;
            } catch (RuntimeException exception) {
                LOGGER.error("Dropped {} payload {}: could not decode it", registry, id, exception);
                return null;
            }
        } finally {
            bytes.release();
        }
    }

    private record ServerContext(MinecraftServer server, ServerPlayer player, PacketSender responseSender)
            implements ServerPlayNetworking.Context {
    }
}
