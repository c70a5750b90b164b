/*
 * Static fail-fast checks that throw AssertionError with the caller's message. The equality and
 * null checks also append the expected and actual values.
 */
package toolkit.test;

import java.util.Objects;

/** Minimal fail-fast assertions for the test harness. */
public final class Check {

    private Check() {}

    public static void that(boolean ok, String msg) {
        if (!ok) throw new AssertionError(msg);
    }

    public static void equals(Object expected, Object actual, String msg) {
        // Objects.equals counts two nulls as equal and otherwise calls expected.equals(actual).
        if (!Objects.equals(expected, actual)) {
            throw new AssertionError(msg
                    + ": expected <" + expected + "> but was <" + actual + ">");
        }
    }

    public static void isNull(Object actual, String msg) {
        if (actual != null) {
            throw new AssertionError(msg + ": expected null but was <" + actual + ">");
        }
    }
}
