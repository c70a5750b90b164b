package toolkit.util;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Centralized, fail-fast guards. Each check has ONE flag: fatal when it is on, warn-and-tolerate when it is off.
 * Pass {@code -Dtoolkit.strict=true} to force every check fatal at once.
 */
public final class Strictness {

    private Strictness() {
    }

    // -Dtoolkit.strict=true forces every check fatal regardless of its individual flag.
    private static final boolean ALL = Conf.on(Conf.STRICT);

    // Per-check flags; each is fatal when its own flag or ALL is on.
    public static final boolean REMARSHAL = flag(Conf.STRICT_REMARSHAL);

    public static final boolean EMPTY_OUTPUT = flag(Conf.STRICT_EMPTY_OUTPUT);

    public static final boolean BIND_EVENTS = flag(Conf.STRICT_BIND_EVENTS);

    public static final boolean UNRESOLVED_REFS = flag(Conf.STRICT_UNRESOLVED_REFS);

    public static final boolean REF_FALLBACK = flag(Conf.STRICT_REF_FALLBACK);

    public static final boolean UNPARSED_TIME = flag(Conf.STRICT_UNPARSED_TIME);

    public static final boolean DROPPED_OUTPUT = flag(Conf.STRICT_DROPPED_OUTPUT);

    private static boolean flag(Conf.Flag f) {
        // ALL is read here while the flags above are being initialized, so it must stay declared
        // before them; moved below, flag() would see its default false and only individual flags
        // would count.
        return ALL || Conf.on(f);
    }

    /**
     * If {@code count} nonzero: refuse the run when {@code fatal}, else warn. {@code prop} names the flag to flip to tolerate.
     */
    public static void require(boolean fatal, String prop, long count, String tag, String what) {
        // Only zero is a no-op; any other count, negative included, warns or refuses.
        if (count == 0) {
            return;
        }
        if (fatal) {
            // %,d groups digits in the default locale, so 1234 prints as "1,234".
            throw new IllegalStateException(String.format(
                    "[%s] REFUSED: %,d %s. Fix the input, or pass -Dtoolkit.strict.%s=false to accept it.", tag, count, what, prop));
        }
        Log.warn("[%s] %,d %s (tolerated; -Dtoolkit.strict.%s=true to refuse)", tag, count, what, prop);
    }

    /** Refuse the run when {@code condition} is true and {@code fatal}, else warn. */
    public static void refuseIf(boolean fatal, String prop, boolean condition, String tag, String what) {
        if (!condition) {
            return;
        }
        if (fatal) {
            throw new IllegalStateException(String.format(
                    "[%s] REFUSED: %s. Fix the input, or pass -Dtoolkit.strict.%s=false to accept it.", tag, what, prop));
        }
        Log.warn("[%s] %s (tolerated; -Dtoolkit.strict.%s=true to refuse)", tag, what, prop);
    }

    /** Logs the strictness profile once, showing which checks are fatal vs warn-only. */
    public static void report() {
        // Only the first caller across all threads logs; later and concurrent calls return
        // silently.
        if (!REPORTED.compareAndSet(false, true)) {
            return;
        }
        Log.info("[strict] remarshal=%b emptyOutput=%b bindEvents=%b unresolvedRefs=%b refFallback=%b unparsedTime=%b droppedOutput=%b%s",
                REMARSHAL, EMPTY_OUTPUT, BIND_EVENTS, UNRESOLVED_REFS, REF_FALLBACK, UNPARSED_TIME, DROPPED_OUTPUT,
                ALL ? " (-Dtoolkit.strict=true)" : "");
    }

    /**
     * Only read inside report(), which runs after class initialization, so its position here is
     * safe.
     */
    private static final AtomicBoolean REPORTED = new AtomicBoolean();
}
