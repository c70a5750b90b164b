/*
 * Runs EpipJourneys.epipServiceJourneyGenerator over two journeys whose timing comes only from a
 * TimeDemandType. It then checks the stored results and, after the store is resolved, its
 * reference edges. The generator stores a ServiceJourneyPattern projection of the JourneyPattern
 * and moves the journey's pattern ref onto it. It also turns the departure time plus run times
 * into one TimetabledPassingTime per stop. The first journey finds the timing link on its first
 * stop's onward ref, the second only in its pattern's linksInSequence, and both must give the same
 * arrival two minutes after departure.
 */
package toolkit.transform.epip;

import java.math.BigInteger;
import java.util.List;

import noi.netex.model.*;
import noi.netex.time.XmlDuration;
import noi.netex.time.XmlTime;

import toolkit.model.NetexUtils;
import toolkit.store.Txn;
import toolkit.test.Check;
import toolkit.test.Gen;
import toolkit.test.TestStore;

/** Journeys on a plain JourneyPattern with a TimeDemandType. */
public final class EpipJourneysTest {
    /**
     * Wraps pattern and scheduled stop point refs in the JAXBElements their fields take.
     */
    private static final ObjectFactory F = new ObjectFactory();

    /**
     * The journey moves to the pattern's stored ServiceJourneyPattern projection and gets its
     * passing times from the TimeDemandType: 08:00 departure, 2 minutes to the second stop, the
     * link named on the stop or in the pattern's linksInSequence; resolved, it has no edge left
     * to the plain pattern.
     */
    public static void testPlainPatternAndTimeDemandType(TestStore ts) {
        // Stop 1 names TimingLink 1 as its onward link; stop 2 ends the pattern, so it names none.
        JourneyPattern jp = new JourneyPattern().withId("x:JourneyPattern:1").withVersion("1").withPointsInSequence(new PointsInJourneyPattern_RelStructure()
                .withPointInJourneyPatternOrStopPointInJourneyPatternOrTimingPointInJourneyPattern(
                        stop(1, new TimingLinkRefStructure().withRef("x:TimingLink:1")), stop(2, null)));
        // This is the only run time: 2 minutes on TimingLink 1, matched by link ref.
        JourneyRunTime run = new JourneyRunTime().withId("x:JourneyRunTime:1").withVersion("1").withTimingLinkRef(new TimingLinkRefStructure().withRef("x:TimingLink:1"))
                .withRunTime(XmlDuration.parse("PT2M"));
        TimeDemandType tdt = new TimeDemandType().withId("x:TimeDemandType:1").withVersion("1")
                .withRunTimes(new JourneyRunTimes_RelStructure().withJourneyRunTime(run));
        // The 08:00 departure plus the 2-minute run gives the second stop's 08:02 arrival.
        ServiceJourney sj = new ServiceJourney().withId("x:ServiceJourney:1").withVersion("1").withDepartureTime(XmlTime.parse("08:00:00"))
                .withTimeDemandTypeRef(NetexUtils.getRef(tdt, TimeDemandTypeRefStructure.class))
                .withJourneyPatternRef(F.createJourneyPatternRef(NetexUtils.getRef(jp, JourneyPatternRefStructure.class)));
        // A second pattern names the timing link only in its linksInSequence, with no run times of its own.
        JourneyPattern linked = new JourneyPattern().withId("x:JourneyPattern:2").withVersion("1").withPointsInSequence(new PointsInJourneyPattern_RelStructure()
                .withPointInJourneyPatternOrStopPointInJourneyPatternOrTimingPointInJourneyPattern(stop(3, null), stop(4, null)))
                .withLinksInSequence(new LinksInJourneyPattern_RelStructure().withServiceLinkInJourneyPatternOrTimingLinkInJourneyPattern(
                        new TimingLinkInJourneyPattern().withId("x:TimingLinkInJourneyPattern:1").withVersion("1").withOrder(BigInteger.ONE)
                                .withTimingLinkRef(new TimingLinkRefStructure().withRef("x:TimingLink:1"))));
        ServiceJourney sj2 = new ServiceJourney().withId("x:ServiceJourney:2").withVersion("1").withDepartureTime(XmlTime.parse("08:00:00"))
                .withTimeDemandTypeRef(NetexUtils.getRef(tdt, TimeDemandTypeRefStructure.class))
                .withJourneyPatternRef(F.createJourneyPatternRef(NetexUtils.getRef(linked, JourneyPatternRefStructure.class)));
        // All five objects go in one seeding step, so the generator sees both patterns and the
        // shared TimeDemandType.
        Gen.apply(ts, (db, txn) -> List.of(jp, tdt, sj, linked, sj2).iterator());
        Gen.apply(ts, (db, txn) -> EpipJourneys.epipServiceJourneyGenerator(db, txn, GeneratorDefaults.TEST));

        // The projection id is the JourneyPattern's with the type name swapped: x:JourneyPattern:1
        // becomes x:ServiceJourneyPattern:1.
        Check.that(Gen.byId(ts, ServiceJourneyPattern.class).containsKey("x:ServiceJourneyPattern:1"), "projection stored");
        ServiceJourney out = Gen.byId(ts, ServiceJourney.class).get(sj.getId());
        // The check is on the ref's class as well as its string, since the ref string alone would
        // pass with a JourneyPatternRef.
        Check.that(out.getJourneyPatternRef().getValue() instanceof ServiceJourneyPatternRefStructure,
                "a ServiceJourneyPatternRef");
        Check.equals("x:ServiceJourneyPattern:1", out.getJourneyPatternRef().getValue().getRef(), "pattern ref");
        List<TimetabledPassingTime> times = out.getPassingTimes().getTimetabledPassingTime();
        // Two stops give two passing times.
        Check.equals(2, times.size(), "one passing time per stop");
        Check.equals("08:00:00", times.get(0).getDepartureTime().toXmlFormat(), "first departure");
        Check.equals("08:02:00", times.get(1).getArrivalTime().toXmlFormat(), "second arrival");
        // Once run times are turned into passing times, the journey no longer carries the
        // TimeDemandType ref.
        Check.isNull(out.getTimeDemandTypeRef(), "TimeDemandTypeRef dropped");
        // The second journey, whose link comes only from linksInSequence, must reach the same
        // 08:02.
        Check.equals("08:02:00", Gen.byId(ts, ServiceJourney.class).get(sj2.getId()).getPassingTimes().getTimetabledPassingTime()
                .get(1).getArrivalTime().toXmlFormat(), "the TimeDemandType's run time on a link of the pattern");
        // The passing times' StopPointInJourneyPattern ids stand in both patterns: the journey's edges go to its own.
        ts.store.resolve();
        // The edge check below means something only after both resolution passes have run, in this
        // order.
        ts.store.resolveEmbeddings();
        // A read-only transaction is enough for the key lookups and the edge scan.
        try (Txn txn = ts.store.roTxn()) {
            // lookupFullKey maps an id and class to the store's numeric key, the form in which
            // edges are held as from and to pairs.
            long from = ts.store.lookupFullKey(txn, sj.getId(), null, ServiceJourney.class);
            long plain = ts.store.lookupFullKey(txn, jp.getId(), null, JourneyPattern.class);
            // Any edge from the journey to the plain pattern fails; edges to the projection are
            // allowed.
            for (long[] edge : ts.store.iterEdges(txn))
                Check.that(edge[0] != from || edge[1] != plain, "no edge to the plain JourneyPattern");
        }
    }

    /**
     * Builds a stop whose id, order and ScheduledStopPoint number all come from n; onward may be
     * null for a stop with no timing link.
     */
    private static StopPointInJourneyPattern stop(int n, TimingLinkRefStructure onward) {
        return new StopPointInJourneyPattern().withId("x:StopPointInJourneyPattern:" + n).withVersion("1")
                .withOrder(BigInteger.valueOf(n)).withOnwardTimingLinkRef(onward).withScheduledStopPointRef(
                        F.createScheduledStopPointRef(new ScheduledStopPointRefStructure().withRef("x:ScheduledStopPoint:" + n)));
    }
}
