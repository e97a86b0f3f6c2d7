// Stand-in for DataFixerUpper's com.mojang.serialization.DataResult: a value or an error message.
package com.mojang.serialization;

import java.util.Optional;
import java.util.function.Function;
import java.util.function.Supplier;

public final class DataResult<R> {
    private final R value;
    private final String error;

    private DataResult(R value, String error) { this.value = value; this.error = error; }

    public static <R> DataResult<R> success(R value) { return new DataResult<>(value, null); }
    /**
     * Calls the supplier at once, while DataFixerUpper's DataResult keeps it and builds the
     * message only when asked for.
     */
    public static <R> DataResult<R> error(Supplier<String> message) { return new DataResult<>(null, message.get()); }

    public Optional<R> result() { return error == null ? Optional.ofNullable(value) : Optional.empty(); }
    public Optional<PartialResult<R>> error() { return error == null ? Optional.empty() : Optional.of(new PartialResult<>(error)); }
    public <T> DataResult<T> map(Function<? super R, ? extends T> f) { return error == null ? success(f.apply(value)) : new DataResult<>(null, error); }
    public <T> DataResult<T> flatMap(Function<? super R, ? extends DataResult<T>> f) { return error == null ? f.apply(value) : new DataResult<>(null, error); }
    @Override public String toString() { return error == null ? "DataResult.Success[" + value + "]" : "DataResult.Error['" + error + "']"; }

    public record PartialResult<R>(String message) {}
}
