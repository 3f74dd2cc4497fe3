// Stand-in for Fabric API's ServerPlayNetworking: server-side payload receivers and sending to one player's client.
package net.fabricmc.fabric.api.networking.v1;

import net.fabricmc.fabric.impl.networking.PayloadTransport;
import net.fabricmc.fabric.impl.networking.PayloadTypeRegistryImpl;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;

public final class ServerPlayNetworking {
    private ServerPlayNetworking() {
    }

    /**
     * Sets the receiver of a serverbound payload type (registered in {@link PayloadTypeRegistry#serverboundPlay()}).
     * Gives false when the type already has a receiver. Receivers run off the server thread.
     */
    public static <T extends CustomPacketPayload> boolean registerGlobalReceiver(CustomPacketPayload.Type<T> type,
                                                                                 PlayPayloadHandler<T> handler) {
        if (!PayloadTypeRegistryImpl.SERVERBOUND_PLAY.contains(type.id())) {
            throw new IllegalArgumentException("Cannot register handler as no payload type has been registered with name \"" + type.id() + "\" for serverbound play");
        }
        return PayloadTransport.registerServerReceiver(type.id(), handler);
    }

    /** Whether the player's client has a receiver for the type. */
    public static boolean canSend(ServerPlayer player, CustomPacketPayload.Type<?> type) {
        return PayloadTransport.clientCanReceive(player, type.id());
    }

    public static boolean canSend(ServerGamePacketListenerImpl handler, CustomPacketPayload.Type<?> type) {
        return canSend(handler.player, type);
    }

    /** Encodes the payload with its clientbound codec and hands the decoded copy to the player's client. */
    public static void send(ServerPlayer player, CustomPacketPayload payload) {
        PayloadTransport.sendToClient(player, payload);
    }

    @FunctionalInterface
    public interface PlayPayloadHandler<T extends CustomPacketPayload> {
        void receive(T payload, Context context);
    }

    public interface Context {
        MinecraftServer server();

        ServerPlayer player();

        PacketSender responseSender();
    }
}
