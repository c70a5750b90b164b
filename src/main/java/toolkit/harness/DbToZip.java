/*
 * Exports a store into a zip archive. `driverMain` merges the driver's own option spec with
 * `--level` and `--log-file`, parses the command line, checks the compression level, and calls
 * `Setup` to turn the flags into an `ExportFn`. It then opens the store and lets the exporter
 * write through a `ZipWriter` into a `.tmp` sibling. It moves that file over the destination only
 * after the writer has closed, and finally logs size and throughput figures.
 */
package toolkit.harness;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.zip.Deflater;

import toolkit.store.Store;
import toolkit.store.Stores;
import toolkit.store.Txn;
import toolkit.util.Log;

public final class DbToZip {
    private DbToZip() {}

    /**
     * Full driver shape: log-file handling, a {@link Setup} phase that reads the
     * driver's flags and returns the exporter, atomic .zip writing, stats, finish.
     */
    public static void driverMain(String tag, String[] args, String usage, String[] extraFlags,
                                  Setup setup) throws Exception {
        // The list is copied into an `ArrayList` because `List.of` cannot be appended to.
        java.util.List<String> spec = new java.util.ArrayList<>(java.util.List.of(extraFlags));
        spec.add("--level="); spec.add("--log-file=");
        Args a = Args.parse(args, usage, spec.toArray(new String[0])).expectPositional(2);
        String logFile = a.get("--log-file", null);
        if (logFile != null) Log.toFile(Path.of(logFile));
        int level = a.intFlag("--level", 6);
        // The default level is 6, and the accepted range is Deflater's 0 to 9. A level outside it
        // prints only the usage line, with no message, and exits 2.
        if (level < Deflater.NO_COMPRESSION || level > Deflater.BEST_COMPRESSION) { System.err.println("usage: " + usage); System.exit(2); }
        // `Setup` runs before the store is opened, so driver-specific flag errors stop the run
        // before any file is touched.
        ExportFn exportFn = setup.configure(a);

        long t0 = System.nanoTime();
        Path dbPath = Path.of(a.positional().get(0));
        Path zipPath = Path.of(a.positional().get(1));
        if (!Stores.exists(dbPath)) { Log.error("%s does not exist.", dbPath); System.exit(1); }

        // For example, `out.zip` is written as `out.zip.tmp` in the same directory, so the final
        // move stays within one directory.
        Path tmp = zipPath.resolveSibling(zipPath.getFileName() + ".tmp");
        try (Store db = Stores.open(dbPath, true); Txn tx = db.roTxn()) {
            long objects, bytes;
            try {
                try (ZipWriter out = new ZipWriter(tmp, level, tag)) {
                    exportFn.export(db, tx, out);
                    // The totals are read before the writer closes. The move comes after the
                    // close, so the destination only ever receives a finished archive.
                    objects = out.totalObjects();
                    bytes = out.totalBytes();
                }
                Files.move(tmp, zipPath, StandardCopyOption.REPLACE_EXISTING);
            } catch (Throwable t) {
                // Any failure, including a failed move, removes the partial temp file and
                // rethrows. An existing destination is left as it was unless the move already
                // replaced it.
                Files.deleteIfExists(tmp);
                throw t;
            }
            double wall = Log.secs(t0);
            // The MB/s figure divides uncompressed bytes by wall time, and the zip size is read
            // from the moved file.
            Log.info("[%s] done: %s — %d objects, %.1f MB XML emitted, %.1f MB zip, %.2f s, %.1f MB/s (uncompressed), peak RSS %,d kB",
                    tag, zipPath, objects, bytes / 1e6, Files.size(zipPath) / 1e6, wall, bytes / 1e6 / wall, Log.peakRssKb());
        }
        // `finish` runs after the store and transaction have closed.
        Harness.finish(tag);
    }

    @FunctionalInterface
    public interface Setup {
        /** Reads the driver's flags and builds the exporter. */
        ExportFn configure(Args a) throws Exception;
    }

    @FunctionalInterface
    public interface ExportFn {
        void export(Store db, Txn tx, ZipWriter out) throws Exception;
    }
}
