/*
 * Collects modules by id, then initializes them once in dependency order and shuts them down in
 * reverse. register accepts modules only before initializeAll starts. initializeAll computes a
 * depth-first order in which each module follows its dependencies, runs initialize on each, and
 * records successes in initializationOrder. If one throws, the modules that already started are
 * shut down in reverse and the error is rethrown. Every public method synchronizes on the
 * registry.
 */
package dev.tellenex.core;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Deque;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

public final class ModuleRegistry {
    /**
     * Ids must start with a lowercase letter followed by lowercase letters, digits, underscores or
     * hyphens; "core" and "event-core" pass, while "Core" and "1core" fail.
     */
    private static final Pattern VALID_ID = Pattern.compile("[a-z][a-z0-9_-]*");
    /**
     * Insertion order decides which independent module is visited first, so registration order
     * breaks ties in initialization.
     */
    private final Map<String, TellenexModule> modules = new LinkedHashMap<>();
    private final Map<String, ModuleState> states = new LinkedHashMap<>();
    /**
     * Holds only modules whose initialize returned; it is both the shutdown list and the source of
     * activeModuleIds.
     */
    private final List<TellenexModule> initializationOrder = new ArrayList<>();
    private boolean initializationStarted;

    public synchronized ModuleRegistry register(TellenexModule module) {
        if (initializationStarted) {
            throw new IllegalStateException("Modules cannot be registered after initialization has started");
        }
        if (!VALID_ID.matcher(module.id()).matches()) {
            throw new IllegalArgumentException("Invalid module id: " + module.id());
        }
        // putIfAbsent keeps the first module, so a duplicate id throws without replacing the
        // registered one.
        if (modules.putIfAbsent(module.id(), module) != null) {
            throw new IllegalArgumentException("Duplicate module id: " + module.id());
        }
        states.put(module.id(), ModuleState.REGISTERED);
        return this;
    }

    public synchronized void initializeAll(ModuleContext context) {
        if (initializationStarted) {
            throw new IllegalStateException("Module initialization has already started");
        }
        // The flag is set before ordering, so a cycle or missing dependency still closes the
        // registry to further registration and a second initializeAll. Because ordering runs
        // outside the try, such errors leave every state at REGISTERED and stop nothing.
        initializationStarted = true;
        List<TellenexModule> ordered = resolveInitializationOrder();
        try {
            for (TellenexModule module : ordered) {
                states.put(module.id(), ModuleState.INITIALIZING);
                module.initialize(context);
                states.put(module.id(), ModuleState.ACTIVE);
                initializationOrder.add(module);
            }
        } catch (RuntimeException exception) {
            // Every module before the failing one was appended to initializationOrder, so its size
            // is the failing index: with three modules and the second failing, size is 1 and
            // ordered.get(1) is the one that threw.
            TellenexModule failed = ordered.get(initializationOrder.size());
            states.put(failed.id(), ModuleState.FAILED);
            // Only modules whose initialize completed are stopped; the failed module keeps FAILED
            // and later ones stay REGISTERED.
            shutdownInitializedModules(context);
            throw new IllegalStateException("Failed to initialize module: " + failed.id(), exception);
        }
    }

    public synchronized void shutdownAll(ModuleContext context) {
        shutdownInitializedModules(context);
    }

    public synchronized ModuleState state(String moduleId) {
        ModuleState state = states.get(moduleId);
        if (state == null) {
            throw new IllegalArgumentException("Unknown module: " + moduleId);
        }
        return state;
    }

    public synchronized Set<String> registeredModuleIds() {
        // The result is a read-only view backed by the live map, not a copy.
        return Collections.unmodifiableSet(modules.keySet());
    }

    public synchronized List<String> activeModuleIds() {
        // A snapshot in initialization order, empty before initializeAll and after any shutdown.
        return initializationOrder.stream().map(TellenexModule::id).toList();
    }

    private List<TellenexModule> resolveInitializationOrder() {
        Map<String, VisitState> visits = new HashMap<>();
        List<TellenexModule> ordered = new ArrayList<>();
        Deque<String> path = new ArrayDeque<>();
        for (String moduleId : modules.keySet()) {
            visit(moduleId, visits, ordered, path);
        }
        return ordered;
    }

    private void visit(
            String moduleId,
            Map<String, VisitState> visits,
            List<TellenexModule> ordered,
            Deque<String> path) {
        VisitState state = visits.get(moduleId);
        if (state == VisitState.VISITED) {
            return;
        }
        // VISITING marks a module on the current depth-first path, so meeting it again closes a
        // cycle; appending the id makes the message show the loop, e.g. "a -> b -> a".
        if (state == VisitState.VISITING) {
            path.addLast(moduleId);
            throw new IllegalStateException("Module dependency cycle: " + String.join(" -> ", path));
        }

        TellenexModule module = modules.get(moduleId);
        if (module == null) {
            throw new IllegalStateException("Unknown module dependency: " + moduleId);
        }
        visits.put(moduleId, VisitState.VISITING);
        path.addLast(moduleId);
        for (String dependency : module.dependencies()) {
            // Checking before recursing lets the message name both the requiring module and the
            // missing id.
            if (!modules.containsKey(dependency)) {
                throw new IllegalStateException("Module " + moduleId + " requires missing module " + dependency);
            }
            visit(dependency, visits, ordered, path);
        }
        path.removeLast();
        visits.put(moduleId, VisitState.VISITED);
        // A module is added only after all its dependencies, so each module appears after every
        // module it depends on.
        ordered.add(module);
    }

    private void shutdownInitializedModules(ModuleContext context) {
        // Walking backwards stops each module before the modules it depends on.
        for (int index = initializationOrder.size() - 1; index >= 0; index--) {
            TellenexModule module = initializationOrder.get(index);
            try {
                module.shutdown(context);
            } catch (RuntimeException exception) {
                context.logger().error("Failed to stop Tellenex module {}", module.id(), exception);
            } finally {
                // STOPPED is recorded even when shutdown throws, and the loop continues, so one
                // failing shutdown does not skip the rest.
                states.put(module.id(), ModuleState.STOPPED);
            }
        }
        // Clearing makes a repeated shutdownAll a no-op and empties activeModuleIds.
        initializationOrder.clear();
    }

    private enum VisitState {
        VISITING,
        VISITED
    }
}
