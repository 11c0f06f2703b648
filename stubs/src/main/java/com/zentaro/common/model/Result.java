/*
 * Stand-in for the maker's common library (com.zentaro.common), which cannot be had:
 * a value or an error, with only the members the library calls.
 */
package com.zentaro.common.model;

import java.util.function.Function;

public class Result<T, E> {

    private final T value;
    private final E error;
    private final boolean success;

    private Result(T value, E error, boolean success) {
        this.value = value;
        this.error = error;
        this.success = success;
    }

    public static <T, E> Result<T, E> of(T value) {
        return new Result<>(value, null, true);
    }

    public static <T, E> Result<T, E> error(E error) {
        return new Result<>(null, error, false);
    }

    /**
     * The value, or an unchecked exception whose message carries the error.
     */
    public T get() {
        if (!success) {
            throw new IllegalStateException("Result is an error: " + error);
        }
        return value;
    }

    public T orElseGet(Function<E, T> other) {
        return success ? value : other.apply(error);
    }
}
