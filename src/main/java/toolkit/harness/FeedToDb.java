package toolkit.harness;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import noi.netex.time.UnparsedTally;

import toolkit.codec.BindEvents;
import toolkit.load.LoadStats;
import toolkit.load.NetexLoader;
import toolkit.load.ZipLoad;
import toolkit.prov.LoadReport;
import toolkit.store.ObjectWriter;
import toolkit.store.Store;
import toolkit.store.Stores;
import toolkit.util.Log;
import toolkit.util.Strictness;

/** Load one feed into a fresh store. */
public final class FeedToDb {
    private FeedToDb() {}

    /**
     * Matching ignores case, so ".ZIP" and ".XML.GZ" are accepted too. A bare ".gz" without ".xml"
     * before it is not.
     */
    private static boolean loadable(String name) {
        String n = name.toLowerCase();
        return n.endsWith(".zip") || n.endsWith(".xml") || n.endsWith(".xml.gz");
    }

    private static LoadStats load(Path feed, Store db, ZipLoad.Options opts) throws Exception {
        if (opts == null) opts = ZipLoad.Options.DEFAULTS;
        // A zip goes through ZipLoad with the whole option set. Any other feed is loaded as one
        // file right here.
        if (feed.toString().toLowerCase().endsWith(".zip")) {
            LoadStats st = ZipLoad.run(feed, db, new NetexLoader(), opts);
            return finishLoad(db, opts, st);
        }
        // A single file has no members to filter or order, so a set filter or
        // order is refused rather than ignored.
        if (opts.memberFilter() != null || opts.memberOrder() != null) {
            throw new IllegalArgumentException(feed + " is a single-file feed, but this driver set "
                + "memberFilter/memberOrder, which only mean something for a zip. Refusing rather "
                + "than ignoring them: a filter that silently does not apply is how a load quietly "
                + "takes in more than it was configured to.");
        }
        // Merge policies apply only to this load and are cleared again afterwards.
        Map<Class<?>, ObjectWriter.MergeFn> mp =
            opts.mergePolicies() == null ? Map.of() : opts.mergePolicies();
        // The policies go on the shared store before the load. The finally below clears them even
        // when the load throws, so a failed load cannot leave them set.
        mp.forEach(db::setMergePolicy);
        LoadStats st;
        try {
            st = new NetexLoader().load(feed, db);
        } finally {
            for (Class<?> c : mp.keySet()) db.setMergePolicy(c, null);
        }
        return finishLoad(db, opts, st);
    }

    /**
     * The tail every load shares: hand the store to {@code postLoad}, then
     * resolve references, then resolve embeddings.
     */
    private static LoadStats finishLoad(Store db, ZipLoad.Options opts, LoadStats st)
            throws Exception {
        // postLoad sees the store before references and embeddings are resolved. Anything it adds
        // is resolved along with the load.
        if (opts.postLoad() != null) opts.postLoad().accept(db);
        db.resolve();
        db.resolveEmbeddings();
        return st;
    }

    /**
     * The shared per-driver main body: parse arguments, load the feed into a
     * freshly created store, check the load and report.
     */
    public static void driverMain(String tag, String[] argv, ZipLoad.Options opts)
            throws Exception {
        Args a = Args.parse(argv, "<driver> <feed.xml[.gz|.zip]> <target_db> [--format v2] [--log-file F]", "--format=", "--log-file=")
            .expectPositional(2);
        String logf = a.get("--log-file", null);
        if (logf != null) Log.toFile(Path.of(logf));

        Path feed = Path.of(a.positional().get(0));
        Path dbDir = Path.of(a.positional().get(1));
        String fmt = a.get("--format", "v2");
        if (!"v2".equals(fmt)) {
            Log.error("v1".equals(fmt) ? "--format v1: that store format was retired; v2 is the only format."
                : "--format %s: unknown store format; v2 is the only format.", fmt);
            System.exit(2);
        }
        // A feed is refused with exit code 1 when its name is not loadable or the path is missing.
        // A bad --format exits with 2 before this.
        if (!loadable(feed.toString()) || !Files.exists(feed)) {
            Log.error("%s is not an existing .xml, .xml.gz or .zip feed.", feed);
            System.exit(1);
        }

        long t = System.nanoTime();
        // Whatever is already at dbDir is removed first, so the store always starts empty.
        Stores.destroy(dbDir);
        LoadStats st;
        // The store is closed before the finishing reports run. Any failure is logged with its
        // trace and rethrown, so LoadReport is never written for a failed load.
        try (Store db = Stores.create(dbDir, fmt)) {
            st = load(feed, db, opts);
            Log.info("[%s] loaded %,d objects (%.1f s)", tag, st.objects(), Log.secs(t));
            // Checked before the store closes: a load that took in nothing is refused.
            Strictness.refuseIf(Strictness.EMPTY_OUTPUT, "emptyOutput",
                st.objects() == 0, tag, "this load inserted no objects — the feed matched nothing loadable");
            // Objects stored as a re-marshal rather than their source bytes.
            Strictness.require(Strictness.REMARSHAL, "remarshal",
                st.captureFallbacks(), tag, "objects were stored as a JAXB re-marshal instead of their source bytes");
            Harness.reportInserted(tag, db, "loaded", null);
        } catch (Exception e) {
            Log.error("%s", Log.trace(e));
            throw e;
        }
        Log.info("[%s] done: %s (%.1f s, peak RSS %,d kB)", tag, dbDir, Log.secs(t), Log.peakRssKb());
        Harness.finish(tag);
        // st is always assigned by this point, because the catch above always rethrows.
        LoadReport.write(dbDir, tag, Map.of(
            "remarshal", st.captureFallbacks(), "skippedNoId", st.skippedNoId(),
            "unmapped", st.unmapped(), "bindEvents", BindEvents.total(),
            "unparsedTime", UnparsedTally.total()));
    }

}
