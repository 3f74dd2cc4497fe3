// Stand-in for Fabric API's array-backed event: keeps listeners in an array and rebuilds the invoker on register.
package net.fabricmc.fabric.impl.base.event;

import java.lang.reflect.Array;
import java.util.Arrays;
import java.util.Objects;
import java.util.function.Function;

import net.fabricmc.fabric.api.event.Event;

public final class ArrayBackedEvent<T> extends Event<T> {
    private final Class<? super T> type;
    private final Function<T[], T> invokerFactory;
    private T[] listeners;

    @SuppressWarnings("unchecked")
    public ArrayBackedEvent(Class<? super T> type, Function<T[], T> invokerFactory) {
        this.type = type;
        this.invokerFactory = invokerFactory;
        this.listeners = (T[]) Array.newInstance(type, 0);
        this.invoker = invokerFactory.apply(listeners);
    }

    /**
     * Listeners run only in registration order; unlike Fabric API, this stub has no event phases
     * or phase ordering.
     */
    @Override
    public synchronized void register(T listener) {
        Objects.requireNonNull(listener, "Tried to register a null listener");
        T[] grown = Arrays.copyOf(listeners, listeners.length + 1);
        grown[listeners.length] = listener;
        listeners = grown;
        invoker = invokerFactory.apply(grown.clone());
    }

    @Override
    public String toString() {
        return "Event[" + type.getSimpleName() + ", " + listeners.length + " listeners]";
    }
}
