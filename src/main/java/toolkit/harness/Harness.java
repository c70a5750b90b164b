package toolkit.harness;

import java.util.Map;

import toolkit.codec.BindEvents;
import toolkit.store.AbstractLmdbStore;
import toolkit.store.Store;
import toolkit.util.Conf;
import toolkit.util.Log;
import toolkit.util.Strictness;

/** Shared end-of-run reporting and postconditions for the drivers. */
final class Harness {

    private Harness() {}

    /** The finishing walk: store fallbacks, bind events, unparsed date/time
     *  values, the strictness and configuration reports, and the unknown-key
     *  check. */
    static void finish(String tag) {
        // Each finding is logged before its Strictness.require check, so the details are in the
        // log even when the check refuses the run.
        AbstractLmdbStore.reportRefFallbacks(tag);
        BindEvents.report(tag);
        Strictness.require(Strictness.BIND_EVENTS, "bindEvents",
            BindEvents.total(), tag, "source values did not parse into their bound type and were left empty");
        // Unparsed date/time values are tallied separately from bind events.
        Log.info("[%s] unparsed date/time values: %s", tag, noi.netex.time.UnparsedTally.summary());
        Strictness.require(Strictness.UNPARSED_TIME, "unparsedTime",
            noi.netex.time.UnparsedTally.total(), tag,
            "date/time values did not parse and are held as raw text, so every toLocalTime()/toLocalDateTime()/toDuration() on them returns null");
        Strictness.report();
        Conf.report();
        Conf.checkUnknown();
    }

    /**
     * Log how many objects an LMDB-backed store inserted, by class. When none
     * were inserted, logs {@code zeroNote} if one is given. Other stores are
     * not reported.
     */
    static void reportInserted(String tag, Store db, String verb, String zeroNote) {
        // Stores that are not LMDB-backed are skipped without any log line.
        if (!(db instanceof AbstractLmdbStore s)) return;
        long total = s.insertedTotal();
        if (total == 0) {
            // With no zeroNote, an empty load logs nothing.
            if (zeroNote != null) Log.info("[%s] %s", tag, zeroNote);
            return;
        }
        Log.info("[%s] %s %,d objects: %s", tag, verb, total, oneLine(s.insertedByClass()));
    }

    /**
     * Log how many objects an LMDB-backed store cloned, by class. The twin of
     * {@link #reportInserted}.
     */
    static void reportCloned(String tag, Store db) {
        if (!(db instanceof AbstractLmdbStore s)) return;
        long total = s.clonedTotal();
        if (total <= 0) return; // nothing cloned, nothing logged
        Log.info("[%s] cloned %,d objects: %s", tag, total, oneLine(s.clonedByClass()));
    }

    private static String oneLine(Map<String, Long> byClass) {
        StringBuilder sb = new StringBuilder();
        // Entries are separated by ", " with none before the first. For example, {A=1200, B=3}
        // gives "A 1,200, B 3".
        byClass.forEach((cls, n) -> sb.append(sb.isEmpty() ? "" : ", ").append(cls).append(' ').append(String.format("%,d", n)));
        return sb.toString();
    }

}
