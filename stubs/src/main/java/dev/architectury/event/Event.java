// Stand-in for Architectury (dev.architectury), written for this project.
package dev.architectury.event;

import java.util.ArrayList;
import java.util.List;

/** Listeners of one kind, called in registration order. */
public final class Event<T> {
    private final List<T> listeners = new ArrayList<>();

    public void register(T listener) {
        listeners.add(listener);
    }

    public List<T> listeners() { return listeners; }
}
