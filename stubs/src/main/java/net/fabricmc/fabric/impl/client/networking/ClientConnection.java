// Stand-in for Fabric API's client connection plumbing: attaches the client to one server player over the in-JVM transport.
package net.fabricmc.fabric.impl.client.networking;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.networking.v1.PacketSender;
import net.fabricmc.fabric.impl.networking.PayloadTransport;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;

/**
 * The start joins the client in two steps, as a real login does: {@link #connect} before the server
 * fires its join event (so the server can already send to this client), then {@link #join} once the
 * client's player and level are set. Clientbound payloads are handed to the receivers on the client
 * thread through {@link Minecraft#execute}.
 */
public final class ClientConnection {
    private static final Map<Identifier, ClientPlayNetworking.PlayPayloadHandler<?>> RECEIVERS = new ConcurrentHashMap<>();
    private static volatile ServerPlayer serverPlayer;
    private static volatile ClientPacketListener listener;

    private ClientConnection() {
    }

    public static boolean registerReceiver(Identifier id, ClientPlayNetworking.PlayPayloadHandler<?> handler) {
        return RECEIVERS.putIfAbsent(id, handler) == null;
    }

    public static boolean canSend(Identifier id) {
        return serverPlayer != null && PayloadTransport.serverCanReceive(id);
    }

    public static void send(CustomPacketPayload payload) {
        ServerPlayer player = serverPlayer;
        if (player == null) {
            throw new IllegalStateException("The client is not connected to a server");
        }
        PayloadTransport.sendToServer(player, payload);
    }

    /** Attaches the client to the server player it plays as. */
    public static void connect(ServerPlayer player) {
        serverPlayer = player;
        listener = new ClientPacketListener();
        PayloadTransport.connectClient(player.getUUID(), new PayloadTransport.ClientConnection() {
            @Override
            public boolean canReceive(Identifier payloadId) {
                return RECEIVERS.containsKey(payloadId);
            }

            @Override
            public void receive(CustomPacketPayload payload) {
                Minecraft client = Minecraft.getInstance();
                client.execute(() -> deliver(client, payload));
            }
        });
    }

    /** Fires the client's join event; the client's player and level must be set by then. */
    public static void join(Minecraft client) {
        ClientPlayConnectionEvents.JOIN.invoker().onPlayReady(listener, ClientConnection::send, client);
    }

    /** Fires the client's disconnect event and detaches it from the server. */
    public static void disconnect(Minecraft client) {
        ServerPlayer player = serverPlayer;
        if (player == null) {
            return;
        }
        ClientPlayConnectionEvents.DISCONNECT.invoker().onPlayDisconnect(listener, client);
        PayloadTransport.disconnectClient(player.getUUID());
        serverPlayer = null;
        listener = null;
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static void deliver(Minecraft client, CustomPacketPayload payload) {
        ClientPlayNetworking.PlayPayloadHandler handler = RECEIVERS.get(payload.type().id());
        if (handler != null) {
            handler.receive(payload, new Context(client, client.player, ClientConnection::send));
        }
    }

    private record Context(Minecraft client, LocalPlayer player, PacketSender responseSender)
            implements ClientPlayNetworking.Context {
    }
}
