package toolkit.harness;

import java.util.Map;

import noi.netex.model.StopPlace;

import toolkit.load.ZipLoad;
import toolkit.transform.common.MpLoadRules;

/**
 * Loads a NeTEx feed ({@code .xml}, {@code .xml.gz} or {@code .zip}) into a fresh store:
 * {@code NetexToDb <feed> <target_db> [--format v2] [--log-file F]}. A StopPlace that comes
 * more than once keeps the quays of every copy.
 */
public final class NetexToDb {
    private NetexToDb() {}

    public static void main(String[] args) throws Exception {
        FeedToDb.driverMain("netex-to-db", args, new ZipLoad.Options(null, null,
                Map.of(StopPlace.class, MpLoadRules::mergeStopPlaceQuays), null));
    }
}
