package games.my.mrgs.internal.utils;

import androidx.annotation.RestrictTo;

import games.my.mrgs.utils.optional.BiConsumer;
import games.my.mrgs.utils.optional.Consumer;

/**
 * Stores common static implementations of {@link Consumer} and {@link BiConsumer}.
 */
@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
public final class Consumers {

    /**
     * One shared instance serves every type argument, since accept ignores its input and keeps no
     * state.
     */
    private static final Consumer<Object> EMPTY_CONSUMER = new EmptyConsumer();

    /**
     * The unchecked cast cannot fail at use, because EmptyConsumer never reads or returns a value
     * of T.
     */
    @SuppressWarnings("unchecked")
    public static <T> Consumer<T> emptyConsumer() {
        return (Consumer<T>) EMPTY_CONSUMER;
    }

    private static final BiConsumer<Object, Object> EMPTY_BI_CONSUMER = new EmptyBiConsumer();

    /**
     * Sound for the same reason as emptyConsumer, for both argument types.
     */
    @SuppressWarnings("unchecked")
    public static <T, U> BiConsumer<T, U> emptyBiConsumer() {
        return (BiConsumer<T, U>) EMPTY_BI_CONSUMER;
    }

    private Consumers() {
    }

    /**
     * An implementation of {@link Consumer} that does nothing.
     */
    public final static class EmptyConsumer implements Consumer<Object> {

        @Override
        public final void accept(Object o) {
            // do nothing
        }
    }

    /**
     * An implementation of {@link BiConsumer} that does nothing.
     */
    public final static class EmptyBiConsumer implements BiConsumer<Object, Object> {

        @Override
        public final void accept(Object t, Object u) {
            // do nothing
        }
    }
}
