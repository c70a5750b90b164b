package toolkit.test;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BiFunction;

import noi.netex.model.EntityStructure;

import toolkit.store.Store;
import toolkit.store.Txn;

/**
 * Helpers for running lazy {@code Iterator<T>} generators against a test store.
 */
public final class Gen {

    private Gen() {}

    /**
     * Run a generator inside a fresh read txn and materialise the stream. The txn is
     * closed before returning.
     */
    public static <T> List<T> run(TestStore ts, BiFunction<Store, Txn, Iterator<T>> gen) {
        try (Txn txn = ts.store.roTxn()) {
            List<T> out = new ArrayList<>();
            // Drained inside the try so every lazy read happens before the txn is closed.
            Iterator<T> it = gen.apply(ts.store, txn);
            while (it.hasNext()) out.add(it.next());
            return out;
        }
    }

    /**
     * Stream a generator's objects back into the store via {@code insertAnyObjects}
     * inside one write txn, then commit.
     */
    public static void apply(TestStore ts,
            BiFunction<Store, Txn, Iterator<?>> gen) {
        try (Txn txn = ts.store.rwTxn()) {
            // commit() is reached only when generation and insertion both finish without throwing.
            ts.store.insertAnyObjects(txn, gen.apply(ts.store, txn));
            txn.commit();
        }
    }

    /** All stored objects of a type, keyed by their NeTEx id. */
    public static <T> Map<String, T> byId(TestStore ts, Class<T> clazz) {
        try (Txn txn = ts.store.roTxn()) {
            Map<String, T> out = new LinkedHashMap<>();
            for (Object o : ts.store.iterOnlyObjects(txn, clazz)) {
                // Every stored object must be an EntityStructure or the cast throws; a repeated id
                // keeps the last object but its first insertion position.
                out.put(((EntityStructure) o).getId(), clazz.cast(o));
            }
            return out;
        }
    }
}
