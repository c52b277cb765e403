// Stand-in for ManasCore (io.github.manasmods.manascore), written for this project.
package io.github.manasmods.manascore.network.api.util;

/** A value that event listeners may read and replace. */
public final class Changeable<T> {
    private final T original;
    private T value;

    private Changeable(T value) {
        this.original = value;
        this.value = value;
    }

    public static <T> Changeable<T> of(T value) {
        return new Changeable<>(value);
    }

    public T get() { return value; }
    public boolean isPresent() { return value != null; }
    public boolean isEmpty() { return value == null; }
    public void set(T newValue) { value = newValue; }
    public T getOriginal() { return original; }
    public boolean isChanged() { return value != original; }
}
