/*
 * Exercises the EPIP export from the outside. testShardedExport runs NetexToDb, EpipDbToDb and
 * EpipDbToXml through their main methods on the feed resource, then parses each zip member back
 * and checks its name, root, timestamp, codespace and frame ids. testCalendarWithoutPeriods
 * exports a store that holds a single Line. testRefusals starts the export in a child JVM to read
 * its exit codes. The helpers ids and text query elements by local name in the model's namespace.
 */
package toolkit.harness;

import java.io.ByteArrayInputStream;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import toolkit.model.ModelRegistry;
import toolkit.test.Check;
import toolkit.test.TestStore;

/** The EPIP export as its user runs it, on the test feed loaded and transformed by the two other starts. */
public final class EpipDbToXmlTest {

    private EpipDbToXmlTest() {}

    /** Every member parsed back, by name in zip order. */
    private static Map<String, Document> members(Path zip) throws Exception {
        DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
        // Namespace awareness is needed for the getElementsByTagNameNS lookups and the
        // getLocalName check below; without it those would find nothing.
        f.setNamespaceAware(true);
        // A LinkedHashMap keeps zip entry order, which the member check compares as an ordered
        // list.
        Map<String, Document> docs = new LinkedHashMap<>();
        try (ZipFile z = new ZipFile(zip.toFile())) {
            for (ZipEntry e : java.util.Collections.list(z.entries())) {
                byte[] b = z.getInputStream(e).readAllBytes();
                docs.put(e.getName(), f.newDocumentBuilder().parse(new ByteArrayInputStream(b)));
            }
        }
        return docs;
    }

    private static List<String> ids(Document d, String element) {
        List<String> ids = new ArrayList<>();
        var nl = d.getElementsByTagNameNS(ModelRegistry.NETEX_NS, element);
        for (int i = 0; i < nl.getLength(); i++) ids.add(((Element) nl.item(i)).getAttribute("id"));
        return ids;
    }

    private static String text(Document d, String element) {
        // Precondition: at least one such element exists. Only the first one's text is returned.
        return d.getElementsByTagNameNS(ModelRegistry.NETEX_NS, element).item(0).getTextContent();
    }

    /** Two shards, one journey per file: the interchange joins both lines, so shard 0 holds both
     *  journeys in two files and shard 1 writes nothing; every member is a whole delivery. */
    public static void testShardedExport(TestStore ts) throws Exception {
        Path feed = Path.of(EpipDbToXmlTest.class.getResource("/feed/epip.xml").toURI());
        Path source = ts.tempPath("source.lmdb"), epip = ts.tempPath("epip.lmdb"), zip = ts.tempPath("out.zip");
        // Each stage's output path is the next stage's input: feed to source store, source store
        // to EPIP store, EPIP store to zip.
        NetexToDb.main(new String[] {feed.toString(), source.toString(), "--format", ts.format});
        EpipDbToDb.main(new String[] {source.toString(), epip.toString(), "--format", ts.format});
        // The fixed publication timestamp is the value each member's PublicationTimestamp is
        // compared with below.
        EpipDbToXml.main(new String[] {epip.toString(), zip.toString(), "--shards", "2",
            "--journeys-per-file", "1", "--publication-timestamp", "2026-02-03T04:05:06"});

        Map<String, Document> docs = members(zip);
        // The g00 members are shard 0's two journey files and its shared file. No g01 member
        // appears because shard 1 writes nothing. The shared members follow in name order.
        Check.equals(List.of("g00-0001.xml", "g00-0002.xml", "g00-shared.xml", "shared-01-resource.xml",
            "shared-02-sites.xml", "shared-03-network.xml", "shared-05-calendar.xml", "shared-06-other.xml"),
            new ArrayList<>(docs.keySet()), "members");
        for (Map.Entry<String, Document> e : docs.entrySet()) {
            Element root = e.getValue().getDocumentElement();
            Check.equals("PublicationDelivery", root.getLocalName(), e.getKey() + " root");
            Check.equals(ModelRegistry.NETEX_NS, root.getNamespaceURI(), e.getKey() + " namespace");
            Check.equals("2026-02-03T04:05:06", text(e.getValue(), "PublicationTimestamp"), e.getKey() + " timestamp");
            Check.equals(List.of("EX"), ids(e.getValue(), "Codespace"), e.getKey() + " codespaces");
        }
        Document g1 = docs.get("g00-0001.xml");
        // The frame ids carry shard 00 and file 0001, matching the member name.
        Check.equals(List.of("EU_PI_NETWORK_00_0001"), ids(g1, "ServiceFrame"), "g00-0001 service frame");
        Check.equals(List.of("EU_PI_TIMETABLE_00_0001"), ids(g1, "TimetableFrame"), "g00-0001 timetable frame");
        Check.equals(1, ids(g1, "ServiceJourneyPattern").size(), "one pattern per file");
        Check.equals(1, ids(g1, "ServiceJourney").size(), "one journey per file");
        Check.equals(List.of("EX:ServiceJourneyInterchange:J1-J2"),
            ids(docs.get("g00-shared.xml"), "ServiceJourneyInterchange"), "interchange in its journeys' shard");
    }

    /** A store without operating periods gives the ServiceCalendar the widest range, not an inverted one. */
    public static void testCalendarWithoutPeriods(TestStore ts) throws Exception {
        Path db = ts.buildDbFile("<ServiceFrame id=\"f\" version=\"1\"><lines><Line id=\"EX:Line:L\" version=\"1\">"
            + "<Name>L</Name></Line></lines></ServiceFrame>", "lines.lmdb");
        Path zip = ts.tempPath("lines.zip");
        EpipDbToXml.main(new String[] {db.toString(), zip.toString()});
        Document cal = members(zip).get("shared-05-calendar.xml");
        // With no periods, the range runs from the earliest to the latest four-digit date, so
        // FromDate never comes after ToDate.
        Check.equals("0001-01-01", text(cal, "FromDate"), "FromDate");
        Check.equals("9999-12-31", text(cal, "ToDate"), "ToDate");
    }

    /** Exit status of the export started in its own JVM. */
    private static int run(String... args) throws Exception {
        // A separate JVM is started with this JVM's java binary and class path, so the export's
        // exit status can be read from waitFor.
        List<String> cmd = new ArrayList<>(List.of(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
            "-cp", System.getProperty("java.class.path"), EpipDbToXml.class.getName()));
        cmd.addAll(List.of(args));
        // Output is merged and discarded; only the exit code is used.
        return new ProcessBuilder(cmd).redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD)
            .start().waitFor();
    }

    /** A bad --level or --shards 0 is a usage error (2); a missing db exits 1. */
    public static void testRefusals() throws Exception {
        // A path in the temp folder that the test expects not to exist, which drives the
        // missing-db case.
        Path none = Path.of(System.getProperty("java.io.tmpdir"), "no-such-epip.db");
        String zip = none.resolveSibling("no-such-epip.zip").toString();
        // Both usage cases also point at the missing db, so getting 2 rather than 1 shows the
        // options are refused before the db is opened.
        Check.equals(2, run(none.toString(), zip, "--level", "10"), "--level 10");
        Check.equals(2, run(none.toString(), zip, "--shards", "0"), "--shards 0");
        Check.equals(1, run(none.toString(), zip), "missing db");
    }
}
