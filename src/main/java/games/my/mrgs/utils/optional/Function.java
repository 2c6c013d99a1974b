/*
 * One-argument mapping that returns a result; as a single-method interface it takes lambdas.
 */
package games.my.mrgs.utils.optional;

public interface Function<T, R> {
    R apply(T t);
}
