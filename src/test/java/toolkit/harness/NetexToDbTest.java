package toolkit.harness;

import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.GZIPOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import jakarta.xml.bind.JAXBElement;

import noi.netex.model.AllVehicleModesOfTransportEnumeration;
import noi.netex.model.EntityStructure;
import noi.netex.model.Line;
import noi.netex.model.PassengerStopAssignment;
import noi.netex.model.StopPlace;

import toolkit.codec.FragmentCodec;
import toolkit.prov.LoadReport;
import toolkit.store.RawRow;
import toolkit.store.Store;
import toolkit.store.Stores;
import toolkit.store.Txn;
import toolkit.test.Check;
import toolkit.util.Conf;

/** Job 1: NetexToDb loads a feed in each form into a fresh store, and refuses bad runs. */
public final class NetexToDbTest {

    private NetexToDbTest() {}

    /** Every object the test feed holds, as class:id. */
    private static final List<String> FEED_OBJECTS = List.of("Line:T:Line:l", "Operator:T:Operator:op",
            "PassengerStopAssignment:T:PassengerStopAssignment:1", "Route:T:Route:r",
            "RoutePoint:T:RoutePoint:1", "RoutePoint:T:RoutePoint:2",
            "ScheduledStopPoint:T:ScheduledStopPoint:1", "ScheduledStopPoint:T:ScheduledStopPoint:2",
            "StopPlace:T:StopPlace:sp");

    /** The plain .xml: objects, a resolved reference, and the stored source fragments with what they inherit. */
    public static void testLoadXml() throws Exception {
        Path db = load(feedText(), "small.xml");
        Check.that(Files.exists(db.resolve("data.mdb")) && Files.exists(db.resolve(LoadReport.FILE)),
                "store and load report written");
        try (Store s = Stores.open(db, true); Txn tx = s.roTxn()) {
            Check.equals(FEED_OBJECTS, objects(s, tx), "objects loaded");
            StopPlace sp = (StopPlace) s.iterOnlyObjects(tx, StopPlace.class).iterator().next();
            Check.equals(AllVehicleModesOfTransportEnumeration.BUS, sp.getTransportMode(), "'bus ' binds");
            long psa = s.lookupFullKey(tx, "T:PassengerStopAssignment:1", "1", PassengerStopAssignment.class);
            long stop = s.lookupFullKey(tx, "T:StopPlace:sp", "2", StopPlace.class);
            boolean edge = false;
            for (long[] e : s.iterEdges(tx)) edge |= e[0] == psa && e[1] == stop;
            Check.that(edge, "StopPlaceRef resolved to an edge");
            String stopXml = fragment(s, tx, StopPlace.class);
            // The first quay inherits its id from the StopPlace, the second its version; both
            // take the composite frame's defaults, the Location its location system.
            for (String part : List.of("<Quay version=\"1\" id=\"T:Quay:sp\" dataSourceRef=\"T:DataSource:main\" "
                    + "responsibilitySetRef=\"T:ResponsibilitySet:rs\">", "<Quay id=\"T:Quay:b\" version=\"2\"",
                    "<Location srsName=\"EPSG:4326\">", "<TransportMode>bus</TransportMode>"))
                Check.that(stopXml.contains(part), "stored StopPlace holds " + part + ": " + stopXml);
            // The service frame's own DataSource wins; the responsibility set comes from the composite frame.
            Check.that(fragment(s, tx, Line.class).contains(
                    "dataSourceRef=\"T:DataSource:svc\" responsibilitySetRef=\"T:ResponsibilitySet:rs\""),
                    "stored Line takes the nearest frame defaults");
        }
    }

    /** The same feed gzip-compressed loads the same objects. */
    public static void testLoadGz() throws Exception {
        byte[] xml = feedText().getBytes(StandardCharsets.UTF_8);
        Path dir = Files.createTempDirectory("netex-to-db-");
        Path gz = dir.resolve("small.xml.gz");
        try (OutputStream out = new GZIPOutputStream(Files.newOutputStream(gz))) {
            out.write(xml);
        }
        Path db = run(gz, dir.resolve("db"));
        try (Store s = Stores.open(db, true); Txn tx = s.roTxn()) {
            Check.equals(FEED_OBJECTS, objects(s, tx), "objects loaded from .xml.gz");
        }
    }

    /** A zip of two members with the same StopPlace ends with one StopPlace holding the quays of both. */
    public static void testLoadZipMergesStopPlace() throws Exception {
        Path dir = Files.createTempDirectory("netex-to-db-");
        Path zip = dir.resolve("feed.zip");
        try (ZipOutputStream z = new ZipOutputStream(Files.newOutputStream(zip))) {
            z.putNextEntry(new ZipEntry("a.xml"));
            z.write(feedText().getBytes(StandardCharsets.UTF_8));
            z.putNextEntry(new ZipEntry("b.xml.gz"));
            GZIPOutputStream gz = new GZIPOutputStream(z);
            gz.write(feedText().replace("T:Quay:b", "T:Quay:c").getBytes(StandardCharsets.UTF_8));
            gz.finish();
            z.closeEntry();
        }
        Path db = run(zip, dir.resolve("db"));
        try (Store s = Stores.open(db, true); Txn tx = s.roTxn()) {
            List<String> quays = new ArrayList<>();
            int stops = 0;
            for (Object o : s.iterOnlyObjects(tx, StopPlace.class)) {
                stops++;
                for (JAXBElement<?> q : ((StopPlace) o).getQuays().getQuayRefOrQuay())
                    quays.add(((EntityStructure) q.getValue()).getId());
            }
            Check.equals(1, stops, "one StopPlace");
            Check.equals(List.of("T:Quay:sp", "T:Quay:c", "T:Quay:b"), quays, "the quays of both members");
        }
    }

    /** A zip member that fails midway, at the member that fills a write batch, leaves none of its objects stored. */
    public static void testFailedZipMemberIsNotCommitted() throws Exception {
        Path dir = Files.createTempDirectory("netex-to-db-");
        Path zip = dir.resolve("feed.zip");
        String cut = feedText().replace("T:", "U:");
        int batch = Conf.intOf(Conf.LOAD_ZIP_TXN_BATCH);
        try (ZipOutputStream z = new ZipOutputStream(Files.newOutputStream(zip))) {
            for (int i = 1; i <= batch; i++) {
                z.putNextEntry(new ZipEntry("m" + i + ".xml"));
                z.write((i < batch ? feedText() : cut.substring(0, cut.indexOf("</PublicationDelivery>")))
                        .getBytes(StandardCharsets.UTF_8));
            }
        }
        boolean failed = false;
        try {
            run(zip, dir.resolve("db"));
        } catch (Exception e) {
            failed = true;
        }
        Check.that(failed, "the cut member fails the load");
        try (Store s = Stores.open(dir.resolve("db"), true); Txn tx = s.roTxn()) {
            Check.that(objects(s, tx).stream().noneMatch(o -> o.contains(":U:")), "none of the cut member's objects stored");
        }
    }

    /**
     * Exit codes, from a separate JVM since the driver exits: a missing or wrongly named feed
     * exits 1, a bad --format 2, and an empty feed is refused under -Dtoolkit.strict.emptyOutput.
     */
    public static void testRefusals() throws Exception {
        Path dir = Files.createTempDirectory("netex-to-db-");
        Path txt = Files.writeString(dir.resolve("feed.txt"), feedText());
        Path empty = Files.writeString(dir.resolve("empty.xml"),
                "<PublicationDelivery xmlns=\"http://www.netex.org.uk/netex\" version=\"1.1\"/>");
        String db = dir.resolve("db").toString();
        Check.that(exec(null, dir.resolve("missing.xml").toString(), db).startsWith("1 "), "missing feed");
        Check.that(exec(null, txt.toString(), db).startsWith("1 "), "wrongly named feed");
        Check.that(exec(null, empty.toString(), db, "--format", "v3").startsWith("2 "), "bad --format");
        String strict = exec("-Dtoolkit.strict.emptyOutput=true", empty.toString(), db);
        Check.that(strict.startsWith("1 ") && strict.contains("REFUSED"),
                "empty feed refused under -Dtoolkit.strict.emptyOutput: " + strict);
    }

    private static String feedText() throws Exception {
        return new String(NetexToDbTest.class.getResourceAsStream("/feed/small.xml").readAllBytes(),
                StandardCharsets.UTF_8);
    }

    private static Path load(String xml, String name) throws Exception {
        Path dir = Files.createTempDirectory("netex-to-db-");
        return run(Files.writeString(dir.resolve(name), xml), dir.resolve("db"));
    }

    /** Runs the start in this JVM, as its main runs it. */
    private static Path run(Path feed, Path db) throws Exception {
        NetexToDb.main(new String[]{feed.toString(), db.toString()});
        return db;
    }

    /** Runs the start in a new JVM; returns its exit code, a space, and its output. */
    private static String exec(String property, String... args) throws Exception {
        List<String> cmd = new ArrayList<>(List.of(
                Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-cp", System.getProperty("java.class.path")));
        if (property != null) cmd.add(property);
        cmd.add(NetexToDb.class.getName());
        cmd.addAll(List.of(args));
        Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        return p.waitFor() + " " + out;
    }

    /** Every stored object as class:id, sorted. */
    private static List<String> objects(Store s, Txn tx) {
        List<String> out = new ArrayList<>();
        for (Class<?> c : s.dbNames(tx))
            for (Object o : s.iterOnlyObjects(tx, c))
                out.add(c.getSimpleName() + ":" + ((EntityStructure) o).getId());
        out.sort(null);
        return out;
    }

    /** The stored fragment of the only object of a class, as text. */
    private static String fragment(Store s, Txn tx, Class<?> c) {
        RawRow row = s.iterRawObjects(tx, c).iterator().next();
        return new String(new FragmentCodec().decompress(row.blob()), StandardCharsets.UTF_8);
    }
}
