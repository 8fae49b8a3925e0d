package app.collect.predicate;

/**
 * Tests a value against a condition.
 */

public interface Predicate<T> {

    /**
     * Tests the given value.
     *
     * @param p Value to test
     * @return Whether the value matches.
     */
    boolean test(T p);

}
