package toolkit.util;

import toolkit.test.Check;

public final class StrictnessTest {

    private StrictnessTest() {}

    /**
     * A non-zero count warns when tolerated and refuses, naming the flag, when fatal; zero passes.
     * (refuseIf's refusal is met by the emptyOutput tests of NetexToDb and runDbToDb.)
     */
    public static void testRequire() {
        Strictness.require(true, "emptyOutput", 0, "t", "nothing");
        Strictness.require(false, "emptyOutput", 3, "t", "warned");
        try {
            Strictness.require(true, "emptyOutput", -1, "t", "refused");
            throw new AssertionError("require did not refuse");
        } catch (IllegalStateException e) {
            Check.that(e.getMessage().startsWith("[t] REFUSED") && e.getMessage().contains("-Dtoolkit.strict.emptyOutput=false"),
                    e.getMessage());
        }
    }
}
