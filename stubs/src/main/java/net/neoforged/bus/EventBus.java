// Stand-in for NeoForge (net.neoforged), written for this project.
package net.neoforged.bus;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.function.Consumer;
import net.neoforged.bus.api.Event;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.ICancellableEvent;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.bus.api.SubscribeEvent;

/** Calls listeners in priority order; a cancelled event reaches only listeners that receive cancelled events. */
public class EventBus implements IEventBus {
    private record Listener(Class<?> type, Consumer<Object> handler, EventPriority priority, boolean receiveCanceled) {
    }

    private final List<Listener> listeners = new ArrayList<>();

    @Override
    public void register(Object target) {
        boolean isClass = target instanceof Class<?>;
        Class<?> owner = isClass ? (Class<?>) target : target.getClass();
        int found = 0;
        for (Method method : owner.getMethods()) {
            SubscribeEvent subscribe = method.getAnnotation(SubscribeEvent.class);
            if (subscribe == null || Modifier.isStatic(method.getModifiers()) != isClass) continue;
            if (method.getParameterCount() != 1 || !Event.class.isAssignableFrom(method.getParameterTypes()[0])) {
                throw new IllegalArgumentException("Method " + method + " has @SubscribeEvent but does not take one Event");
            }
            Object instance = isClass ? null : target;
            add(method.getParameterTypes()[0], event -> invoke(method, instance, event), subscribe.priority(), subscribe.receiveCanceled());
            found++;
        }
        if (found == 0) {
            throw new IllegalArgumentException(owner + " has no " + (isClass ? "static " : "") + "@SubscribeEvent methods, but register was called on it");
        }
    }

    private static void invoke(Method method, Object instance, Object event) {
        try {
            method.invoke(instance, event);
        } catch (InvocationTargetException e) {
            if (e.getCause() instanceof RuntimeException runtime) throw runtime;
            if (e.getCause() instanceof Error error) throw error;
            throw new RuntimeException(e.getCause());
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    private void add(Class<?> type, Consumer<Object> handler, EventPriority priority, boolean receiveCanceled) {
        listeners.add(new Listener(type, handler, priority, receiveCanceled));
        listeners.sort(Comparator.comparing(Listener::priority));
    }

    /** The event type of a lambda is not known here: the listener gets every event, and one it can't take is skipped. */
    @Override
    @SuppressWarnings("unchecked")
    public <T extends Event> void addListener(Consumer<T> listener) {
        // Unlike NeoForge, which reads the event type from the lambda, this listener is called for
        // every event. A ClassCastException from the cast at the lambda's entry is swallowed,
        // while one thrown further inside the listener's own code, where the top stack frame is
        // neither a lambda class nor EventBus, is rethrown.
        add(Event.class, event -> {
            try {
                ((Consumer<Object>) (Consumer<?>) listener).accept(event);
            } catch (ClassCastException e) {
                StackTraceElement[] trace = e.getStackTrace();
                if (trace.length > 0 && !trace[0].getClassName().contains("$$Lambda") && !trace[0].getClassName().equals(EventBus.class.getName())) throw e;
            }
        }, EventPriority.NORMAL, false);
    }

    @Override
    public <T extends Event> void addListener(Class<T> type, Consumer<T> listener) {
        addListener(EventPriority.NORMAL, false, type, listener);
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T extends Event> void addListener(EventPriority priority, boolean receiveCanceled, Class<T> type, Consumer<T> listener) {
        add(type, (Consumer<Object>) (Consumer<?>) listener, priority, receiveCanceled);
    }

    @Override
    public <T extends Event> T post(T event) {
        for (Listener listener : new ArrayList<>(listeners)) {
            if (!listener.type.isInstance(event)) continue;
            if (event instanceof ICancellableEvent c && c.isCanceled() && !listener.receiveCanceled) continue;
            listener.handler.accept(event);
        }
        return event;
    }
}
