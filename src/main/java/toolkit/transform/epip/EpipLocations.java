package toolkit.transform.epip;

import jakarta.xml.bind.JAXBElement;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.NoSuchElementException;

import noi.netex.model.LocationStructure;
import noi.netex.model.PassengerStopAssignment;
import noi.netex.model.Quay;
import noi.netex.model.ScheduledStopPoint;
import noi.netex.model.StopPlace;
import noi.netex.model.Zone_VersionStructure;

import toolkit.store.Store;
import toolkit.store.Txn;

/// `<Location>` for every `ScheduledStopPoint` that has none.
///
/// A stop point without a `Location` takes the centroid of the `Quay` its
/// `PassengerStopAssignment` names, else of the assigned `StopPlace`, `srsName` included: the
/// ensemble reprojects it later with every other geometry. Quays are read from inside their
/// `StopPlace`s, where the store keeps them. Only the stop points given a location are yielded.
public final class EpipLocations {

    private EpipLocations() {}

    public static Iterator<Object> inferLocationsFromQuayOrStopplaceAndApply(
            Store dbRead, Txn txnRead, GeneratorDefaults generatorDefaults) {
        // Lookups are built once, before the first stop point is read.
        Map<String, LocationStructure> stopPlaceLocation = new HashMap<>();
        Map<String, LocationStructure> quayLocation = new HashMap<>();
        for (Object o : dbRead.iterOnlyObjects(txnRead, StopPlace.class)) {
            StopPlace sp = (StopPlace) o;
            putLocation(stopPlaceLocation, sp.getId(), sp);
            if (sp.getQuays() == null) continue;
            for (JAXBElement<?> el : sp.getQuays().getQuayRefOrQuay()) {
                if (el.getValue() instanceof Quay quay) putLocation(quayLocation, quay.getId(), quay);
            }
        }
        // ScheduledStopPoint id -> location of its assigned Quay, else of its StopPlace. A later
        // assignment of the same stop point replaces an earlier one.
        Map<String, LocationStructure> assigned = new HashMap<>();
        for (Object o : dbRead.iterOnlyObjects(txnRead, PassengerStopAssignment.class)) {
            PassengerStopAssignment psa = (PassengerStopAssignment) o;
            if (psa.getScheduledStopPointRef() == null) continue;
            LocationStructure loc = null;
            if (psa.getQuayRef() != null) loc = quayLocation.get(psa.getQuayRef().getValue().getRef());
            if (loc == null && psa.getStopPlaceRef() != null) {
                loc = stopPlaceLocation.get(psa.getStopPlaceRef().getValue().getRef());
            }
            if (loc != null) assigned.put(psa.getScheduledStopPointRef().getValue().getRef(), loc);
        }
        var points = dbRead.iterOnlyObjects(txnRead, ScheduledStopPoint.class).iterator();
        return new Iterator<>() {
            Object ready;

            public boolean hasNext() {
                while (ready == null && points.hasNext()) {
                    ScheduledStopPoint ssp = (ScheduledStopPoint) points.next();
                    if (ssp.getLocation() != null) continue;
                    LocationStructure loc = assigned.get(ssp.getId());
                    if (loc == null) continue;
                    ssp.setLocation(loc);
                    ready = ssp;
                }
                return ready != null;
            }

            public Object next() {
                if (!hasNext()) throw new NoSuchElementException();
                Object out = ready;
                ready = null;
                return out;
            }
        };
    }

    private static void putLocation(Map<String, LocationStructure> map, String id, Zone_VersionStructure zone) {
        if (id != null && zone.getCentroid() != null && zone.getCentroid().getLocation() != null) {
            map.put(id, zone.getCentroid().getLocation());
        }
    }
}
