package toolkit.harness;

import java.nio.file.Files;
import java.nio.file.Path;

import toolkit.store.Stores;
import toolkit.util.Log;

/**
 * The EPIP transform's start: clones {@code <source_db>} into a fresh {@code <target_db>} and runs
 * the EPIP phases on it ({@link EpipToDb#cloneAndTransform}), then the drivers' end-of-run checks.
 */
public final class EpipDbToDb {

    /** The log tag and the name the end-of-run checks report under. */
    private static final String TAG = "epip-db-to-db";

    private EpipDbToDb() {}

    public static void main(String[] args) throws Exception {
        Args a = Args.parse(args, "EpipDbToDb <source_db> <target_db> [--format v2] [--log-file F]",
                "--log-file=", "--format=").expectPositional(2);
        String logFile = a.get("--log-file", null);
        // The log is redirected before any other check, so later errors land in the file.
        if (logFile != null) Log.toFile(Path.of(logFile));
        Path source = Path.of(a.positional().get(0));
        Path target = Path.of(a.positional().get(1));
        if (!Files.exists(source)) { Log.error("%s does not exist.", source); System.exit(1); }
        try {
            // Without --format, the target takes the source's sniffed format.
            String format = a.get("--format", null);
            if (format == null) format = Stores.sniffFormat(source);
            // Whatever is already at the target is removed first, so the clone starts empty.
            Stores.destroy(target);
            EpipToDb.cloneAndTransform(source, target, format);
        } catch (Exception e) {
            Log.error("%s", Log.trace(e));
            throw e;
        }
        Harness.finish(TAG);
    }
}
