package toolkit.harness;

import java.nio.file.Path;

import toolkit.store.Store;
import toolkit.store.Stores;
import toolkit.store.Txn;
import toolkit.util.Log;

/** Runs a phase on an existing store, opened writable in its own (sniffed) format. */
public final class InPlace {

    private InPlace() {}

    /** A phase: reads and inserts in the given write transaction. */
    @FunctionalInterface
    public interface Fn {
        void apply(Store db, Txn txn) throws Exception;
    }

    /**
     * Open the store at {@code database} writable, run {@code fn} in one write transaction and
     * commit; with {@code resolveAfter}, then run the resolve passes.
     */
    public static void runInPlace(Fn fn, Path database, String tag, boolean resolveAfter) throws Exception {
        long t0 = System.nanoTime();
        try (Store db = Stores.open(database, false, Stores.sniffFormat(database))) {
            try (Txn txn = db.rwTxn()) {
                fn.apply(db, txn);
                txn.commit();
            }
            if (resolveAfter) resolve(db, tag);
        }
        Log.info("[%s] done (%.1f s)", tag, Log.secs(t0));
    }

    /** Open the store at {@code database} writable and run the resolve passes only. */
    public static void resolveOnly(Path database, String tag) {
        long t0 = System.nanoTime();
        try (Store db = Stores.open(database, false, Stores.sniffFormat(database))) {
            resolve(db, tag);
        }
        Log.info("[%s] done (%.1f s)", tag, Log.secs(t0));
    }

    private static void resolve(Store db, String tag) {
        long edges = db.resolve();
        long embedded = db.resolveEmbeddings();
        Log.info("[%s] resolve: %,d edges, %,d edges to carriers", tag, edges, embedded);
    }
}
