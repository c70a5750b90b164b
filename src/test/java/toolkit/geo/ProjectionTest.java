/*
 * Tests Projection.reprojectionChanged on a StopPlace centroid and on a ServiceLink line string.
 * RD New coordinates are reprojected to WGS84 and reported as a change, and a second pass reports
 * none. A CRS that proj4j cannot resolve drops the geometry, and that also counts as a change.
 */
package toolkit.geo;

import noi.netex.gml.DirectPositionListType;
import noi.netex.gml.DirectPositionType;
import noi.netex.gml.LineStringType;
import noi.netex.model.LocationStructure;
import noi.netex.model.ServiceLink;
import noi.netex.model.SimplePoint_VersionStructure;
import noi.netex.model.StopPlace;

import toolkit.test.Check;

public final class ProjectionTest {

    private static final String WGS84 = "urn:ogc:def:crs:EPSG::4326";

    /**
     * Builds a location whose pos holds the given coordinates, in the given order, tagged with
     * srs.
     */
    private static LocationStructure at(String srs, Double... xy) {
        return new LocationStructure().withPos(new DirectPositionType().withValue(xy).withSrsName(srs));
    }

    /** RD New (155000, 463000) is 52.15517 N 5.38721 E; gml in WGS84 is lat lon. */
    public static void testRdNewToWgs84() {
        StopPlace sp = new StopPlace().withCentroid(new SimplePoint_VersionStructure().withLocation(at("EPSG:28992", 155000.0, 463000.0)));
        Check.that(Projection.reprojectionChanged(sp, WGS84), "location changed");
        LocationStructure loc = sp.getCentroid().getLocation();
        // The point ends up as longitude and latitude fields with pos cleared, each within 1e-4
        // degrees of the expected value.
        Check.that(Math.abs(loc.getLongitude().doubleValue() - 5.38721) < 1e-4
                && Math.abs(loc.getLatitude().doubleValue() - 52.15517) < 1e-4 && loc.getPos() == null, "lon/lat " + loc);
        Check.equals(WGS84, loc.getSrsName(), "srsName");
        Check.that(!Projection.reprojectionChanged(sp, WGS84), "a second pass changes nothing");

        var pl = new DirectPositionListType().withValue(155000.0, 463000.0);
        var link = new ServiceLink().withLineString(new LineStringType().withSrsName("EPSG:28992").withPosList(pl));
        // Unlike the point, the line keeps its posList and has it rewritten in place, so the first
        // value becomes the latitude, about 52.155.
        Check.that(Projection.reprojectionChanged(link, WGS84) && Math.abs(pl.getValue().get(0) - 52.15517) < 1e-4, "line " + pl.getValue());
    }

    /** A geometry in a CRS proj4j does not know is dropped, its emptied Centroid with it. */
    public static void testUnknownCrsIsDropped() {
        StopPlace sp = new StopPlace().withCentroid(new SimplePoint_VersionStructure().withLocation(at("EPSG:999999", 1.0, 2.0)));
        Check.that(Projection.reprojectionChanged(sp, WGS84), "a drop is a change");
        Check.isNull(sp.getCentroid(), "centroid dropped");
    }
}
