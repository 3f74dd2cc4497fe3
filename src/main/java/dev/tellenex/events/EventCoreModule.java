/*
 * Builds the event system at module start: an in-memory state repository, the announcement
 * service, an EventManager limited by the configured concurrent-event count, and the server
 * integration that hooks Fabric lifecycle, tick and join callbacks. Each piece is registered in
 * the service registry before a later step requires it. The manager starts with the in-memory
 * repository until a server start attaches saved-data storage.
 */
package dev.tellenex.events;

import dev.tellenex.core.TellenexConfig;
import dev.tellenex.core.TellenexModule;
import dev.tellenex.core.ModuleContext;
import dev.tellenex.network.EventSyncPublisher;
import dev.tellenex.network.FabricEventSyncPublisher;

import java.util.List;

/**
 * Wires the event services. Needs core and network first, because it pulls TellenexConfig and the
 * sync publishers from the registry.
 */
public final class EventCoreModule implements TellenexModule {
    @Override
    public String id() {
        return "events";
    }

    @Override
    public List<String> dependencies() {
        return List.of("core", "network");
    }

    @Override
    public void initialize(ModuleContext context) {
        EventStateRepository repository = new InMemoryEventStateRepository();
        context.services().register(EventStateRepository.class, repository);

        // One instance is registered under both the interface and the concrete type, so announcers
        // and the integration share the same server attachment.
        ServerEventAnnouncementService announcements =
            new ServerEventAnnouncementService();
        context.services().register(EventAnnouncementService.class, announcements);
        context.services()
            .register(ServerEventAnnouncementService.class, announcements);

        TellenexConfig config = context.services().require(TellenexConfig.class);
        EventManager manager = new EventManager(
            config.events().maxConcurrentEvents(),
            context.services(),
            context.services().require(EventSyncPublisher.class),
            repository
        );
        context.services().register(EventManager.class, manager);

        // Built-in test event definition.
        manager.registerDefinition(new TestEventDefinition());

        EventServerIntegration integration = new EventServerIntegration(
            manager,
            context.services().require(FabricEventSyncPublisher.class),
            announcements,
            config.events(),
            context.logger()
        );
        context.services().register(EventServerIntegration.class, integration);
        // Callbacks are registered last, once every service they use exists.
        integration.registerCallbacks();
        context.logger().info("Initialized Tellenex module: {}", id());
    }
}
