package toolkit.util;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The toolkit's settings, each a system property under {@code toolkit.} with a default.
 * {@link #override} sets one for this process (the tests do); a {@code -D} on the command line
 * is read otherwise.
 */
public final class Conf {

    private Conf() {}

    /** One setting: its system property and its default, as text. */
    public record Flag(String property, String defaultValue) {}

    private static final Map<String, Flag> KNOWN = new LinkedHashMap<>();

    private static Flag flag(String property, String defaultValue) {
        Flag f = new Flag(property, defaultValue);
        KNOWN.put(property, f);
        return f;
    }

    public static final Flag STRICT = flag("toolkit.strict", "false");
    public static final Flag STRICT_REMARSHAL = flag("toolkit.strict.remarshal", "false");
    public static final Flag STRICT_EMPTY_OUTPUT = flag("toolkit.strict.emptyOutput", "false");
    public static final Flag STRICT_BIND_EVENTS = flag("toolkit.strict.bindEvents", "false");
    public static final Flag STRICT_UNRESOLVED_REFS = flag("toolkit.strict.unresolvedRefs", "false");
    public static final Flag STRICT_REF_FALLBACK = flag("toolkit.strict.refFallback", "false");
    public static final Flag STRICT_UNPARSED_TIME = flag("toolkit.strict.unparsedTime", "false");
    public static final Flag STRICT_DROPPED_OUTPUT = flag("toolkit.strict.droppedOutput", "false");
    public static final Flag REF_PATCH_DEBUG = flag("toolkit.refPatch.debug", "false");
    public static final Flag REF_PATCH = flag("toolkit.refPatch", "true");
    public static final Flag INVENT_NAME_OF_REF_CLASS = flag("toolkit.inventNameOfRefClass", "false");
    public static final Flag LOAD_ZIP_TXN_BATCH = flag("toolkit.load.zip.txnBatch", "64");
    public static final Flag LOAD_ZIP_WORKERS = flag("toolkit.load.zip.workers", "2");
    public static final Flag LOAD_ZIP_QUEUE = flag("toolkit.load.zip.queue", "4096");
    public static final Flag EPIP_PARALLEL_JOURNEYS = flag("toolkit.epip.parallelJourneys", "2");
    public static final Flag DAY_OFFSET_REWRITE = flag("toolkit.epip.dayOffsetRewrite", "false");
    public static final Flag V2_BLOCK_PAIRS = flag("toolkit.v2.blockPairs", "4096");
    public static final Flag PROVENANCE = flag("toolkit.provenance", "true");
    /** Comma-separated capability names this run withholds (see Capabilities). */
    public static final Flag WITHHELD_CAPS = flag("toolkit.withheldCaps", "");

    private static final Map<Flag, String> OVERRIDES = new ConcurrentHashMap<>();

    private static String value(Flag f) {
        String v = OVERRIDES.get(f);
        if (v == null) v = System.getProperty(f.property());
        return v == null ? f.defaultValue() : v.trim();
    }

    public static boolean on(Flag f) {
        String v = value(f);
        // A bare -Dtoolkit.x means on.
        return v.isEmpty() || Boolean.parseBoolean(v);
    }

    public static int intOf(Flag f) {
        try {
            return Integer.parseInt(value(f));
        } catch (NumberFormatException e) {
            throw new IllegalArgumentException("-D" + f.property() + " is not a whole number: " + value(f));
        }
    }

    /** Sets a flag for the rest of this process, over any system property. */
    public static void override(Flag f, Object value) {
        OVERRIDES.put(f, String.valueOf(value));
    }

    /** Capability names withheld by configuration. */
    public static Set<String> withheldCaps() {
        Set<String> s = new LinkedHashSet<>();
        for (String n : value(WITHHELD_CAPS).split(",")) if (!n.isBlank()) s.add(n.trim());
        return s;
    }

    /** Logs every setting that differs from its default. */
    public static void report() {
        StringBuilder sb = new StringBuilder();
        for (Flag f : KNOWN.values()) {
            String v = value(f);
            if (!v.equals(f.defaultValue())) sb.append(sb.isEmpty() ? "" : " ").append(f.property()).append('=').append(v);
        }
        Log.info("[conf] %s", sb.isEmpty() ? "all defaults" : sb);
    }

    /** Warns of each {@code toolkit.*} system property that names no setting, a likely typo. */
    public static void checkUnknown() {
        for (String p : List.copyOf(System.getProperties().stringPropertyNames())) {
            if (p.startsWith("toolkit.") && !KNOWN.containsKey(p)) Log.warn("[conf] unknown setting -D%s is ignored", p);
        }
    }
}
