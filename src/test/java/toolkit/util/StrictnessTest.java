package toolkit.util;

import toolkit.test.Check;

public final class StrictnessTest {

    private StrictnessTest() {}

    /** A non-zero finding warns when tolerated and refuses, naming the flag, when fatal; zero passes. */
    public static void testRequireAndRefuseIf() {
        Strictness.require(true, "emptyOutput", 0, "t", "nothing");
        Strictness.require(false, "emptyOutput", 3, "t", "warned");
        Strictness.refuseIf(false, "emptyOutput", true, "t", "warned");
        try {
            Strictness.require(true, "emptyOutput", -1, "t", "refused");
            throw new AssertionError("require did not refuse");
        } catch (IllegalStateException e) {
            Check.that(e.getMessage().contains("-Dtoolkit.strict.emptyOutput=false"), e.getMessage());
        }
        try {
            Strictness.refuseIf(true, "bindEvents", true, "t", "refused");
            throw new AssertionError("refuseIf did not refuse");
        } catch (IllegalStateException e) {
            Check.that(e.getMessage().startsWith("[t] REFUSED"), e.getMessage());
        }
    }
}
