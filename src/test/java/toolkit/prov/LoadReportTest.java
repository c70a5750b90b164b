package toolkit.prov;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import toolkit.test.Check;

public final class LoadReportTest {

    private LoadReportTest() {}

    /** Non-zero counts come back (a long too), zeros are dropped, and a corrupt report fails. */
    public static void testWriteReadAndCorrupt() throws Exception {
        Path dir = Files.createTempDirectory("loadreport");
        LoadReport.write(dir, "t", Map.of("remarshal", 3L, "bindEvents", 0L, "unmapped", 5_000_000_000L));
        Check.equals(Map.of("remarshal", 3L, "unmapped", 5_000_000_000L), LoadReport.read(dir), "read back");
        Files.writeString(dir.resolve(LoadReport.FILE), "{\"tolerated\": {\"x\": 1");
        try {
            LoadReport.read(dir);
            throw new AssertionError("corrupt report read");
        } catch (IllegalStateException expected) {
            // the report is refused
        }
    }

    /** A fresh open is stamped as created, with the build's capabilities. */
    public static void testStampOpen() throws Exception {
        Path dir = Files.createTempDirectory("stamp");
        Provenance.stampOpen(dir, true);
        Map<String, Object> m = Provenance.Json.obj(Provenance.Json.parse(Files.readString(dir.resolve(Provenance.FILE))));
        Check.equals("created", m.get("open"), "open");
        Check.equals(Capabilities.sorted(Capabilities.current()), m.get("capabilities"), "capabilities");
        Check.that(!((List<?>) m.get("capabilities")).isEmpty(), "no capabilities");
    }
}
