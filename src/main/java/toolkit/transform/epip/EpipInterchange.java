/*
 * Rewrites stored ServiceJourneyInterchange objects in place and lazily yields only the ones it
 * modified. The first generator rebuilds each From/To journey and point reference from the stored
 * ServiceJourney or ScheduledStopPoint it names, so the ref carries that object's version and
 * class name; it also counts pattern-level interchanges, but only logs that number. The second
 * generator moves a point reference that is not among its journey pattern's stop points to a stop
 * point of that pattern at the same StopPlace. Both build id-keyed lookups from the store first,
 * then pass a per-interchange predicate to one shared filtering iterator that mutates each
 * interchange while testing it.
 */
package toolkit.transform.epip;

import jakarta.xml.bind.JAXBElement;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Objects;
import java.util.function.Predicate;

import noi.netex.model.PassengerStopAssignment;
import noi.netex.model.PointInLinkSequence_VersionedChildStructure;
import noi.netex.model.Quay;
import noi.netex.model.ScheduledStopPoint;
import noi.netex.model.ScheduledStopPointRefStructure;
import noi.netex.model.ServiceJourney;
import noi.netex.model.ServiceJourneyInterchange;
import noi.netex.model.ServiceJourneyPattern;
import noi.netex.model.ServiceJourneyPatternInterchange;
import noi.netex.model.StopPlace;
import noi.netex.model.StopPointInJourneyPattern_VersionedChildStructure;
import noi.netex.model.VehicleJourneyRefStructure;
import noi.netex.model.VersionOfObjectRefStructure;

import toolkit.model.NetexUtils;
import toolkit.store.Store;
import toolkit.store.Txn;
import toolkit.util.Log;

/// `<ServiceJourneyInterchange>` for the EPIP profile.
///
/// EPIP holds journey-level interchanges only: `FromJourneyRef`/`ToJourneyRef` name stored
/// `ServiceJourney`s and `FromPointRef`/`ToPointRef` name `ScheduledStopPoint`s the journeys call at.
/// Pattern-level `ServiceJourneyPatternInterchange`s name no journey, so they are counted and left.
public final class EpipInterchange {

    /**
     * Only the static generators are used, so the class is never instantiated.
     */
    private EpipInterchange() {}

    /**
     * Normalises the stored journey interchanges: a journey or point reference that names a stored
     * ServiceJourney or ScheduledStopPoint is rebuilt from that object (its version, and the
     * {@code nameOfRefClass} of a journey ref). Yields the interchanges that changed.
     */
    public static Iterator<Object> epipServiceJourneyInterchange(
            Store dbRead, Txn txnRead, GeneratorDefaults generatorDefaults) {
        // These lookups are filled before the returned iterator is read; if two stored objects
        // share an id, the one read later wins.
        Map<String, ServiceJourney> journeys = byId(dbRead, txnRead, ServiceJourney.class);
        Map<String, ScheduledStopPoint> points = byId(dbRead, txnRead, ScheduledStopPoint.class);
        long patternLevel = 0;
        // This is a full pass over the store just to count pattern-level interchanges; they are
        // never changed.
        for (Object ignored : dbRead.iterOnlyObjects(txnRead, ServiceJourneyPatternInterchange.class)) patternLevel++;
        if (patternLevel > 0) {
            Log.info("[epip-interchange] %,d ServiceJourneyPatternInterchange(s) name no journey and are left as they are",
                    patternLevel);
        }
        // Each of the four refs is replaced only when it resolves to a stored object; a ref that
        // does not resolve stays as it is. The setter runs even when nothing differs, but the
        // interchange counts as changed only if ref, version or nameOfRefClass differ.
        return changed(dbRead, txnRead, sji -> {
            boolean changed = false;
            // A missing ref, or a ref to a journey not in the store, leaves from null, so that ref
            // stays untouched.
            ServiceJourney from = sji.getFromJourneyRef() == null ? null : journeys.get(sji.getFromJourneyRef().getRef());
            if (from != null) {
                VehicleJourneyRefStructure ref = NetexUtils.getRef(from, VehicleJourneyRefStructure.class);
                changed |= !sameRef(ref, sji.getFromJourneyRef());
                sji.setFromJourneyRef(ref);
            }
            ServiceJourney to = sji.getToJourneyRef() == null ? null : journeys.get(sji.getToJourneyRef().getRef());
            if (to != null) {
                VehicleJourneyRefStructure ref = NetexUtils.getRef(to, VehicleJourneyRefStructure.class);
                changed |= !sameRef(ref, sji.getToJourneyRef());
                sji.setToJourneyRef(ref);
            }
            ScheduledStopPoint fromPoint = sji.getFromPointRef() == null ? null : points.get(sji.getFromPointRef().getRef());
            if (fromPoint != null) {
                ScheduledStopPointRefStructure ref = NetexUtils.getRef(fromPoint, ScheduledStopPointRefStructure.class);
                changed |= !sameRef(ref, sji.getFromPointRef());
                sji.setFromPointRef(ref);
            }
            ScheduledStopPoint toPoint = sji.getToPointRef() == null ? null : points.get(sji.getToPointRef().getRef());
            if (toPoint != null) {
                ScheduledStopPointRefStructure ref = NetexUtils.getRef(toPoint, ScheduledStopPointRefStructure.class);
                changed |= !sameRef(ref, sji.getToPointRef());
                sji.setToPointRef(ref);
            }
            return changed;
        });
    }

    /**
     * Points each interchange's From/ToPointRef that is not on its journey's pattern at a stop
     * point of that pattern assigned to the same StopPlace (through PassengerStopAssignment, a
     * Quay counting as its StopPlace): the last such stop of the feeder pattern, the first of the
     * connecting one. Yields the interchanges it changed.
     */
    public static Iterator<Object> epipRepairInterchangePoints(
            Store dbRead, Txn txnRead, GeneratorDefaults generatorDefaults) {
        Map<String, ScheduledStopPoint> points = byId(dbRead, txnRead, ScheduledStopPoint.class);
        // ServiceJourneyPattern id -> the stop points it calls at, in sequence.
        Map<String, List<String>> calls = new HashMap<>();
        for (Object o : dbRead.iterOnlyObjects(txnRead, ServiceJourneyPattern.class)) {
            ServiceJourneyPattern sjp = (ServiceJourneyPattern) o;
            List<String> ids = new ArrayList<>();
            // A pattern with no points in sequence maps to an empty list, so repaired finds no
            // replacement for its journeys' interchanges.
            if (sjp.getPointsInSequence() != null) {
                for (PointInLinkSequence_VersionedChildStructure p : sjp.getPointsInSequence()
                        .getPointInJourneyPatternOrStopPointInJourneyPatternOrTimingPointInJourneyPattern()) {
                    // Only stop points are kept, so each list is the pattern's stop order with
                    // timing and other points left out.
                    if (p instanceof StopPointInJourneyPattern_VersionedChildStructure sp && sp.getScheduledStopPointRef() != null) {
                        ids.add(sp.getScheduledStopPointRef().getValue().getRef());
                    }
                }
            }
            calls.put(sjp.getId(), ids);
        }
        // ServiceJourney id -> its pattern's calls.
        Map<String, List<String>> journeyCalls = new HashMap<>();
        for (Object o : dbRead.iterOnlyObjects(txnRead, ServiceJourney.class)) {
            ServiceJourney sj = (ServiceJourney) o;
            if (sj.getJourneyPatternRef() == null) continue;
            // A journey with no pattern ref, or one naming no stored ServiceJourneyPattern, gets
            // no entry, and repaired leaves its interchanges alone.
            List<String> c = calls.get(sj.getJourneyPatternRef().getValue().getRef());
            if (c != null) journeyCalls.put(sj.getId(), c);
        }
        // Quay id -> StopPlace id.
        Map<String, String> quayStopPlace = new HashMap<>();
        for (Object o : dbRead.iterOnlyObjects(txnRead, StopPlace.class)) {
            StopPlace sp = (StopPlace) o;
            if (sp.getQuays() == null) continue;
            for (JAXBElement<?> el : sp.getQuays().getQuayRefOrQuay()) {
                // Only Quays embedded in the StopPlace are mapped; Quay refs in the same list are
                // skipped.
                if (el.getValue() instanceof Quay q) quayStopPlace.put(q.getId(), sp.getId());
            }
        }
        // ScheduledStopPoint id -> StopPlace id.
        Map<String, String> stopPlace = new HashMap<>();
        for (Object o : dbRead.iterOnlyObjects(txnRead, PassengerStopAssignment.class)) {
            PassengerStopAssignment psa = (PassengerStopAssignment) o;
            if (psa.getScheduledStopPointRef() == null) continue;
            // A StopPlaceRef takes precedence over a QuayRef, and a Quay counts as its enclosing
            // StopPlace. A later assignment for the same stop point overwrites an earlier one.
            String place = psa.getStopPlaceRef() != null ? psa.getStopPlaceRef().getValue().getRef()
                    : psa.getQuayRef() != null ? quayStopPlace.get(psa.getQuayRef().getValue().getRef()) : null;
            if (place != null) stopPlace.put(psa.getScheduledStopPointRef().getValue().getRef(), place);
        }
        return changed(dbRead, txnRead, sji -> {
            boolean changed = false;
            // true picks the last matching stop on the feeder side; false picks the first one on
            // the connecting side. A non-null result always differs from the old ref, because the
            // old point was not on the pattern.
            ScheduledStopPointRefStructure from = repaired(sji.getFromPointRef(), sji.getFromJourneyRef(),
                    journeyCalls, stopPlace, points, true);
            if (from != null) {
                sji.setFromPointRef(from);
                changed = true;
            }
            ScheduledStopPointRefStructure to = repaired(sji.getToPointRef(), sji.getToJourneyRef(),
                    journeyCalls, stopPlace, points, false);
            if (to != null) {
                sji.setToPointRef(to);
                changed = true;
            }
            return changed;
        });
    }

    /** The replacement point ref, or null when the point is on the pattern or has no stored stand-in. */
    private static ScheduledStopPointRefStructure repaired(ScheduledStopPointRefStructure point,
            VehicleJourneyRefStructure journey, Map<String, List<String>> journeyCalls,
            Map<String, String> stopPlace, Map<String, ScheduledStopPoint> points, boolean last) {
        // Example: the pattern calls [A, B, C], point X is assigned to StopPlace P, and B and C
        // are also at P. The from side then gets C and the to side gets B.
        if (point == null || journey == null) return null;
        List<String> c = journeyCalls.get(journey.getRef());
        // A point already on the pattern, or a journey with no known calls, needs no repair.
        if (c == null || c.contains(point.getRef())) return null;
        String place = stopPlace.get(point.getRef());
        if (place == null) return null;
        ScheduledStopPoint found = null;
        for (String id : c) {
            // Only a stored stop point will do: the new ref must resolve.
            if (!place.equals(stopPlace.get(id)) || !points.containsKey(id)) continue;
            found = points.get(id);
            // For the first match, stop here; for the last, keep overwriting found until the list
            // ends.
            if (!last) break;
        }
        return found == null ? null : NetexUtils.getRef(found, ScheduledStopPointRefStructure.class);
    }

    /**
     * Callers pass a freshly built ref as a and the interchange's current, non-null ref as b.
     */
    private static boolean sameRef(VersionOfObjectRefStructure a, VersionOfObjectRefStructure b) {
        return Objects.equals(a.getRef(), b.getRef()) && Objects.equals(a.getVersion(), b.getVersion())
                && Objects.equals(a.getNameOfRefClass(), b.getNameOfRefClass());
    }

    private static <T> Map<String, T> byId(Store db, Txn txn, Class<T> clazz) {
        Map<String, T> out = new HashMap<>();
        for (Object o : db.iterOnlyObjects(txn, clazz)) {
            T t = clazz.cast(o);
            // Reading the id needs a cast to EntityStructure, so every class passed in must extend
            // it.
            out.put(((noi.netex.model.EntityStructure) t).getId(), t);
        }
        return out;
    }

    /** The stored interchanges, lazily, yielding those {@code change} reports as changed. */
    private static Iterator<Object> changed(Store db, Txn txn, Predicate<ServiceJourneyInterchange> change) {
        // There is one pass over the stored interchanges. An interchange is tested, and so
        // mutated, only when the caller advances this far.
        Iterator<Object> all = db.iterOnlyObjects(txn, ServiceJourneyInterchange.class).iterator();
        return new Iterator<>() {
            // Holds one interchange the predicate accepted that next has not yet returned; null
            // means none is buffered.
            Object ready;

            public boolean hasNext() {
                // Interchanges the predicate rejects are skipped. Calling hasNext again while one
                // is buffered does not advance the store iterator.
                while (ready == null && all.hasNext()) {
                    ServiceJourneyInterchange sji = (ServiceJourneyInterchange) all.next();
                    if (change.test(sji)) ready = sji;
                }
                return ready != null;
            }

            public Object next() {
                if (!hasNext()) throw new NoSuchElementException();
                Object out = ready;
                // Clearing the buffer lets the next hasNext pull and test the next interchange.
                ready = null;
                return out;
            }
        };
    }
}
