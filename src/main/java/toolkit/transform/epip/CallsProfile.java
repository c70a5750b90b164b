/*
 * Builds a service journey's timetabled passing times by replaying its time demand type along its
 * journey pattern. getPassingTimesFromTimeDemandType is the entry point: it returns early unless
 * the journey has no passing times yet and names both the given pattern and the given time demand
 * type. It then gathers run times per link and wait times per point, and tags each point whose
 * link has a known run time with that onward link. A second walk over the points keeps a running
 * clock in seconds, starting from getDepartureTime and adding durations from getDuration, and
 * splits each total into clock time plus day offset. requireRunTime and the onward-link setters
 * throw when the pattern and the time demand type do not line up.
 */
package toolkit.transform.epip;

import jakarta.xml.bind.JAXBElement;

import java.math.BigInteger;
import java.time.Duration;
import java.time.LocalTime;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Objects;

import noi.netex.model.JourneyPatternWaitTimes_RelStructure;
import noi.netex.model.JourneyRunTime;
import noi.netex.model.JourneyWaitTime;
import noi.netex.model.JourneyWaitTime_VersionedChildStructure;
import noi.netex.model.LinkInLinkSequence_VersionedChildStructure;
import noi.netex.model.ObjectFactory;
import noi.netex.model.PointInJourneyPatternRefStructure;
import noi.netex.model.PointInLinkSequence_VersionedChildStructure;
import noi.netex.model.ScheduledStopPointRefStructure;
import noi.netex.model.ServiceJourney;
import noi.netex.model.ServiceJourneyPattern;
import noi.netex.model.ServiceLinkInJourneyPattern_VersionedChildStructure;
import noi.netex.model.StopPointInJourneyPattern;
import noi.netex.model.StopPointInJourneyPatternRefStructure;
import noi.netex.model.StopPointInJourneyPattern_VersionedChildStructure;
import noi.netex.model.TimeDemandType;
import noi.netex.model.TimetabledPassingTime;
import noi.netex.model.TimetabledPassingTimes_RelStructure;
import noi.netex.model.TimingLinkInJourneyPattern_VersionedChildStructure;
import noi.netex.model.TimingPointInJourneyPatternRefStructure;
import noi.netex.model.TimingPointInJourneyPattern_VersionedChildStructure;
import noi.netex.time.XmlDuration;
import noi.netex.time.XmlTime;

import toolkit.model.NetexUtils;

/**
 * Synthesises a {@code ServiceJourney}'s {@code passingTimes} from its {@code TimeDemandType}
 * (wait and run times) against the journey pattern's point and link sequences.
 */
public final class CallsProfile {

    /**
     * One shared factory builds every JAXB element that wrapPointInJourneyPatternRef returns.
     */
    private static final ObjectFactory FACTORY = new ObjectFactory();

    private CallsProfile() {
    }

    /**
     * A clock time within one day paired with the number of whole days it lies past, or before,
     * the journey's service day.
     */
    public record TimeWithDayOffset(LocalTime time, int dayOffset) {
    }

    /** Resolves an arrival time, projecting a total arrival onto a clock-face value plus a day offset. */
    public static TimeWithDayOffset getArrivalTime(int arrival) {
        // floorDiv and floorMod keep negative totals consistent: 90061 gives day 1 at 01:01:01,
        // while -60 gives day -1 at 23:59:00 rather than an invalid negative hour.
        int dayOffset = Math.floorDiv(arrival, 86400);
        int hour = Math.floorMod(arrival, 86400) / 3600;
        int minute = Math.floorMod(arrival, 3600) / 60;
        int second = Math.floorMod(arrival, 60);
        return new TimeWithDayOffset(LocalTime.of(hour, minute, second), dayOffset);
    }

    /** Resolves a departure time, projecting a total departure onto a clock-face value plus a day offset. */
    public static TimeWithDayOffset getDepartureTimeOffset(int departure) {
        // The arithmetic matches getArrivalTime; for example, 86400 becomes 00:00:00 with day
        // offset 1.
        int dayOffset = Math.floorDiv(departure, 86400);
        int hour = Math.floorMod(departure, 86400) / 3600;
        int minute = Math.floorMod(departure, 3600) / 60;
        int second = Math.floorMod(departure, 60);
        return new TimeWithDayOffset(LocalTime.of(hour, minute, second), dayOffset);
    }

    /** The duration in seconds of an {@link XmlDuration}, or 0 when absent. */
    public static int getDuration(XmlDuration duration) {
        if (duration == null) {
            return 0;
        }
        // Fractions of a second are dropped, and the long-to-int cast assumes the duration fits in
        // an int number of seconds.
        Duration value = duration.toDuration();
        return value == null ? 0 : (int) value.toSeconds();
    }

    /**
     * Resolves a {@code ServiceJourney}'s first departure time to seconds after midnight, folding in
     * {@code DepartureDayOffset}.
     *
     * <p>Throws when the element is absent or carries an unconvertible raw value with no readable hour.
     */
    public static int getDepartureTime(ServiceJourney serviceJourney) {
        XmlTime departure = serviceJourney.getDepartureTime();
        if (departure == null) {
            throw new IllegalStateException("serviceJourney.departureTime is absent");
        }
        // An invalid time would have no usable hour, minute or second, so it fails here rather
        // than feeding garbage into the clock arithmetic.
        if (!departure.isXsdValid()) {
            throw new IllegalStateException(
                    "serviceJourney.departureTime is the unconvertible raw string '"
                            + departure.toXmlFormat() + "', which has no readable hour");
        }
        BigInteger off = serviceJourney.getDepartureDayOffset();
        // A day offset of 1 and 06:30:00 give 86400 + 23400 = 109800 seconds.
        return (off == null ? 0 : off.intValue()) * 86400
                + departure.getHour() * 3600 + departure.getMinute() * 60 + departure.getSecond();
    }

    /**
     * The wait time effective at a point: the point's own {@code waitTime}, else its {@code waitTimes}
     * matched by time-demand type, else the first of those.
     */
    public static XmlDuration getWaitTimesFromPointInJourneyPattern(
            XmlDuration waitTime, JourneyPatternWaitTimes_RelStructure waitTimes, TimeDemandType timeDemandType) {
        // A wait time set directly on the point takes precedence over any list of wait times.
        if (waitTime != null) {
            return waitTime;
        }
        if (waitTimes != null) {
            List<Object> entries = waitTimes.getJourneyPatternWaitTimeRefOrJourneyPatternWaitTime();
            if (timeDemandType != null) {
                for (Object o : entries) {
                    // Each entry must be a full wait-time object; a bare reference in this list
                    // fails with a ClassCastException.
                    JourneyWaitTime_VersionedChildStructure x = (JourneyWaitTime_VersionedChildStructure) o;
                    // The match key is the entry's time demand type ref, or its timeband ref when
                    // it has none, so the timeband id is compared against the time demand type's
                    // id.
                    String ref = x.getTimeDemandTypeRef() != null ? x.getTimeDemandTypeRef().getRef() : x.getTimebandRef().getRef();
                    if (Objects.equals(ref, timeDemandType.getId())) {
                        return x.getWaitTime();
                    }
                }
                // When no entry matches, the first entry is used, just as when no time demand type
                // is given; an empty list throws IndexOutOfBoundsException.
                return ((JourneyWaitTime_VersionedChildStructure) entries.get(0)).getWaitTime();
            }
            return ((JourneyWaitTime_VersionedChildStructure) entries.get(0)).getWaitTime();
        }
        return null;
    }

    /**
     * Synthesises the {@code ServiceJourney}'s {@code passingTimes} from the time demand type wait and
     * run times against the journey pattern's points.
     */
    public static void getPassingTimesFromTimeDemandType(
            ServiceJourney serviceJourney, ServiceJourneyPattern serviceJourneyPattern, TimeDemandType timeDemandType) {
        // Guard 1: the ServiceJourney already has calls
        if (serviceJourney.getPassingTimes() != null) {
            // Existing passing times are never overwritten, and because this method always sets
            // passing times, a second call on the same journey does nothing.
            return;
        }

        // Guard 2: the ServiceJourney is actually bound to the given ServiceJourneyPattern
        if (!Objects.equals(serviceJourney.getJourneyPatternRef().getValue().getRef(),
                serviceJourneyPattern.getId())) {
            return;
        }

        // Guard 3: the ServiceJourney references the given TimeDemandType
        if (!Objects.equals(serviceJourney.getTimeDemandTypeRef().getRef(), timeDemandType.getId())) {
            return;
        }

        // A LinkedHashMap keeps insertion order. Where two run times share a link ref, the later
        // put wins.
        Map<String, JourneyRunTime> runTimeByLink = new LinkedHashMap<>();
        if (timeDemandType.getRunTimes() != null) {
            for (JourneyRunTime jrt : timeDemandType.getRunTimes().getJourneyRunTime()) {
                runTimeByLink.put(jrt.getTimingLinkRef().getRef(), jrt);
            }
        }
        // Keys are timing point refs. A journey pattern point looks them up by its scheduled stop
        // point ref or timing point ref.
        Map<String, JourneyWaitTime> waitTimeByPoint = new LinkedHashMap<>();
        if (timeDemandType.getWaitTimes() != null) {
            for (JourneyWaitTime jwt : timeDemandType.getWaitTimes().getJourneyWaitTime()) {
                waitTimeByPoint.put(jwt.getTimingPointRef().getValue().getRef(), jwt);
            }
        }

        List<PointInLinkSequence_VersionedChildStructure> points =
                serviceJourneyPattern.getPointsInSequence().getPointInJourneyPatternOrStopPointInJourneyPatternOrTimingPointInJourneyPattern();

        if (serviceJourneyPattern.getLinksInSequence() != null) {
            // Link i is taken to leave from point i, so the onward link is written onto
            // points.get(i); more links than points throws IndexOutOfBoundsException.
            int i = 0;
            for (LinkInLinkSequence_VersionedChildStructure lis :
                    serviceJourneyPattern.getLinksInSequence().getServiceLinkInJourneyPatternOrTimingLinkInJourneyPattern()) {
                if (lis instanceof ServiceLinkInJourneyPattern_VersionedChildStructure sl) {
                    if (sl.getRunTimes() != null) {
                        for (JourneyRunTime jrt : sl.getRunTimes().getJourneyRunTime()) {
                            // Run times carried on the link itself are added after the time demand
                            // type's, so they replace them for the same ref. When a link lists
                            // several, the last one is kept.
                            runTimeByLink.put(sl.getServiceLinkRef().getRef(), jrt);
                        }
                    }
                    // A link without run times of its own takes the TimeDemandType's, whose
                    // TimingLinkRef may name a ServiceLink.
                    if (runTimeByLink.containsKey(sl.getServiceLinkRef().getRef())) {
                        // Only stop points can take an onward service link, so a timing point at
                        // this position makes setOnwardServiceLinkRef throw.
                        setOnwardServiceLinkRef(points.get(i), sl);
                    }
                } else if (lis instanceof TimingLinkInJourneyPattern_VersionedChildStructure tl) {
                    if (tl.getRunTimes() != null) {
                        for (JourneyRunTime jrt : tl.getRunTimes().getJourneyRunTime()) {
                            runTimeByLink.put(tl.getTimingLinkRef().getRef(), jrt);
                        }
                    }
                    // An onward timing link is set only when some run time exists for it, so that
                    // requireRunTime in the later walk can find one.
                    if (runTimeByLink.containsKey(tl.getTimingLinkRef().getRef())) {
                        setOnwardTimingLinkRef(points.get(i), tl);
                    }
                }
                i++;
            }
        }

        int departure = getDepartureTime(serviceJourney);
        // Arrival starts equal to departure, so the first passing time's arrival is the journey
        // departure.
        int arrival = departure;

        TimetabledPassingTimes_RelStructure tpts = new TimetabledPassingTimes_RelStructure();
        // order counts every point, including timing points that emit no passing time, so
        // passing-time id suffixes can skip numbers.
        int order = 0;
        for (PointInLinkSequence_VersionedChildStructure pis : points) {
            order++;

            XmlDuration waitTime = null;
            JourneyRunTime runTime = null;

            StopPointInJourneyPattern_VersionedChildStructure spijp = null;
            if (pis instanceof StopPointInJourneyPattern_VersionedChildStructure spp) {
                spijp = spp;
                waitTime = getWaitTimesFromPointInJourneyPattern(spp.getWaitTime(), spp.getWaitTimes(), timeDemandType);
                if (waitTime == null) {
                    // For a stop point with no wait time of its own, the time demand type's wait
                    // time is found by the stop point's scheduled stop point ref.
                    JourneyWaitTime w = waitTimeByPoint.get(spp.getScheduledStopPointRef().getValue().getRef());
                    if (w != null) {
                        waitTime = w.getWaitTime();
                    }
                }
                if (spp.getOnwardTimingLinkRef() != null) {
                    // An onward timing link is used before an onward service link; a referenced
                    // link with no run time throws NoSuchElementException.
                    runTime = requireRunTime(runTimeByLink, spp.getOnwardTimingLinkRef().getRef());
                } else if (spp.getOnwardServiceLinkRef() != null) {
                    runTime = requireRunTime(runTimeByLink, spp.getOnwardServiceLinkRef().getRef());
                }
            } else if (pis instanceof TimingPointInJourneyPattern_VersionedChildStructure tp) {
                if (tp.getTimingPointRef() != null && tp.getTimingPointRef().getValue() instanceof ScheduledStopPointRefStructure) {
                    // Only a timing point whose timing point ref is a scheduled stop point becomes
                    // a stop that gets a passing time. It is projected to a stop point open for
                    // boarding and alighting.
                    spijp = NetexUtils.project(tp, StopPointInJourneyPattern.class);
                    spijp.setForAlighting(true);
                    spijp.setForBoarding(true);
                }
                // Timing points that are not stops still add their wait and run times to the clock
                // below.
                JourneyWaitTime w = waitTimeByPoint.get(tp.getTimingPointRef().getValue().getRef());
                if (w != null) {
                    waitTime = w.getWaitTime();
                }
                if (tp.getOnwardTimingLinkRef() != null) {
                    runTime = requireRunTime(runTimeByLink, tp.getOnwardTimingLinkRef().getRef());
                }
            }

            // Waiting delays the departure but not the arrival. With arrival 29100 (08:05:00) and
            // a 60 s wait, departure becomes 29160 (08:06:00).
            departure += getDuration(waitTime);

            if (spijp != null) {
                TimeWithDayOffset arrivalT = getArrivalTime(arrival);
                TimeWithDayOffset departureT = getDepartureTimeOffset(departure);

                TimetabledPassingTime tpt = new TimetabledPassingTime();
                // Ids come from the journey id by swapping the type segment and appending the
                // order, so A:ServiceJourney:7 at order 2 gives A:TimetabledPassingTime:7-2.
                tpt.setId(serviceJourney.getId().replace(":ServiceJourney:", ":TimetabledPassingTime:") + "-" + order);
                tpt.setVersion(serviceJourney.getVersion());
                tpt.setPointInJourneyPatternRef(wrapPointInJourneyPatternRef((PointInJourneyPatternRefStructure) NetexUtils.getRef(spijp)));
                tpt.setArrivalTime(XmlTime.from(arrivalT.time()));
                tpt.setArrivalDayOffset(BigInteger.valueOf(arrivalT.dayOffset()));
                tpt.setDepartureTime(XmlTime.from(departureT.time()));
                tpt.setDepartureDayOffset(BigInteger.valueOf(departureT.dayOffset()));
                tpts.getTimetabledPassingTime().add(tpt);
            }

            // The clock moves forward along a link only when a run time was found. A departure of
            // 28800 with a 300 s run gives 29100 as both arrival and departure at the next point.
            if (runTime != null) {
                arrival = departure + getDuration(runTime.getRunTime());
                departure = arrival;
            }
        }
        // Passing times are set even when no point produced one, leaving an empty list on the
        // journey.
        serviceJourney.setPassingTimes(tpts);
    }

    private static JourneyRunTime requireRunTime(Map<String, JourneyRunTime> runTimeByLink, String key) {
        JourneyRunTime rt = runTimeByLink.get(key);
        if (rt == null) {
            throw new NoSuchElementException("no run time for '" + key + "'");
        }
        return rt;
    }

    private static void setOnwardServiceLinkRef(PointInLinkSequence_VersionedChildStructure point,
                                                ServiceLinkInJourneyPattern_VersionedChildStructure lis) {
        if (point instanceof StopPointInJourneyPattern_VersionedChildStructure spp) {
            spp.setOnwardServiceLinkRef(lis.getServiceLinkRef());
            return;
        }
        // Points other than stop points have no onward service link field, so the mismatch is
        // reported rather than ignored.
        throw new IllegalStateException(point.getClass().getSimpleName() + " declares no onwardServiceLinkRef");
    }

    private static void setOnwardTimingLinkRef(PointInLinkSequence_VersionedChildStructure point,
                                               TimingLinkInJourneyPattern_VersionedChildStructure lis) {
        if (point instanceof StopPointInJourneyPattern_VersionedChildStructure spp) {
            spp.setOnwardTimingLinkRef(lis.getTimingLinkRef());
        } else if (point instanceof TimingPointInJourneyPattern_VersionedChildStructure tp) {
            tp.setOnwardTimingLinkRef(lis.getTimingLinkRef());
        } else {
            throw new IllegalStateException(point.getClass().getSimpleName() + " declares no onwardTimingLinkRef");
        }
    }

    /** Wraps a point-in-journey-pattern ref in the JAXB element matching its concrete type. */
    static JAXBElement<? extends PointInJourneyPatternRefStructure> wrapPointInJourneyPatternRef(PointInJourneyPatternRefStructure ref) {
        // The element name follows the ref's concrete type, so stop and timing refs are written
        // under their own element names; any other ref falls back to the generic point ref
        // element.
        if (ref instanceof StopPointInJourneyPatternRefStructure s) {
            return FACTORY.createStopPointInJourneyPatternRef(s);
        }
        if (ref instanceof TimingPointInJourneyPatternRefStructure t) {
            return FACTORY.createTimingPointInJourneyPatternRef(t);
        }
        return FACTORY.createPointInJourneyPatternRef(ref);
    }
}
