/*
 * Contract each Tellenex module implements: a unique id, the ids it must follow, an initialize
 * step and a shutdown that does nothing unless overridden.
 */
package dev.tellenex.core;

import java.util.List;

public interface TellenexModule {
    String id();

    default List<String> dependencies() {
        return List.of();
    }

    void initialize(ModuleContext context);

    default void shutdown(ModuleContext context) {
    }
}
