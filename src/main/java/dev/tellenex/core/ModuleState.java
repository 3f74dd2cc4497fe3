/*
 * Lifecycle values ModuleRegistry records per module, from registration through initialization to
 * failure or stop.
 */
package dev.tellenex.core;

public enum ModuleState {
    REGISTERED,
    INITIALIZING,
    ACTIVE,
    FAILED,
    STOPPED
}
