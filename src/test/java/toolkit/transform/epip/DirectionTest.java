/*
 * Checks the direction-inference operation. Its op() is applied to each ServiceJourneyPattern and
 * returns whether it changed the pattern, while inferred() collects the Direction objects minted
 * along the way, keyed by ref. Patterns with the same DirectionType must share one minted ref, and
 * a pattern that already holds a DirectionRef is kept out of both.
 */
package toolkit.transform.epip;

import noi.netex.model.DirectionRefStructure;
import noi.netex.model.DirectionTypeEnumeration;
import noi.netex.model.ServiceJourneyPattern;

import toolkit.test.Check;

/** Direction inference on ServiceJourneyPatterns. */
public final class DirectionTest {

    /** Two outbound patterns share one minted Direction; a pattern with a DirectionRef is left alone. */
    public static void testOneDirectionPerDirectionType() {
        // The operation keeps state across calls: inferred() fills only as op() is applied, so the
        // checks on it must come after the apply calls.
        Direction.InferDirections d = Direction.inferDirectionsOp(GeneratorDefaults.TEST);
        ServiceJourneyPattern a = new ServiceJourneyPattern().withDirectionType(DirectionTypeEnumeration.OUTBOUND);
        ServiceJourneyPattern b = new ServiceJourneyPattern().withDirectionType(DirectionTypeEnumeration.OUTBOUND);
        DirectionRefStructure own = new DirectionRefStructure().withRef("x:Direction:1");
        ServiceJourneyPattern c = new ServiceJourneyPattern().withDirectionType(DirectionTypeEnumeration.INBOUND)
                .withDirectionRef(own);
        // && short-circuits, so b is applied only if a reports a change; when a fails, b stays
        // untouched and the ref checks below fail too.
        Check.that(d.op().apply(a) && d.op().apply(b), "outbound patterns changed");
        Check.that(!d.op().apply(c), "a pattern with a DirectionRef is unchanged");
        Check.equals("test:Direction:outbound", a.getDirectionRef().getRef(), "ref");
        Check.equals(a.getDirectionRef().getRef(), b.getDirectionRef().getRef(), "shared");
        // This compares identity, not equals: the very same structure object must stay on c.
        Check.that(c.getDirectionRef() == own, "own ref kept");
        // There is only one entry because c was skipped and a and b share their ref; its key is
        // the ref asserted on the patterns above.
        Check.equals(1, d.inferred().size(), "one Direction");
        noi.netex.model.Direction dir = d.inferred().get("test:Direction:outbound");
        Check.equals(DirectionTypeEnumeration.OUTBOUND, dir.getDirectionType(), "type");
        Check.that(dir.getName() != null && "1".equals(dir.getVersion()), "named, versioned");
    }
}
