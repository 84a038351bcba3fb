package com.netease.sloth.flink.connector.filesystem.table.meta;

import java.io.Serializable;
import java.util.NoSuchElementException;
import java.util.Objects;
import java.util.concurrent.Callable;
import java.util.function.Consumer;
import java.util.function.Supplier;

/**
 * A serializable, Optional-like container with fallback actions given as {@link Callable}.
 */
public final class OOptional<T> implements Serializable {

    /**
     * Fixed so serialized instances stay compatible while the field layout is unchanged. A held
     * value must itself be serializable to ship the container.
     */
    private static final long serialVersionUID = 1L;

    /**
     * Common instance for {@code empty()}.
     */
    private static final OOptional<?> EMPTY = new OOptional<>();

    /**
     * If non-null, the value; if null, indicates no value is present
     */
    private final T value;

    /**
     * Constructs an empty instance.
     *
     * @implNote
     * Generally only one empty instance, {@link OOptional#EMPTY},
     * should exist per VM.
     */
    private OOptional() {
        this.value = null;
    }

    /**
     * Constructs an instance with the value present.
     *
     * @param value the non-null value to be present
     * @throws NullPointerException if value is null
     */
    private OOptional(T value) {
        this.value = Objects.requireNonNull(value);
    }

    /**
     * Returns an {@code OOptional} with the specified present non-null value.
     *
     * @param <T> the class of the value
     * @param value the value to be present, which must be non-null
     * @return an {@code OOptional} with the value present
     * @throws NullPointerException if value is null
     */
    public static <T> OOptional<T> of(T value) {
        return new OOptional<>(value);
    }

    /**
     * Returns an empty {@code OOptional} instance.  No value is present for this
     * {@code OOptional}.
     *
     * @param <T> The type of the non-existent value
     * @return an empty {@code OOptional}
     *
     */
    @SuppressWarnings("unchecked")
    public static<T> OOptional<T> empty() {
        // The shared EMPTY instance holds no value, so casting it to any element type cannot
        // produce a wrong-typed read.
        return (OOptional<T>) EMPTY;
    }

    /**
     * If a value is present in this {@code OOptional}, returns the value,
     * otherwise throws {@code NoSuchElementException}.
     *
     * @return the non-null value held by this {@code OOptional}
     * @throws NoSuchElementException if there is no value present
     *
     */
    public T get() {
        if (value == null) {
            throw new NoSuchElementException("No value present");
        }
        return value;
    }

    /**
     * If a value is present, performs the given action with the value,
     * otherwise performs the given empty-based action.
     *
     * @param action the action to be performed, if a value is present
     * @param emptyAction the empty-based action to be performed, if no value is
     *        present
     * @throws NullPointerException if a value is present and the given action
     *         is {@code null}, or no value is present and the given empty-based
     *         action is {@code null}.
     *
     */
    public void ifPresentOrElse(Consumer<? super T> action, Callable<?> emptyAction) throws Exception {
        // Presence is tested by non-null value, which the constructors guarantee only EMPTY lacks.
        if (value != null) {
            action.accept(value);
        } else {
            // Any checked exception from the empty action propagates, which is why this method
            // declares Exception.
            emptyAction.call();
        }
    }

    /**
     * If a value is present, returns the result of the given action, otherwise returns the result of the given empty-based action.
     *
     * @param action the supplier to be called, if a value is present
     * @param emptyAction the action to be run, if no value is present
     * @throws NullPointerException if a value is present and the given action is {@code null}, or no value is present and the given empty-based action is {@code null}.
     */
    public Object ifPresentOrElseWithReturn(Supplier<?> action, Callable<?> emptyAction) throws Exception {
        // Only the branch chosen by presence is invoked. The other argument may be null and is
        // never called.
        return value != null ? action.get() : emptyAction.call();
    }
}
