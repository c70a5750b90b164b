package toolkit.transform.epip;

import java.util.List;

import noi.netex.model.ServiceJourneyInterchange;

import toolkit.harness.EpipDbToDbTest;
import toolkit.test.Check;
import toolkit.test.Gen;
import toolkit.test.TestStore;

public final class EpipInterchangeTest {

    /** The feed's arrival point S2 is not on J2's pattern; S3 is, at the same StopPlace. */
    public static void testRepairsPointOffThePattern(TestStore ts) throws Exception {
        ts.loadNetex(EpipDbToDbTest.feedFrames());
        List<Object> out = Gen.run(ts, (db, txn) -> EpipInterchange.epipRepairInterchangePoints(db, txn, GeneratorDefaults.TEST));
        var sji = (ServiceJourneyInterchange) out.get(0);
        Check.equals("EX:ScheduledStopPoint:S2 EX:ScheduledStopPoint:S3",
                sji.getFromPointRef().getRef() + " " + sji.getToPointRef().getRef(), "from kept, to moved onto J2's pattern");
    }
}
