/*
 * Keeps the registry and context from startup so shutdown can stop the active modules in reverse
 * initialization order.
 */
package dev.tellenex.core;

public record TellenexRuntime(ModuleRegistry modules, ModuleContext context) {
    public void shutdown() {
        modules.shutdownAll(context);
    }
}
