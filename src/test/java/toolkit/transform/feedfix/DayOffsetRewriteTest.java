/*
 * Writes one ServiceJourney, then runs DayOffsetRewrite.apply directly on the store in a
 * read-write transaction and commits before reading back. Times of 24:00 or later lose 24 hours
 * and their matching day offset rises by one. Times before 24:00 and their offsets stay as they
 * are.
 */
package toolkit.transform.feedfix;

import java.math.BigInteger;
import java.util.List;

import noi.netex.model.ServiceJourney;
import noi.netex.model.TimetabledPassingTime;
import noi.netex.model.TimetabledPassingTimes_RelStructure;
import noi.netex.time.XmlTime;

import toolkit.store.Txn;
import toolkit.test.Check;
import toolkit.test.Gen;
import toolkit.test.TestStore;

/** The day-offset rewrite of after-midnight times. */
public final class DayOffsetRewriteTest {

    /** 24:10 departs at 00:10 one day on; 25:00 arrives at 01:00 one day further than its offset; 23:59 is kept. */
    public static void testHoursFromTwentyFourMoveToTheNextDay(TestStore ts) {
        // Arrival 25:00 already has offset 1, so it should become 01:00 with offset 2; the
        // departure, 23:59 with no offset, is the case left unchanged.
        TimetabledPassingTime tpt = new TimetabledPassingTime().withId("x:TimetabledPassingTime:1").withVersion("1").withArrivalTime(XmlTime.parse("25:00:00"))
                .withArrivalDayOffset(BigInteger.ONE).withDepartureTime(XmlTime.parse("23:59:00"));
        // 24:10 with no offset should become 00:10 with offset 1.
        ServiceJourney sj = new ServiceJourney().withId("x:ServiceJourney:1").withVersion("1").withDepartureTime(XmlTime.parse("24:10:00"))
                .withPassingTimes(new TimetabledPassingTimes_RelStructure().withTimetabledPassingTime(tpt));
        Gen.apply(ts, (db, txn) -> List.of(sj).iterator());
        // The commit makes the rewrite visible to the read through Gen.byId below.
        try (Txn txn = ts.store.rwTxn()) {
            DayOffsetRewrite.apply(ts.store, txn);
            txn.commit();
        }

        ServiceJourney out = Gen.byId(ts, ServiceJourney.class).get(sj.getId());
        Check.equals("00:10:00", out.getDepartureTime().toXmlFormat(), "departure");
        Check.equals(BigInteger.ONE, out.getDepartureDayOffset(), "departure offset");
        TimetabledPassingTime t = out.getPassingTimes().getTimetabledPassingTime().get(0);
        Check.equals("01:00:00", t.getArrivalTime().toXmlFormat(), "arrival");
        Check.equals(BigInteger.TWO, t.getArrivalDayOffset(), "arrival offset");
        Check.equals("23:59:00", t.getDepartureTime().toXmlFormat(), "departure kept");
        // No offset is added where the time needed no change.
        Check.isNull(t.getDepartureDayOffset(), "departure offset kept");
    }
}
