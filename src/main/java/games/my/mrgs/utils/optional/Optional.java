/*
 * Holds at most one non-null value, and every absent instance is the shared EMPTY singleton. All
 * accessors branch on value being null, so a null never counts as present. map chains through
 * ofNullable, so a mapper that returns null yields empty rather than throwing.
 */
package games.my.mrgs.utils.optional;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.NoSuchElementException;

/**
 * A value that may be absent, as java.util.Optional (which older Androids lack).
 */
public final class Optional<T> {
    /**
     * One instance serves every type parameter because it holds no value; empty() casts it
     * unchecked.
     */
    private static final Optional<?> EMPTY = new Optional<>(null);
    @Nullable
    private final T value;

    private Optional(@Nullable T value) {
        this.value = value;
    }

    @NonNull
    @SuppressWarnings("unchecked")
    public static <T> Optional<T> empty() {
        return (Optional<T>) EMPTY;
    }

    @NonNull
    public static <T> Optional<T> of(@NonNull T value) {
        // @NonNull is not enforced at runtime, so this check makes of(null) throw here instead of
        // building an empty Optional.
        if (value == null) {
            throw new NullPointerException("value is null");
        }
        return new Optional<>(value);
    }

    @NonNull
    public static <T> Optional<T> ofNullable(@Nullable T value) {
        return value == null ? empty() : new Optional<>(value);
    }

    public boolean isPresent() {
        return value != null;
    }

    @NonNull
    public T get() {
        if (value == null) {
            throw new NoSuchElementException("No value present");
        }
        return value;
    }

    /**
     * other may itself be null, so orElse(null) returns the value or null.
     */
    public T orElse(T other) {
        return value != null ? value : other;
    }

    /**
     * The supplier runs only when the value is absent, so a costly default is built only when it
     * is needed.
     */
    public T orElseGet(@NonNull Supplier<? extends T> other) {
        return value != null ? value : other.get();
    }

    @NonNull
    public <R> Optional<R> map(@NonNull Function<? super T, ? extends R> mapper) {
        // The mapper is never called on an empty Optional.
        return value == null ? empty() : ofNullable(mapper.apply(value));
    }

    public void ifPresent(@NonNull Consumer<? super T> consumer) {
        if (value != null) {
            consumer.accept(value);
        }
    }

    @NonNull
    @Override
    public String toString() {
        return value == null ? "Optional.empty" : "Optional[" + value + "]";
    }
}
