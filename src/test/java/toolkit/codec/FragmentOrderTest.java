/*
 * Checks FragmentOrder.normalise on ServiceJourney fragments. Input already in order comes back as
 * the same array. Shuffled children are put in schema order, and a comment travels with the
 * element that follows it. A child the model cannot rank leaves the bytes as given. The reordered
 * and skipped counters are compared as deltas.
 */
package toolkit.codec;

import java.nio.charset.StandardCharsets;

import noi.netex.model.ServiceJourney;
import toolkit.test.Check;

public final class FragmentOrderTest {

    private FragmentOrderTest() {}

    private static final String HEAD = "<ServiceJourney xmlns=\"http://www.netex.org.uk/netex\" id=\"a\" version=\"1\">";

    /** Shuffled children (one nested, one after a comment) come back in schema order; ordered input is untouched. */
    public static void testNormaliseReordersShuffled() {
        String name = "<Name>n</Name>", dep = "<DepartureTime>25:10:00</DepartureTime>",
                days = "<dayTypes><DayTypeRef ref=\"d>\"/></dayTypes>", op = "<OperatorRef ref=\"o\"/>";
        byte[] ordered = (HEAD + name + dep + days + op + "</ServiceJourney>").getBytes(StandardCharsets.UTF_8);
        long reordered = FragmentOrder.reordered();
        // Identity comparison: input that is already in order must come back as the very same
        // array, not a copy.
        Check.that(FragmentOrder.normalise(ServiceJourney.class, ordered) == ordered, "ordered input rewritten");
        String shuffled = HEAD + op + "<!-- c -->" + days + dep + name + "</ServiceJourney>";
        String out = new String(FragmentOrder.normalise(ServiceJourney.class,
                shuffled.getBytes(StandardCharsets.UTF_8)), StandardCharsets.UTF_8);
        // The comment stayed in front of dayTypes, the element it preceded, so it now lands
        // between DepartureTime and dayTypes.
        Check.equals(HEAD + name + dep + "<!-- c -->" + days + op + "</ServiceJourney>", out, "order");
        Check.equals(reordered + 1, FragmentOrder.reordered(), "reordered count");
    }

    /** A child the model cannot rank leaves the fragment verbatim and counts it skipped. */
    public static void testUnrankableLeftVerbatim() {
        byte[] x = (HEAD + "<OperatorRef ref=\"o\"/><Bogus/><Name>n</Name></ServiceJourney>").getBytes(StandardCharsets.UTF_8);
        long skipped = FragmentOrder.skipped();
        Check.that(FragmentOrder.normalise(ServiceJourney.class, x) == x, "unrankable rewritten");
        Check.equals(skipped + 1, FragmentOrder.skipped(), "skipped count");
    }
}
