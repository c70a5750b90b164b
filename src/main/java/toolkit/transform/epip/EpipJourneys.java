package toolkit.transform.epip;

import jakarta.xml.bind.JAXBElement;

import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;

import noi.netex.model.AvailabilityCondition;
import noi.netex.model.DayType;
import noi.netex.model.DayTypeRefStructure;
import noi.netex.model.DayTypeRefs_RelStructure;
import noi.netex.model.JourneyPattern;
import noi.netex.model.ObjectFactory;
import noi.netex.model.ServiceJourney;
import noi.netex.model.ServiceJourneyPattern;
import noi.netex.model.ServiceJourneyPatternRefStructure;
import noi.netex.model.TimeDemandType;
import noi.netex.model.VersionOfObjectRefStructure;

import toolkit.harness.GenParallel;
import toolkit.model.NetexUtils;
import toolkit.store.Store;
import toolkit.store.Txn;
import toolkit.util.Log;

/**
 * {@code ServiceJourney}s in EPIP form, yielded only when changed:
 *
 * <ul>
 *   <li>a validity condition naming an {@code AvailabilityCondition} becomes a {@code DayTypeRef}
 *       to the DayType {@link EpipCalendar} made for it;</li>
 *   <li>a journey on a plain {@code JourneyPattern} is moved to its {@code ServiceJourneyPattern}
 *       projection, which is yielded before the first journey that names it;</li>
 *   <li>a journey with a {@code TimeDemandType} and no passing times gets them from
 *       {@link CallsProfile#getPassingTimesFromTimeDemandType}, and then drops its TimeDemandTypeRef.</li>
 * </ul>
 *
 * <p>Yielded objects are marshalled on other threads ({@link GenParallel#marshalAhead}), so none is
 * touched after it is yielded: the patterns the synthesis changes are private copies.</p>
 */
public final class EpipJourneys {
    private static final ObjectFactory FACTORY = new ObjectFactory();

    private EpipJourneys() {}

    public static Iterator<Object> epipServiceJourneyGenerator(Store db, Txn txn, GeneratorDefaults gd) {
        Set<String> dayTypeIds = new HashSet<>();
        for (Object o : db.iterOnlyObjects(txn, DayType.class)) dayTypeIds.add(((DayType) o).getId());
        Map<String, TimeDemandType> demandTypes = new HashMap<>();
        for (Object o : db.iterOnlyObjects(txn, TimeDemandType.class)) demandTypes.put(((TimeDemandType) o).getId(), (TimeDemandType) o);
        // The synthesis writes onward link refs into the points of the pattern it is given, so it
        // gets copies of its own: the stored patterns, and a second decode of the plain ones.
        Map<String, ServiceJourneyPattern> forSynthesis = new HashMap<>();
        for (Object o : db.iterOnlyObjects(txn, ServiceJourneyPattern.class)) forSynthesis.put(((ServiceJourneyPattern) o).getId(), (ServiceJourneyPattern) o);
        Map<String, ServiceJourneyPattern> projected = new HashMap<>();
        for (Object o : db.iterOnlyObjects(txn, JourneyPattern.class)) {
            ServiceJourneyPattern sjp = NetexUtils.project(o, ServiceJourneyPattern.class);
            // A projection never replaces a stored ServiceJourneyPattern of the same id.
            if (!forSynthesis.containsKey(sjp.getId())) projected.put(((JourneyPattern) o).getId(), sjp);
        }
        if (!projected.isEmpty()) {
            for (Object o : db.iterOnlyObjects(txn, JourneyPattern.class)) {
                ServiceJourneyPattern copy = NetexUtils.project(o, ServiceJourneyPattern.class);
                forSynthesis.putIfAbsent(copy.getId(), copy);
            }
        }

        Iterator<Object> journeys = GenParallel.decodeAhead(db, txn, ServiceJourney.class, "journeys");
        return new Iterator<>() {
            final ArrayDeque<Object> pending = new ArrayDeque<>();
            final Set<String> yieldedPatterns = new HashSet<>();
            long synthesised, failed;
            boolean reported;

            @Override
            public boolean hasNext() {
                while (pending.isEmpty() && journeys.hasNext()) {
                    ServiceJourney sj = (ServiceJourney) journeys.next();
                    if (epipForm(sj)) pending.add(sj);
                }
                if (pending.isEmpty() && !reported) {
                    reported = true;
                    Log.info("[epip] journeys: %,d passing times synthesised, %,d not (no departure or run time), "
                            + "%,d patterns projected", synthesised, failed, yieldedPatterns.size());
                }
                return !pending.isEmpty();
            }

            @Override
            public Object next() {
                if (!hasNext()) throw new NoSuchElementException();
                return pending.poll();
            }

            /** Rewrites one journey; a newly named pattern goes to pending ahead of it. True when it changed. */
            private boolean epipForm(ServiceJourney sj) {
                boolean changed = false;
                if (sj.getValidityConditions() != null) {
                    List<Object> conditions = sj.getValidityConditions().getValidityConditionRefOrValidBetweenOrValidityCondition_();
                    for (Iterator<Object> it = conditions.iterator(); it.hasNext(); ) {
                        Object v = it.next() instanceof JAXBElement<?> el ? el.getValue() : null;
                        String source = v instanceof VersionOfObjectRefStructure r ? r.getRef()
                                : v instanceof AvailabilityCondition ac ? ac.getId() : null;
                        // Only a condition EpipCalendar made a DayType for is replaced.
                        String dayType = source == null ? null : NetexUtils.getId(gd.codespace(), DayType.class, source);
                        if (dayType == null || !dayTypeIds.contains(dayType)) continue;
                        if (sj.getDayTypes() == null) sj.setDayTypes(new DayTypeRefs_RelStructure());
                        sj.getDayTypes().getDayTypeRef().add(FACTORY.createDayTypeRef(
                                NetexUtils.getFakeRef(dayType, DayTypeRefStructure.class, gd.version())));
                        it.remove();
                        changed = true;
                    }
                    if (conditions.isEmpty()) sj.setValidityConditions(null);
                }
                if (sj.getJourneyPatternRef() != null) {
                    ServiceJourneyPattern sjp = projected.get(sj.getJourneyPatternRef().getValue().getRef());
                    if (sjp != null) {
                        if (yieldedPatterns.add(sjp.getId())) pending.add(sjp);
                        sj.setJourneyPatternRef(FACTORY.createServiceJourneyPatternRef(
                                NetexUtils.getRef(sjp, ServiceJourneyPatternRefStructure.class)));
                        changed = true;
                    }
                }
                if (sj.getPassingTimes() == null && sj.getTimeDemandTypeRef() != null && sj.getJourneyPatternRef() != null) {
                    ServiceJourneyPattern sjp = forSynthesis.get(sj.getJourneyPatternRef().getValue().getRef());
                    TimeDemandType tdt = demandTypes.get(sj.getTimeDemandTypeRef().getRef());
                    if (sjp != null && tdt != null) {
                        try {
                            CallsProfile.getPassingTimesFromTimeDemandType(sj, sjp, tdt);
                        } catch (IllegalStateException | NoSuchElementException e) {
                            failed++;
                            Log.warn("[epip] journey %s: no passing times: %s", sj.getId(), e.getMessage());
                        }
                        if (sj.getPassingTimes() != null) {
                            // The times now stand on their own.
                            sj.setTimeDemandTypeRef(null);
                            synthesised++;
                            changed = true;
                        }
                    }
                }
                return changed;
            }
        };
    }
}
