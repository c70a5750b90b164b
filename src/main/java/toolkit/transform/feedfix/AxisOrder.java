package toolkit.transform.feedfix;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

import noi.netex.gml.DirectPositionType;
import noi.netex.gml.LineStringType;
import noi.netex.model.LocationStructure;
import noi.netex.model.ScheduledStopPoint;
import noi.netex.model.ScheduledStopPointRefStructure;
import noi.netex.model.ServiceLink;

import toolkit.geo.Projection;
import toolkit.harness.Ensemble;
import toolkit.store.Store;
import toolkit.store.Txn;
import toolkit.util.Log;

/**
 * Swaps the coordinate pairs of a {@code ServiceLink} {@code LineString} written longitude first
 * where its CRS (a geographic EPSG CRS such as EPSG:4326) means latitude first.
 *
 * <p>The order is judged against the link's From/To {@code ScheduledStopPoint} locations: the
 * line's first and last positions are compared with them as written and swapped, and the nearer
 * reading wins. Points whose location is not in longitude/latitude give no evidence, and a link
 * with no evidence is left as it is.
 */
public final class AxisOrder {

    private AxisOrder() {}

    private static final AtomicLong SWAPPED = new AtomicLong();

    /**
     * The lookup of stop point locations is built once, when this method is called; the returned
     * operation swaps a link's pairs and returns true only when it did.
     */
    public static Ensemble.Operation axisOrderOp(Store db, Txn txn) {
        // ScheduledStopPoint id -> {longitude, latitude}.
        Map<String, double[]> lonLat = new HashMap<>();
        for (Object o : db.iterOnlyObjects(txn, ScheduledStopPoint.class)) {
            ScheduledStopPoint ssp = (ScheduledStopPoint) o;
            double[] p = lonLat(ssp.getLocation());
            if (p != null) lonLat.put(ssp.getId(), p);
        }
        return obj -> {
            ServiceLink link = (ServiceLink) obj;
            LineStringType ls = link.getLineString();
            if (ls == null) return false;
            List<List<Double>> pairs = pairs(ls);
            if (pairs.isEmpty() || !latitudeFirst(ls)) return false;
            double[] from = point(lonLat, link.getFromPointRef());
            double[] to = point(lonLat, link.getToPointRef());
            if (from == null && to == null) return false;
            List<Double> first = pairs.get(0), last = pairs.get(pairs.size() - 1);
            // As written, a latitude-first pair reads (lat, lon); swapped it reads (lon, lat).
            double asWritten = distance(first, from, false) + distance(last, to, false);
            double swapped = distance(first, from, true) + distance(last, to, true);
            if (swapped >= asWritten) return false;
            for (List<Double> pair : pairs) {
                Double a = pair.get(0);
                pair.set(0, pair.get(1));
                pair.set(1, a);
            }
            SWAPPED.incrementAndGet();
            return true;
        };
    }

    /** Logs the number of links swapped since the last report. */
    public static void reportSwapped(String tag) {
        Log.info("[%s] axis order: %,d ServiceLink LineStrings swapped to latitude/longitude", tag, SWAPPED.getAndSet(0));
    }

    private static boolean latitudeFirst(LineStringType ls) {
        String srs = ls.getSrsName() != null ? ls.getSrsName()
                : ls.getPosList() != null ? ls.getPosList().getSrsName() : null;
        Integer code = Projection.epsgCode(srs);
        return code != null && Projection.latitudeFirst(code);
    }

    /** The line's positions as two-element views of its live lists, in line order. */
    private static List<List<Double>> pairs(LineStringType ls) {
        List<List<Double>> out = new ArrayList<>();
        if (ls.getPosList() != null) {
            List<Double> v = ls.getPosList().getValue();
            int dim = ls.getPosList().getSrsDimension() == null ? 2 : ls.getPosList().getSrsDimension().intValue();
            if (dim < 2 || v.size() % dim != 0) return List.of();
            for (int i = 0; i < v.size(); i += dim) out.add(v.subList(i, i + 2));
        }
        for (Object o : ls.getPosOrPointProperty()) {
            if (o instanceof DirectPositionType pos && pos.getValue().size() >= 2) out.add(pos.getValue().subList(0, 2));
        }
        return out;
    }

    /** {longitude, latitude} of a Location: its Longitude/Latitude, or a pos in a latitude-first CRS. */
    private static double[] lonLat(LocationStructure loc) {
        if (loc == null) return null;
        if (loc.getLongitude() != null && loc.getLatitude() != null) {
            return new double[]{loc.getLongitude().doubleValue(), loc.getLatitude().doubleValue()};
        }
        DirectPositionType pos = loc.getPos();
        if (pos == null || pos.getValue().size() < 2) return null;
        Integer code = Projection.epsgCode(loc.getSrsName() != null ? loc.getSrsName() : pos.getSrsName());
        if (code == null || !Projection.latitudeFirst(code)) return null;
        return new double[]{pos.getValue().get(1), pos.getValue().get(0)};
    }

    private static double[] point(Map<String, double[]> lonLat, ScheduledStopPointRefStructure ref) {
        return ref == null ? null : lonLat.get(ref.getRef());
    }

    /** Distance in degrees between a pair read as (lat, lon), or (lon, lat) when swapped, and a point; 0 without one. */
    private static double distance(List<Double> pair, double[] point, boolean swapped) {
        if (point == null) return 0;
        double lat = swapped ? pair.get(1) : pair.get(0);
        double lon = swapped ? pair.get(0) : pair.get(1);
        return Math.hypot(lat - point[1], lon - point[0]);
    }
}
