package toolkit.prov;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.Instant;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TreeMap;

import toolkit.util.Log;

/**
 * What the loader had to <b>tolerate</b> to get content in: per-tolerance
 * counts for a tag, kept as one JSON file in the tag directory.
 */
public final class LoadReport {

    /**
     * Leading dot keeps the report apart from tag content files.
     */
    public static final String FILE = ".loadreport.json";

    /**
     * Written into every report so readers can tell the format version.
     */
    public static final int SCHEMA = 1;

    private LoadReport() {}

    /**
     * Writes the report for {@code tag}, replacing any previous one. Only
     * non-zero counts are kept; a run that tolerated nothing writes an empty
     * map rather than removing the file. Does nothing when provenance is
     * disabled; write failures are logged, not thrown.
     */
    public static void write(Path dir, String tag, Map<String, Long> counts) {
        if (!Provenance.ENABLED) return;
        Map<String, Long> nonZero = new TreeMap<>();
        // Null, zero and negative counts are dropped; the TreeMap orders keys.
        counts.forEach((k, v) -> { if (v != null && v > 0) nonZero.put(k, v); });
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("schema", SCHEMA);
        m.put("tag", tag);
        // Instant.toString gives an ISO-8601 UTC timestamp.
        m.put("at", Instant.now().toString());
        m.put("tolerated", new LinkedHashMap<>(nonZero));
        Path f = dir.resolve(FILE);
        // Written to a sibling temp file then moved, so a reader sees either the old report or the
        // complete new one.
        Path tmp = dir.resolve(FILE + ".tmp");
        try {
            // the tag directory may not exist yet
            Files.createDirectories(dir);
            Files.writeString(tmp, Provenance.Json.write(m) + "\n", StandardCharsets.UTF_8);
            // Where the file system cannot move atomically this throws, and the failure is logged
            // below.
            Files.move(tmp, f, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        } catch (IOException | RuntimeException e) {
            Log.warn("[loadreport] could not write %s: %s", f, e);
        }
    }

    /** Per-tolerance totals, or {@code null} when no report exists. */
    public static Map<String, Long> read(Path dir) {
        Path f = dir.resolve(FILE);
        // Null means no report. An empty map means a report that tolerated nothing.
        if (!Files.exists(f)) return null;
        try {
            Map<String, Object> m = Provenance.Json.obj(Provenance.Json.parse(Files.readString(f, StandardCharsets.UTF_8)));
            Map<String, Object> t = Provenance.Json.obj(m.get("tolerated"));
            Map<String, Long> out = new TreeMap<>();
            t.forEach((k, v) -> out.put(k, (long) Provenance.Json.num(v)));
            return out;
        } catch (IOException | RuntimeException e) {
            // Unlike write, read throws on an unreadable or malformed report.
            throw new IllegalStateException("corrupt load report " + f, e);
        }
    }
}
