/*
 * Loads one inline ServiceFrame and applies AxisOrder's operation to its ServiceLink through
 * Ensemble.applyOperations, with operations keyed by class. The link's posList is written
 * longitude first, matching the Longitude and Latitude of its end points S1 and S2, and the
 * expected output puts latitude first.
 */
package toolkit.transform.feedfix;

import java.util.List;
import java.util.Map;

import noi.netex.model.ServiceLink;

import toolkit.harness.Ensemble;
import toolkit.test.Check;
import toolkit.test.Gen;
import toolkit.test.TestStore;

public final class AxisOrderTest {

    /**
     * The backslashes join the text block into one line. The link's geometry and its end points
     * hold the same coordinates, so the axis order can be told from the match.
     */
    private static final String FRAME = """
            <ServiceFrame id="f"><scheduledStopPoints>\
            <ScheduledStopPoint id="S1"><Location><Longitude>5.0</Longitude><Latitude>52.0</Latitude></Location></ScheduledStopPoint>\
            <ScheduledStopPoint id="S2"><Location><Longitude>5.1</Longitude><Latitude>52.1</Latitude></Location></ScheduledStopPoint>\
            </scheduledStopPoints><serviceLinks><ServiceLink id="L">\
            <gml:LineString gml:id="L" srsName="urn:ogc:def:crs:EPSG::4326"><gml:posList>5.0 52.0 5.1 52.1</gml:posList></gml:LineString>\
            <FromPointRef ref="S1"/><ToPointRef ref="S2"/></ServiceLink></serviceLinks></ServiceFrame>""";

    /** Pairs written lon lat against their end points are swapped to the CRS's lat lon. */
    public static void testSwapsLonLatLink(TestStore ts) throws Exception {
        ts.loadNetex(FRAME);
        // The map applies the op only to ServiceLink objects; the one changed link is the first
        // output.
        List<Object> out = Gen.run(ts, (db, txn) -> Ensemble.applyOperations(db, txn,
                Map.of(ServiceLink.class, List.of(AxisOrder.axisOrderOp(db, txn)))));
        // Each pair is reversed, so 5.0 52.0 becomes 52.0 5.0.
        Check.equals(List.of(52.0, 5.0, 52.1, 5.1),
                ((ServiceLink) out.get(0)).getLineString().getPosList().getValue(), "lat lon");
    }
}
