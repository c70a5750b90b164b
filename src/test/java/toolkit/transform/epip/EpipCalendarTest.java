/*
 * Exercises EpipCalendar.epipServiceCalendar on a store seeded through Gen.apply, then reads
 * results back by id with Gen.byId. Each Gen.apply call runs its generator against the store in
 * turn. The seed objects must be applied before the calendar step, and the calendar step before
 * EpipJourneys, which looks up the DayType the calendar produced. As the expected ids show, output
 * ids join the TEST prefix and type name to the source id with ':' turned into '-', so
 * x:DayType:mo gives test:UicOperatingPeriod:x-DayType-mo.
 */
package toolkit.transform.epip;

import java.math.BigInteger;
import java.util.List;

import javax.xml.datatype.DatatypeFactory;

import noi.netex.model.*;
import noi.netex.time.XmlDateTime;

import toolkit.model.NetexUtils;
import toolkit.test.Check;
import toolkit.test.Gen;
import toolkit.test.TestStore;

/** The two calendar forms EpipCalendar turns into DayTypes on UicOperatingPeriods. */
public final class EpipCalendarTest {
    /**
     * One ObjectFactory supplies the JAXBElement wrappers that the ref fields here take, which is
     * why refs are read back with getValue().
     */
    private static final ObjectFactory F = new ObjectFactory();
    private static final GeneratorDefaults GD = GeneratorDefaults.TEST;

    /** A journey's AvailabilityCondition becomes a DayType on a UicOperatingPeriod, and EpipJourneys names it. */
    public static void testAvailabilityConditionBecomesDayType(TestStore ts) {
        // The condition covers three days, Jan 1 to Jan 3, with one bit per day, so "101" leaves
        // Jan 2 off.
        AvailabilityCondition ac = new AvailabilityCondition().withId("x:AvailabilityCondition:1").withVersion("1")
                .withFromDate(day("2024-01-01")).withToDate(day("2024-01-03")).withValidDayBits("101");
        // The journey reaches the condition only through a wrapped AvailabilityConditionRef, which
        // the calendar step has to resolve.
        ServiceJourney sj = new ServiceJourney().withId("x:ServiceJourney:1").withVersion("1")
                .withValidityConditions(new ValidityConditions_RelStructure().withValidityConditionRefOrValidBetweenOrValidityCondition_(
                        F.createAvailabilityConditionRef(NetexUtils.getRef(ac, AvailabilityConditionRefStructure.class))));
        // Seeds the store; the lambda only yields the objects to write.
        Gen.apply(ts, (db, txn) -> List.of(ac, sj).iterator());
        Gen.apply(ts, (db, txn) -> EpipCalendar.epipServiceCalendar(db, txn, GD));
        // Runs after the calendar step so the journey's condition can be swapped for the DayType
        // ref.
        Gen.apply(ts, (db, txn) -> EpipJourneys.epipServiceJourneyGenerator(db, txn, GD));

        // The period's id is derived from the condition's id, and the period keeps the condition's
        // bits unchanged.
        UicOperatingPeriod op = Gen.byId(ts, UicOperatingPeriod.class).get("test:UicOperatingPeriod:x-AvailabilityCondition-1");
        Check.equals("101", op.getValidDayBits(), "the condition's bits");
        DayTypeAssignment dta = Gen.byId(ts, DayTypeAssignment.class).get("test:DayTypeAssignment:x-AvailabilityCondition-1");
        Check.equals(op.getId(), dta.getOperatingPeriodRef().getValue().getRef(), "assignment -> period");
        String dayType = dta.getDayTypeRef().getValue().getRef();
        Check.that(Gen.byId(ts, DayType.class).containsKey(dayType), "DayType stored");
        ServiceJourney out = Gen.byId(ts, ServiceJourney.class).get(sj.getId());
        // validityConditions is cleared, not kept beside the new dayTypes.
        Check.isNull(out.getValidityConditions(), "validityConditions replaced");
        Check.equals(dayType, out.getDayTypes().getDayTypeRef().get(0).getValue().getRef(), "journey -> DayType");
    }

    /** Mondays of a two-week period (2024-01-01 is one), plus Jan 3, minus Jan 8: one period, "101". */
    public static void testDayTypeAssignmentsFoldIntoOnePeriod(TestStore ts) throws Exception {
        // A Monday DayType shared by three assignments: one over a period, one adding a date and
        // one removing a date.
        DayType dt = new DayType().withId("x:DayType:mo").withVersion("1").withProperties(new PropertiesOfDay_RelStructure()
                .withPropertyOfDay(new PropertyOfDay().withDaysOfWeek(DayOfWeekEnumeration.MONDAY)));
        OperatingPeriod period = new OperatingPeriod().withId("x:OperatingPeriod:jan").withVersion("1")
                .withFromDate(day("2024-01-01")).withToDate(day("2024-01-14"));
        // Both the ids and the orders 1 to 3 come from n in assignment().
        DayTypeAssignment onPeriod = assignment(1, dt);
        onPeriod.setOperatingPeriodRef(F.createOperatingPeriodRef(NetexUtils.getRef(period, OperatingPeriodRefStructure.class)));
        DayTypeAssignment onDate = assignment(2, dt);
        onDate.setDate(DatatypeFactory.newInstance().newXMLGregorianCalendar("2024-01-03"));
        DayTypeAssignment off = assignment(3, dt);
        off.setDate(DatatypeFactory.newInstance().newXMLGregorianCalendar("2024-01-08"));
        // isAvailable false excludes Jan 8. The two-week period's Mondays are Jan 1 and Jan 8, so
        // adding Jan 3 and removing Jan 8 leaves Jan 1 and Jan 3.
        off.setIsAvailable(false);
        Gen.apply(ts, (db, txn) -> List.of(dt, period, onPeriod, onDate, off).iterator());
        Gen.apply(ts, (db, txn) -> EpipCalendar.epipServiceCalendar(db, txn, GD));

        UicOperatingPeriod op = Gen.byId(ts, UicOperatingPeriod.class).get("test:UicOperatingPeriod:x-DayType-mo");
        // The folded period spans only the first to the last remaining day, Jan 1 to Jan 3, so its
        // bits read Jan 1 on, Jan 2 off, Jan 3 on: "101".
        Check.equals("2024-01-01T00:00:00", op.getFromDate().toXmlFormat(), "from");
        Check.equals("2024-01-03T00:00:00", op.getToDate().toXmlFormat(), "to");
        Check.equals("101", op.getValidDayBits(), "bits");
        // Every stored assignment, the dated ones included, must now point at the single period,
        // with its date and isAvailable removed.
        for (DayTypeAssignment d : Gen.byId(ts, DayTypeAssignment.class).values()) {
            Check.equals(op.getId(), d.getOperatingPeriodRef().getValue().getRef(), d.getId() + " -> period");
            Check.that(d.getDate() == null && d.isIsAvailable() == null, d.getId() + " date cleared");
        }
    }

    /**
     * Builds an assignment whose id and order both come from n and which refers to dt through a
     * wrapped DayTypeRef.
     */
    private static DayTypeAssignment assignment(int n, DayType dt) {
        return new DayTypeAssignment().withId("x:DayTypeAssignment:" + n).withVersion("1").withOrder(BigInteger.valueOf(n))
                .withDayTypeRef(F.createDayTypeRef(NetexUtils.getRef(dt, DayTypeRefStructure.class)));
    }

    /**
     * Turns a date into its midnight date-time, the form the from and to dates are written and
     * compared in.
     */
    private static XmlDateTime day(String date) {
        return XmlDateTime.parse(date + "T00:00:00");
    }
}
