package toolkit.transform.common;

import jakarta.xml.bind.JAXBElement;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import noi.netex.model.LocationStructure;
import noi.netex.model.Quay;
import noi.netex.model.Quays_RelStructure;
import noi.netex.model.StopPlace;

/** NeTEx merge rules used on load. */
public final class MpLoadRules {
    private MpLoadRules() {}

    /**
     * Merges the quays of the existing StopPlace into the incoming one. Returns
     * the incoming StopPlace when it changed, or null when there was nothing to
     * merge.
     */
    public static Object mergeStopPlaceQuays(Object existing, Object incoming) {
        // Both arguments must be StopPlaces, otherwise the cast throws.
        StopPlace base = (StopPlace) incoming; // the incoming copy is the base
        StopPlace extra = (StopPlace) existing; // the existing copy supplies extra quays
        List<JAXBElement<?>> baseQuays = base.getQuays() == null
                ? List.of() : base.getQuays().getQuayRefOrQuay();
        Map<String, Quay> have = new HashMap<>();
        for (JAXBElement<?> el : baseQuays) {
            // Only inline Quays are indexed; quay refs are neither matched nor merged.
            if (el.getValue() instanceof Quay q) have.put(q.getId(), q);
        }
        List<JAXBElement<?>> extraQuays = extra.getQuays() == null
                ? List.of() : extra.getQuays().getQuayRefOrQuay();
        boolean changed = false;
        List<JAXBElement<?>> add = new ArrayList<>();
        for (JAXBElement<?> el : extraQuays) { // add missing quays, borrow missing centroids
            if (!(el.getValue() instanceof Quay q)) continue;
            // Quays absent from the incoming copy are collected and appended after the loop.
            if (!have.containsKey(q.getId())) {
                add.add(el);
                continue;
            }
            Quay mine = have.get(q.getId());
            LocationStructure myLoc = mine.getCentroid() == null ? null : mine.getCentroid().getLocation();
            LocationStructure exLoc = q.getCentroid() == null ? null : q.getCentroid().getLocation();
            // A centroid is borrowed only when the incoming quay has no latitude and the existing
            // one has; an incoming latitude is never overwritten.
            if ((myLoc == null || myLoc.getLatitude() == null) && exLoc != null && exLoc.getLatitude() != null) {
                mine.setCentroid(q.getCentroid());
                changed = true;
            }
        }
        // Sorted by quay id so the appended order is stable.
        add.sort(Comparator.comparing(
                el -> {
                    String id = ((Quay) el.getValue()).getId();
                    // Quays without an id sort as the empty string, ahead of all others.
                    return id == null ? "" : id;
                }));
        // Null tells the caller to keep the incoming StopPlace as it is.
        if (add.isEmpty() && !changed) return null; // nothing to add or fix here
        // An incoming copy without a quay list gets an empty one before the extra quays are
        // appended.
        if (base.getQuays() == null) base.setQuays(new Quays_RelStructure());
        base.getQuays().getQuayRefOrQuay().addAll(add);
        return base;
    }
}
