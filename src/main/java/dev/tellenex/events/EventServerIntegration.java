/*
 * Ties the EventManager to one running Minecraft server through Fabric callbacks. On server start
 * it attaches the sync publisher, the announcements and a saved-data repository, then records the
 * server. Each end-of-tick runs the scheduler on the configured interval, joining players receive
 * the full event list, and server stop detaches everything. The activeServer field gates every
 * callback, so callbacks from any other server instance do nothing.
 */
package dev.tellenex.events;

import dev.tellenex.core.TellenexConfig;
import dev.tellenex.events.persistence.SavedDataEventStateRepository;
import dev.tellenex.network.FabricEventSyncPublisher;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.minecraft.server.MinecraftServer;

import org.slf4j.Logger;

public final class EventServerIntegration {
    private final EventManager manager;
    private final FabricEventSyncPublisher publisher;
    private final ServerEventAnnouncementService announcements;
    private final TellenexConfig.EventCore config;
    private final Logger logger;
    /**
     * Stays null while no server is attached; it is set only after a successful attach and cleared
     * on stop.
     */
    private MinecraftServer activeServer;

    public EventServerIntegration(
        EventManager manager,
        FabricEventSyncPublisher publisher,
        ServerEventAnnouncementService announcements,
        TellenexConfig.EventCore config,
        Logger logger
    ) {
        this.manager = manager;
        this.publisher = publisher;
        this.announcements = announcements;
        this.config = config;
        this.logger = logger;
    }

    public void registerCallbacks() {
        ServerLifecycleEvents.SERVER_STARTED
            .register(this::onServerStarted);
        ServerLifecycleEvents.SERVER_STOPPED
            .register(this::onServerStopped);
        ServerTickEvents.END_SERVER_TICK
            .register(this::onEndServerTick);

        ServerPlayConnectionEvents.JOIN.register((listener, sender, server) -> {
            // A reference comparison matches only the server recorded at start, so players joining
            // any other server receive nothing.
            if (server == activeServer) {
                publisher.sendFull(listener, sender, manager.snapshots());
            }
        });
    }

    private void onServerStarted(MinecraftServer server) {
        // Only one server can be attached at a time, so a second start before a stop throws.
        if (activeServer != null) {
            throw new IllegalStateException(
                "Tellenex is already attached to a running server"
            );
        }
        publisher.attach(server);
        announcements.attach(server);
        try {
            // Replaces the in-memory repository with the server's saved data and restores the
            // persisted events into the manager.
            manager.attachRepository(SavedDataEventStateRepository.open(server));
        } catch (RuntimeException exception) {
            // Undo the partial attach so nothing stays wired to a server
            // whose event core failed to start.
            manager.detachRepository();
            announcements.detach(server);
            publisher.detach(server);
            throw exception;
        }
        // Recorded last, so every callback stays inactive if any attach step throws.
        activeServer = server;
        logger.info(
            "Attached Tellenex event core to server with {} restored events",
            manager.snapshots().size()
        );
    }

    private void onEndServerTick(MinecraftServer server) {
        if (server != activeServer) {
            return;
        }
        long gameTime = server.overworld().getGameTime();
        // Runs the scheduler only on game times divisible by the interval; an interval of 20 runs
        // it at 0, 20 and 40. EventManager.tick catches up on phases that ended in between.
        if (gameTime % config.schedulerIntervalTicks() == 0L) {
            manager.tick(gameTime);
        }
    }

    private void onServerStopped(MinecraftServer server) {
        if (server != activeServer) {
            return;
        }
        // Clears the live events and drops the saved-data repository first, then detaches
        // announcements and the publisher, in the reverse of the attach order.
        manager.detachRepository();
        announcements.detach(server);
        publisher.detach(server);
        // Clearing the field lets a later server start in the same process attach again.
        activeServer = null;
        logger.info("Detached Tellenex event core from server");
    }
}
