/*
 * Passes the service registry and the current game tick to definition hooks.
 */
package dev.tellenex.events;

import dev.tellenex.core.ServiceRegistry;

public record EventExecutionContext(
    ServiceRegistry services,
    long gameTick
) {}
