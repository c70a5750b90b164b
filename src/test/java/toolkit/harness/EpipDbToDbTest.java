/*
 * Runs the full EPIP store-to-store transform on the test feed and inspects the result. feedFrames
 * cuts the frames out of the feed resource, the source store is built from them, and
 * EpipToDb.cloneAndTransform writes the target. The checks cover the CRS of points and links,
 * whether journeys are complete, pattern and period references, a repaired interchange and
 * conditional LevelRefs. The helpers count unresolved references and map each type's objects by
 * id.
 */
package toolkit.harness;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.Map;

import noi.netex.model.DayTypeAssignment;
import noi.netex.model.Quay;
import noi.netex.model.ScheduledStopPoint;
import noi.netex.model.ServiceJourney;
import noi.netex.model.ServiceJourneyInterchange;
import noi.netex.model.ServiceJourneyPattern;
import noi.netex.model.ServiceLink;
import noi.netex.model.StopPlace;
import noi.netex.model.UicOperatingPeriod;

import toolkit.store.Store;
import toolkit.store.Stores;
import toolkit.store.Txn;
import toolkit.test.Check;
import toolkit.test.TestStore;

public final class EpipDbToDbTest {

    /** The feed's frames, for {@link TestStore#loadNetex}. */
    public static String feedFrames() throws Exception {
        try (InputStream in = EpipDbToDbTest.class.getResourceAsStream("/feed/epip.xml")) {
            String xml = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            // 8 is the length of <frames>, so the cut starts just after the opening tag and stops
            // before the closing one, which leaves only the inner frame XML.
            return xml.substring(xml.indexOf("<frames>") + 8, xml.indexOf("</frames>"));
        }
    }

    /** The transform as EpipDbToDb runs it: the feed's items in EPIP form, no unresolved reference added. */
    public static void testWholeRun(TestStore ts) throws Exception {
        Path source = ts.buildDbFile(feedFrames(), "source.lmdb");
        Path target = ts.tempPath("epip.lmdb");
        long before;
        // The baseline count of unresolved references in the source, read-only, which the target
        // must not exceed.
        try (Store db = Stores.open(source, true); Txn txn = db.roTxn()) {
            before = unresolved(db, txn);
        }
        EpipToDb.cloneAndTransform(source, target, ts.format);
        try (Store db = Stores.open(target, true); Txn txn = db.roTxn()) {
            Check.that(unresolved(db, txn) <= before, "no unresolved reference added");
            String wgs84 = "urn:ogc:def:crs:EPSG::4326";
            all(db, txn, ScheduledStopPoint.class).forEach((id, p) -> Check.equals(wgs84, p.getLocation().getSrsName(), id));
            all(db, txn, ServiceLink.class).forEach((id, l) -> Check.that(wgs84.equals(l.getLineString().getSrsName())
                    && l.getLineString().getPosList().getValue().get(0) > 52, id + " lat lon in WGS84"));
            var patterns = all(db, txn, ServiceJourneyPattern.class);
            // Each journey needs passing times and DayTypes, and its pattern ref must name a
            // pattern present in the target store.
            all(db, txn, ServiceJourney.class).forEach((id, sj) -> Check.that(sj.getPassingTimes() != null && sj.getDayTypes() != null
                    && patterns.containsKey(sj.getJourneyPatternRef().getValue().getRef()), id + " times, DayTypes, pattern"));
            Check.that(patterns.get("EX:ServiceJourneyPattern:P1").getDirectionRef() != null, "P1 Direction");
            var periods = all(db, txn, UicOperatingPeriod.class);
            all(db, txn, DayTypeAssignment.class).forEach((id, a) ->
                    Check.that(periods.containsKey(a.getOperatingPeriodRef().getValue().getRef()), id + " on a UicOperatingPeriod"));
            var sji = all(db, txn, ServiceJourneyInterchange.class).get("EX:ServiceJourneyInterchange:J1-J2");
            Check.equals("EX:ScheduledStopPoint:S3", sji.getToPointRef().getRef(), "interchange point repaired");
            Check.equals("ServiceJourney", sji.getFromJourneyRef().getNameOfRefClass(), "interchange journey ref");
            for (var el : all(db, txn, StopPlace.class).get("EX:StopPlace:SP2").getQuays().getQuayRefOrQuay()) {
                Quay q = (Quay) el.getValue();
                // Only a quay whose id ends in Q2 may keep a LevelRef; every other quay in SP2
                // must have lost it.
                Check.equals(q.getId().endsWith("Q2"), q.getLevelRef() != null, q.getId() + " LevelRef kept only when it resolves");
            }
        }
    }

    private static long unresolved(Store db, Txn txn) {
        long n = 0;
        // Only the number of entries matters, so each one is counted and discarded.
        for (var ignored : db.scanUnresolved(txn)) n++;
        return n;
    }

    private static <T> Map<String, T> all(Store db, Txn txn, Class<T> clazz) {
        Map<String, T> out = new java.util.HashMap<>();
        // Every object is read as an EntityStructure to get its id. A later object with the same
        // id replaces the earlier one in the map.
        db.iterOnlyObjects(txn, clazz).forEach(o -> out.put(((noi.netex.model.EntityStructure) o).getId(), clazz.cast(o)));
        return out;
    }
}
