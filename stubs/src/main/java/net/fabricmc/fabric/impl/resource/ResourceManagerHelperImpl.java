// Stand-in for Fabric API's resource loader: keeps the reload listeners and runs them over the class path's packs.
package net.fabricmc.fabric.impl.resource;

import java.net.URL;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.fabricmc.fabric.api.resource.IdentifiableResourceReloadListener;
import net.fabricmc.fabric.api.resource.ResourceManagerHelper;
import net.fabricmc.fabric.api.resource.SimpleSynchronousResourceReloadListener;
import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.PackType;
import net.minecraft.server.packs.resources.ClasspathResources;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;

public final class ResourceManagerHelperImpl implements ResourceManagerHelper {
    private static final Map<PackType, ResourceManagerHelperImpl> HELPERS = new EnumMap<>(PackType.class);

    private final PackType type;
    private final List<IdentifiableResourceReloadListener> listeners = new ArrayList<>();

    private ResourceManagerHelperImpl(PackType type) {
        this.type = type;
    }

    public static synchronized ResourceManagerHelperImpl get(PackType type) {
        return HELPERS.computeIfAbsent(type, ResourceManagerHelperImpl::new);
    }

    @Override
    public synchronized void registerReloadListener(IdentifiableResourceReloadListener listener) {
        for (IdentifiableResourceReloadListener existing : listeners) {
            if (existing.getFabricId().equals(listener.getFabricId())) {
                throw new IllegalStateException("Tried to register resource reload listener " + listener.getFabricId() + " twice!");
            }
        }
        listeners.add(listener);
    }

    /** Loads the pack type's files from the class path and runs every listener, in registration order (server start, client start). */
    public void reload() {
        ResourceManager manager = classpathManager(type);
        List<IdentifiableResourceReloadListener> current;
        synchronized (this) {
            current = List.copyOf(listeners);
        }
        // Listeners run in registration order, and only SimpleSynchronousResourceReloadListener
        // ones run at all; Fabric API orders them by getFabricDependencies and runs every
        // listener, asynchronous ones included, inside the game's own resource reload.
        for (IdentifiableResourceReloadListener listener : current) {
            if (listener instanceof SimpleSynchronousResourceReloadListener simple) {
                simple.onResourceManagerReload(manager);
            }
        }
    }

    /** A resource manager over {@code assets/} or {@code data/} on the class path. */
    public static ResourceManager classpathManager(PackType type) {
        Map<String, URL> files = ClasspathResources.list(type.getDirectory());
        return (directory, filter) -> {
            Map<Identifier, Resource> found = new LinkedHashMap<>();
            String root = type.getDirectory() + "/";
            for (Map.Entry<String, URL> file : files.entrySet()) {
                String path = file.getKey().substring(root.length());
                int slash = path.indexOf('/');
                if (slash <= 0) {
                    continue;
                }
                String namespace = path.substring(0, slash);
                String inNamespace = path.substring(slash + 1);
                if (!inNamespace.startsWith(directory + "/")) {
                    continue;
                }
                Identifier id = Identifier.tryParse(namespace + ":" + inNamespace);
                if (id != null && filter.test(id)) {
                    found.put(id, new Resource(file.getValue()));
                }
            }
            return found;
        };
    }
}
