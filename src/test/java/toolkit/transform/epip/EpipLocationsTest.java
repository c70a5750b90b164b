/*
 * Loads the shared feed frames from EpipDbToDbTest and runs the location inference, which yields
 * only the ScheduledStopPoints it changed. Here that is one point, which takes its position and
 * srsName from its Quay.
 */
package toolkit.transform.epip;

import java.util.List;

import noi.netex.model.ScheduledStopPoint;

import toolkit.harness.EpipDbToDbTest;
import toolkit.test.Check;
import toolkit.test.Gen;
import toolkit.test.TestStore;

public final class EpipLocationsTest {

    /** S4 has no Location and takes its Quay's centroid; located points are not yielded. */
    public static void testTakesQuayCentroid(TestStore ts) throws Exception {
        ts.loadNetex(EpipDbToDbTest.feedFrames());
        // Gen.run gives back what the generator yields as a list, so the count checks what was
        // changed.
        List<Object> out = Gen.run(ts,
                (db, txn) -> EpipLocations.inferLocationsFromQuayOrStopplaceAndApply(db, txn, GeneratorDefaults.TEST));
        Check.equals(1, out.size(), "stop points changed");
        var ssp = (ScheduledStopPoint) out.get(0);
        Check.equals("EX:ScheduledStopPoint:S4", ssp.getId(), "the point without Location");
        // srsName and the position value are joined into one string so a single check covers both.
        Check.equals("EPSG:28992[157010.0, 465010.0]", ssp.getLocation().getPos().getSrsName()
                + ssp.getLocation().getPos().getValue(), "Q4 centroid, srsName kept");
    }
}
