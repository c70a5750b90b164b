package toolkit.store;

import it.unimi.dsi.fastutil.longs.LongArrayList;

import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.NoSuchElementException;
import java.util.Set;

import toolkit.codec.FragmentPeek;
import toolkit.graph.Csr;
import toolkit.keycodec.NulKeyCodec;

/**
 * The store's closure-query surface: the CSR materialisation of the stored edges,
 * the fetch-all traversal over it, and the skip check that avoids decoding a blob
 * whose root carries no type attribute.
 */
final class ClosureQueries {

    private final AbstractLmdbStore store;

    ClosureQueries(AbstractLmdbStore store) { this.store = store; }

    /** Materialise the stored edges into a {@link Csr}. */
    Csr csr(Txn txn) {
        LongArrayList s = new LongArrayList();
        LongArrayList d = new LongArrayList();
        // The edges go into parallel source and destination arrays, in the order iterEdges yields
        // them.
        for (long[] e : store.iterEdges(txn)) { s.add(e[0]); d.add(e[1]); }
        return Csr.build(s.toLongArray(), d.toLongArray());
    }

    /**
     * Every object reachable from an object of one of {@code clazzes}: the direct targets,
     * then, repeated until no new targets appear, the targets of those whose class is not one
     * of {@code clazzes}. Deduplicated by full key, decoded, in discovery order.
     *
     * <p>With {@code skipExisting}, targets of one of {@code clazzes} are left out; where the
     * stored blob's root has no type attribute this is decided without decoding it.
     */
    Iterator<Object> fetchAllReferencesByClass(Txn txn, Set<Class<?>> clazzes,
                                                      boolean skipExisting) {
        AbstractLmdbStore.LmdbTxn t = store.cast(txn);
        Csr csr = csr(t);
        LinkedHashSet<Long> out = new LinkedHashSet<>();
        LinkedHashSet<Long> frontier = new LinkedHashSet<>();
        // The seeds are the nodes whose class is requested; a class index with no known class is
        // skipped.
        for (int i = 0; i < csr.n; i++) {
            Class<?> c = store.idxToClass.get(NulKeyCodec.fullKeyClassIdx(csr.nodes[i]));
            if (c == null || !clazzes.contains(c)) continue;
            for (long k = csr.fwdOff[i]; k < csr.fwdOff[i + 1]; k++) {
                long dst = csr.fwdKeys[(int) k];
                // out.add is true only the first time a key is seen, so each key enters a frontier
                // at most once and the loop ends.
                if (out.add(dst)) frontier.add(dst);
            }
        }
        while (!frontier.isEmpty()) {
            LinkedHashSet<Long> next = new LinkedHashSet<>();
            for (long node : frontier) {
                for (long succ : csr.out(node)) {
                    Class<?> sc = store.idxToClass.get(NulKeyCodec.fullKeyClassIdx(succ));
                    // Successors of a requested class are neither collected nor expanded here;
                    // only direct targets of seeds can be of a requested class.
                    if (sc == null || !clazzes.contains(sc))
                        if (out.add(succ)) next.add(succ);
                }
            }
            frontier = next;
        }
        // Decoding is lazy, so the transaction must stay open for as long as the iterator is in
        // use.
        Iterator<Long> keys = out.iterator();
        return new Iterator<>() {
            Object next;
            boolean ready;

            public boolean hasNext() {
                // One hasNext call may load and drop several blobs before it finds one to return.
                while (!ready && keys.hasNext()) {
                    long fk = keys.next();
                    // The cheap peek comes first; an object it cannot rule out is decoded and
                    // checked against its exact runtime class.
                    if (skipExisting && skippableWithoutDecoding(t, fk, clazzes)) continue;
                    Object obj = store.loadObjectByFullKey(t, fk);
                    if (obj == null) continue;
                    if (skipExisting && clazzes.contains(obj.getClass())) continue;
                    next = obj;
                    ready = true;
                }
                return ready;
            }

            public Object next() {
                // Calling next without a preceding hasNext still works, because it advances
                // through hasNext itself.
                if (!hasNext()) throw new NoSuchElementException();
                ready = false;
                Object o = next;
                // Cleared so the iterator holds no reference to an object it has already returned.
                next = null;
                return o;
            }
        };
    }

    /**
     * True iff the target's class is one of {@code clazzes} and its stored blob's root has no
     * type attribute. No blob answers false.
     */
    private boolean skippableWithoutDecoding(AbstractLmdbStore.LmdbTxn t, long fullKey, Set<Class<?>> clazzes) {
        Class<?> targetClass = store.idxToClass.get(NulKeyCodec.fullKeyClassIdx(fullKey));
        if (targetClass == null || !clazzes.contains(targetClass)) return false;
        byte[] blob = store.loadRawObject(t, targetClass,
                NulKeyCodec.u32le(NulKeyCodec.fullKeyLocal(fullKey)));
        // An absent blob answers false, leaving it to the loader, whose null result is then
        // skipped.
        return blob != null && !FragmentPeek.rootHasTypeAttribute(store.codec.decompress(blob));
    }
}
