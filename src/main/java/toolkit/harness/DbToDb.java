/*
 * Drives a store-to-store transform. `driverMain` parses and validates the command line, then
 * hands off to `runDbToDb`. That method opens the source, creates the target, and runs the
 * caller's `ApplyFn` inside one source transaction and one target write transaction. It then
 * commits, resolves references and embeddings, refuses an output with no objects, reports the
 * written objects and calls `Harness.finish`.
 */
package toolkit.harness;

import java.nio.file.Files;
import java.nio.file.Path;

import toolkit.store.Store;
import toolkit.store.Txn;
import toolkit.util.Log;

public final class DbToDb {
    private DbToDb() {}

    /** A transform driver's {@code main}: positionals, --log-file, --format or the sniffed format. */
    public static void driverMain(String tag, String[] args, ApplyFn applyFn) {
        // Exactly two positionals, source and target, are required; any other count exits with
        // status 2.
        Args a = Args.parse(args, "<driver> <source_db> <target_db> [--log-file F] [--format v2]",
                "--log-file=", "--format=").expectPositional(2);
        String logFile = a.get("--log-file", null);
        // The log is redirected before anything else is logged, so the missing-source error below
        // also lands in the file.
        if (logFile != null) Log.toFile(Path.of(logFile));
        Path source = Path.of(a.positional().get(0));
        Path target = Path.of(a.positional().get(1));
        // A missing source exits with status 1, distinct from the usage status 2.
        if (!Files.exists(source)) { Log.error("%s does not exist.", source); System.exit(1); }
        try {
            runDbToDb(applyFn, source, target, tag, a.get("--format", null));
        } catch (Exception e) {
            Log.error("%s", Log.trace(e));
            throw new RuntimeException(e);
        }
    }

    /**
     * Open {@code source}, create {@code target} at {@code targetFormat} (or the source's
     * sniffed format), run {@code applyFn}, commit, resolve, resolve-embeddings,
     * refuse an empty output, then report.
     */
    public static void runDbToDb(ApplyFn applyFn, Path source, Path target, String tag,
                                 String targetFormat) throws Exception {
        long t0 = System.nanoTime();
        // An explicit `--format` wins; otherwise the target takes the format sniffed from the
        // source.
        String fmt = targetFormat != null ? targetFormat : toolkit.store.Stores.sniffFormat(source);
        try (var src = toolkit.store.Stores.open(source, true);
             var dst = toolkit.store.Stores.create(target, fmt)) {
            // The commit sits inside the transaction block, so it happens before both transactions
            // close. If `applyFn` throws, the commit is skipped.
            try (var stx = src.roTxn(); var dtx = dst.rwTxn()) {
                applyFn.apply(src, stx, dst, dtx);
                dtx.commit();
            }
            Log.info("[%s] apply done (%.1f s), resolving", tag, secs(t0));
            // Resolution runs after the write transaction has closed, references first and
            // embeddings second.
            dst.resolve();
            dst.resolveEmbeddings();
            // Check whether the final output holds any object at all.
            try (var dtx = dst.roTxn()) {
                boolean any = false;
                // The scan stops at the first class with at least one object, so a single object
                // anywhere is enough to pass.
                for (var c : dst.dbNames(dtx)) {
                    if (dst.scanObjects(dtx, c).iterator().hasNext()) { any = true; break; }
                }
                toolkit.util.Strictness.refuseIf(toolkit.util.Strictness.EMPTY_OUTPUT,
                        "emptyOutput", !any, tag,
                        "this transform wrote no objects to the target");
            }
            // The report runs while `dst` is still open inside the try block.
            reportWritten(tag, dst);
        }
        Log.info("[%s] done (%.1f s)", tag, secs(t0));
        // `finish` runs only after both stores have closed.
        Harness.finish(tag);
    }

    /** Reports the output's cloned and inserted objects. */
    private static void reportWritten(String tag, Store dst) {
        Harness.reportCloned(tag, dst);
        Harness.reportInserted(tag, dst, "wrote", "wrote no objects of its own — the target is the clone, unchanged");
    }

    /**
     * Elapsed seconds from a `nanoTime` start; for example, 2,500,000,000 ns gives 2.5.
     */
    private static double secs(long t0) { return (System.nanoTime() - t0) / 1e9; }

    @FunctionalInterface
    public interface ApplyFn {
        /**
         * The callback gets both stores and their open transactions. Any exception it throws skips
         * the commit and propagates out of `runDbToDb`.
         */
        void apply(Store src, Txn srcTxn, Store dst, Txn dstTxn) throws Exception;
    }
}
