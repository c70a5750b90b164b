package noi.netex.time;

import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.LongAdder;

/** Process-wide count of date/time values that did not parse and are held as raw text, by type. */
public final class UnparsedTally {

    private UnparsedTally() {}

    private static final Map<String, LongAdder> BY_TYPE = new ConcurrentHashMap<>();
    private static final Map<String, String> EXAMPLE = new ConcurrentHashMap<>();

    static void count(String type, String raw) {
        BY_TYPE.computeIfAbsent(type, k -> new LongAdder()).increment();
        EXAMPLE.putIfAbsent(type, raw);
    }

    public static long total() {
        long n = 0;
        for (LongAdder a : BY_TYPE.values()) n += a.sum();
        return n;
    }

    /** One line: each type's count and a first example, or "none". */
    public static String summary() {
        if (total() == 0) return "none";
        StringBuilder sb = new StringBuilder();
        new TreeMap<>(BY_TYPE).forEach((type, n) -> sb.append(sb.isEmpty() ? "" : ", ")
                .append(type).append(' ').append(n.sum()).append(" (e.g. '").append(EXAMPLE.get(type)).append("')"));
        return sb.toString();
    }
}
