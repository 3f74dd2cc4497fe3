// Stand-in for Fabric API's ClientPlayNetworking: client-side payload receivers and sending to the server, over the in-JVM transport.
package net.fabricmc.fabric.api.client.networking.v1;

import net.fabricmc.fabric.api.networking.v1.PacketSender;
import net.fabricmc.fabric.impl.client.networking.ClientConnection;
import net.fabricmc.fabric.impl.networking.PayloadTypeRegistryImpl;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

public final class ClientPlayNetworking {
    private ClientPlayNetworking() {
    }

    /**
     * Sets the receiver of a clientbound payload type (registered in {@code PayloadTypeRegistry.clientboundPlay()}).
     * Gives false when the type already has a receiver. Receivers run on the client thread.
     */
    public static <T extends CustomPacketPayload> boolean registerGlobalReceiver(CustomPacketPayload.Type<T> type,
                                                                                 PlayPayloadHandler<T> handler) {
        if (!PayloadTypeRegistryImpl.CLIENTBOUND_PLAY.contains(type.id())) {
            throw new IllegalArgumentException("Cannot register handler as no payload type has been registered with name \"" + type.id() + "\" for clientbound play");
        }
        return ClientConnection.registerReceiver(type.id(), handler);
    }

    /** Whether the client is connected and the server has a receiver for the type. */
    public static boolean canSend(CustomPacketPayload.Type<?> type) {
        return ClientConnection.canSend(type.id());
    }

    /** Encodes the payload with its serverbound codec and hands the decoded copy to the server's receiver. */
    public static void send(CustomPacketPayload payload) {
        ClientConnection.send(payload);
    }

    @FunctionalInterface
    public interface PlayPayloadHandler<T extends CustomPacketPayload> {
        void receive(T payload, Context context);
    }

    public interface Context {
        Minecraft client();

        LocalPlayer player();

        PacketSender responseSender();
    }
}
