package toolkit.graph;

import java.util.Arrays;

import toolkit.test.Check;

public final class CsrTest {

    private CsrTest() {}

    /** Duplicate edges collapse; out and in lists are sorted; an unknown key has no edges. */
    public static void testBuild() {
        Csr g = Csr.build(new long[] {3, 1, 1, 1}, new long[] {1, 3, 2, 3});
        Check.equals(3, g.e, "edges after dedupe");
        Check.equals("[2, 3]", Arrays.toString(g.out(1)), "out of 1");
        Check.equals("[1]", Arrays.toString(g.in(2)), "in of 2");
        Check.equals("[1]", Arrays.toString(g.in(3)), "in of 3");
        Check.equals(0, g.out(9).length, "unknown key");
    }
}
