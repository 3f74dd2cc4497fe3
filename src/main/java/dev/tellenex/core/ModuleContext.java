/*
 * Carries the logger and service registry handed to each module's initialize and shutdown; a null
 * for either makes construction throw NullPointerException naming that field.
 */
package dev.tellenex.core;

import java.util.Objects;

import org.slf4j.Logger;

public record ModuleContext(Logger logger, ServiceRegistry services) {
    public ModuleContext {
        Objects.requireNonNull(logger, "logger");
        Objects.requireNonNull(services, "services");
    }
}
