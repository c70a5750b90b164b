package toolkit.codec;

import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;

import jakarta.xml.bind.ValidationEventHandler;

import toolkit.util.Log;

/**
 * Process-wide count of source values that did not parse into their bound type: the JAXB
 * validation events met while unmarshalling. The value is left empty and the parse goes on.
 * Unparsed date/time values are not bind events; they are tallied by
 * {@link noi.netex.time.UnparsedTally}.
 */
public final class BindEvents {

    private static final AtomicLong TOTAL = new AtomicLong();
    /** The first event's message, so the report can show what kind of value failed. */
    private static final AtomicReference<String> FIRST = new AtomicReference<>();

    private static final ValidationEventHandler HANDLER = event -> {
        TOTAL.incrementAndGet();
        FIRST.compareAndSet(null, event.getMessage());
        // true: keep unmarshalling, the value stays empty.
        return true;
    };

    private BindEvents() {}

    /** Bind events counted so far in this process. */
    public static long total() {
        return TOTAL.get();
    }

    /** The handler every unmarshaller installs: counts each event and lets the parse continue. */
    public static ValidationEventHandler handler() {
        return HANDLER;
    }

    /** Logs the count for {@code tag}, with the first event's message when there was one. */
    public static void report(String tag) {
        long n = TOTAL.get();
        if (n == 0) {
            Log.info("[%s] bind events: 0", tag);
        } else {
            Log.info("[%s] bind events: %,d (first: %s)", tag, n, FIRST.get());
        }
    }
}
