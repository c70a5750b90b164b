package toolkit.transform.feedfix;

import java.math.BigInteger;
import java.util.Iterator;

import noi.netex.model.ServiceJourney;
import noi.netex.model.TimetabledPassingTime;
import noi.netex.time.XmlTime;

import toolkit.store.Store;
import toolkit.store.Txn;
import toolkit.util.Conf;
import toolkit.util.Log;

/**
 * Re-encodes after-midnight times: a {@code ServiceJourney} {@code DepartureTime}, or a
 * {@code TimetabledPassingTime} arrival or departure, written with hour 24..47 becomes
 * hour - 24 with its day offset raised by one (e.g. {@code 25:10:00} becomes {@code 01:10:00},
 * offset +1). Off unless {@link #PROPERTY} is set.
 */
public final class DayOffsetRewrite {

    /** The property that switches the rewrite on. */
    public static final String PROPERTY = Conf.DAY_OFFSET_REWRITE.property();

    /** Whether the rewrite runs; read once, when the class loads. */
    public static final boolean ENABLED = Conf.on(Conf.DAY_OFFSET_REWRITE);

    private DayOffsetRewrite() {}

    /** Rewrite every journey that holds an hour of 24 or more, re-inserting only those it changed. */
    public static void apply(Store db, Txn txn) {
        Iterator<Object> journeys = db.iterOnlyObjects(txn, ServiceJourney.class).iterator();
        long[] changed = new long[1];
        Iterator<Object> rewritten = new Iterator<>() {
            ServiceJourney pending;

            @Override
            public boolean hasNext() {
                while (pending == null && journeys.hasNext()) {
                    ServiceJourney sj = (ServiceJourney) journeys.next();
                    if (rewrite(sj)) {
                        pending = sj;
                        changed[0]++;
                    }
                }
                return pending != null;
            }

            @Override
            public Object next() {
                if (!hasNext()) throw new java.util.NoSuchElementException();
                ServiceJourney sj = pending;
                pending = null;
                return sj;
            }
        };
        db.insertAnyObjects(txn, rewritten);
        Log.info("[epip] day-offset rewrite: %,d journeys re-encoded", changed[0]);
    }

    /** Rewrites the journey's departure and its passing times in place; true when any changed. */
    static boolean rewrite(ServiceJourney sj) {
        boolean changed = false;
        XmlTime t = early(sj.getDepartureTime());
        if (t != null) {
            sj.setDepartureTime(t);
            sj.setDepartureDayOffset(plusOne(sj.getDepartureDayOffset()));
            changed = true;
        }
        if (sj.getPassingTimes() != null) {
            for (TimetabledPassingTime tpt : sj.getPassingTimes().getTimetabledPassingTime()) {
                t = early(tpt.getArrivalTime());
                if (t != null) {
                    tpt.setArrivalTime(t);
                    tpt.setArrivalDayOffset(plusOne(tpt.getArrivalDayOffset()));
                    changed = true;
                }
                t = early(tpt.getDepartureTime());
                if (t != null) {
                    tpt.setDepartureTime(t);
                    tpt.setDepartureDayOffset(plusOne(tpt.getDepartureDayOffset()));
                    changed = true;
                }
            }
        }
        return changed;
    }

    /** The clock reading of a time written with hour 24..47, or null when it needs no rewrite. */
    private static XmlTime early(XmlTime t) {
        // toLocalTime reads hour 24..47 as the next day's hour - 24.
        return t != null && t.isXsdValid() && t.getHour() >= 24 ? XmlTime.from(t.toLocalTime()) : null;
    }

    private static BigInteger plusOne(BigInteger offset) {
        return offset == null ? BigInteger.ONE : offset.add(BigInteger.ONE);
    }
}
