// Stand-in for Minecraft's MappedRegistry: a registry kept in insertion-ordered maps; one instance per registry key.
package net.minecraft.core;

import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Stream;

import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;

/**
 * Here a single registry exists per registry key for the whole program, shared through the static
 * map, and nothing freezes it, so entries can be added at any time. Minecraft builds registries as
 * separate instances and refuses new entries once they are frozen.
 */
public final class MappedRegistry<T> implements Registry<T> {
    private static final Map<ResourceKey<?>, MappedRegistry<?>> REGISTRIES = new ConcurrentHashMap<>();

    private final ResourceKey<? extends Registry<T>> key;
    private final Map<Identifier, Holder.Reference<T>> byId = new LinkedHashMap<>();
    private final Map<T, Holder.Reference<T>> byValue = new IdentityHashMap<>();

    private MappedRegistry(ResourceKey<? extends Registry<T>> key) {
        this.key = key;
    }

    /** The one registry for a registry key, made on first use (built-in and data registries alike). */
    @SuppressWarnings("unchecked")
    public static <T> MappedRegistry<T> of(ResourceKey<? extends Registry<? extends T>> key) {
        return (MappedRegistry<T>) REGISTRIES.computeIfAbsent(key, ignored -> new MappedRegistry<>((ResourceKey<? extends Registry<T>>) key));
    }

    @Override
    public ResourceKey<? extends Registry<T>> key() {
        return key;
    }

    @Override
    public synchronized Holder.Reference<T> register(ResourceKey<T> entryKey, T value) {
        Holder.Reference<T> existing = byId.get(entryKey.identifier());
        if (existing != null && existing.isBound()) {
            throw new IllegalStateException("Adding duplicate key '" + entryKey + "' to registry " + key.identifier());
        }
        Holder.Reference<T> reference = existing != null ? existing : new Holder.Reference<>(entryKey, null);
        reference.bindValue(value);
        byId.put(entryKey.identifier(), reference);
        byValue.put(value, reference);
        return reference;
    }

    @Override
    public synchronized Identifier getKey(T value) {
        Holder.Reference<T> reference = byValue.get(value);
        return reference == null ? null : reference.key().identifier();
    }

    @Override
    public synchronized Optional<ResourceKey<T>> getResourceKey(T value) {
        return Optional.ofNullable(byValue.get(value)).map(Holder.Reference::key);
    }

    @Override
    public synchronized T getValue(Identifier id) {
        Holder.Reference<T> reference = byId.get(id);
        return reference == null || !reference.isBound() ? null : reference.value();
    }

    @Override
    public T getValue(ResourceKey<T> entryKey) {
        return entryKey == null ? null : getValue(entryKey.identifier());
    }

    @Override
    public synchronized Optional<Holder.Reference<T>> get(Identifier id) {
        return Optional.ofNullable(byId.get(id)).filter(Holder.Reference::isBound);
    }

    @Override
    public Optional<Holder.Reference<T>> get(ResourceKey<T> entryKey) {
        return get(entryKey.identifier());
    }

    @Override
    public synchronized boolean containsKey(Identifier id) {
        return byId.containsKey(id) && byId.get(id).isBound();
    }

    @Override
    public synchronized Set<Identifier> keySet() {
        return Set.copyOf(byId.keySet());
    }

    @Override
    public synchronized Stream<T> stream() {
        // This stream follows the identity map's order, which is not the order of registration
        // that Minecraft's registry stream follows.
        return List.copyOf(byValue.keySet()).stream();
    }

    @Override
    public synchronized Stream<Holder.Reference<T>> listElements() {
        return List.copyOf(byId.values()).stream().filter(Holder.Reference::isBound);
    }

    @Override
    public synchronized int size() {
        return byValue.size();
    }

    @Override
    public synchronized Holder<T> wrapAsHolder(T value) {
        Holder.Reference<T> reference = byValue.get(value);
        return reference != null ? reference : Holder.direct(value);
    }

    @Override
    public Iterator<T> iterator() {
        return listElements().map(Holder.Reference::value).iterator();
    }

    @Override
    public String toString() {
        return "Registry[" + key.identifier() + "]";
    }
}
