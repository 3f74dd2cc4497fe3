package dev.tellenex.network;

import dev.tellenex.events.EventSnapshot;

import java.util.List;

import net.fabricmc.fabric.api.networking.v1.PacketSender;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;

/** Thread-safe Fabric synchronization boundary for server events. */
public final class FabricEventSyncPublisher implements EventSyncPublisher {
	/**
	 * Guarded by this object's lock. It is null whenever no server is attached.
	 */
	private MinecraftServer server;

	/** Attaches the currently running server. */
	public synchronized void attach(MinecraftServer newServer) {
		// Re-attaching the same server is allowed. A different server must be detached first.
		if (server != null && server != newServer) {
			throw new IllegalStateException("Tellenex networking is already attached to another server");
		}
		server = newServer;
	}

	/** Detaches a stopped server. */
	public synchronized void detach(MinecraftServer stoppedServer) {
		// Detaching a server that is not the attached one has no effect.
		if (server == stoppedServer) {
			server = null;
		}
	}

	/** Sends one event delta to connected clients that negotiated the Tellenex channel. */
	@Override
	public synchronized void publish(EventSnapshot event) {
		// Events published while detached are dropped.
		if (server == null) {
			return;
		}
		// One payload is built and shared by all recipients.
		EventStatePayload payload = EventStatePayload.delta(event);
		server.getPlayerList().getPlayers().stream()
				.filter(player -> ServerPlayNetworking.canSend(player, EventStatePayload.TYPE))
				.forEach(player -> ServerPlayNetworking.send(player, payload));
	}

	/** Sends a complete event list to a client that can receive it. */
	public void sendFull(ServerGamePacketListenerImpl handler, PacketSender responseSender, List<EventSnapshot> events) {
		// This method does not take the lock or read server. A client without the channel receives
		// nothing.
		if (ServerPlayNetworking.canSend(handler, EventStatePayload.TYPE)) {
			responseSender.sendPacket(EventStatePayload.full(events));
		}
	}
}
