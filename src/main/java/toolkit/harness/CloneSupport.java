package toolkit.harness;

import it.unimi.dsi.fastutil.longs.LongArrayList;
import it.unimi.dsi.fastutil.longs.LongOpenHashSet;

import java.util.Iterator;
import java.util.NoSuchElementException;

import toolkit.keycodec.NulKeyCodec;
import toolkit.store.IdRow;
import toolkit.store.Store;
import toolkit.store.Txn;
import toolkit.store.UnresolvedRow;

/**
 * Helpers for cloning a store while skipping some objects and patching the objects that referred
 * to them.
 */
public final class CloneSupport {
    private CloneSupport() {}

    /**
     * Full keys of source objects whose ID already exists in the OUTPUT.
     */
    public static LongOpenHashSet duplicateIdFullKeys(Store source, Txn sourceTxn, Store target, Txn targetTxn) {
        LongOpenHashSet dups = new LongOpenHashSet();
        for (IdRow row : source.iterIdIndex(sourceTxn)) {
            // Any result other than -1L counts as the ID being present in the target.
            if (target.lookupFullKeyRaw(targetTxn, row.encodedKey()) != -1L) {
                dups.add(row.fullKey());
            }
        }
        return dups;
    }

    /**
     * Full keys of source objects that have an edge into a skipped object, excluding
     * skipped and reinserted objects. The unresolved table is not consulted.
     */
    public static LongOpenHashSet referrerFullKeys(Store source, Txn sourceTxn, LongOpenHashSet skip,
            LongOpenHashSet reinserted) {
        // An empty id set skips the unresolved-table pass.
        return referrerFullKeys(source, sourceTxn, skip, reinserted, java.util.Set.of());
    }

    /**
     * As {@link #referrerFullKeys(Store, Txn, LongOpenHashSet, LongOpenHashSet)}, plus every
     * referrer of an unresolved row whose target id is one of {@code ids}.
     */
    public static LongOpenHashSet referrerFullKeys(Store source, Txn sourceTxn, LongOpenHashSet skip,
            LongOpenHashSet reinserted, java.util.Set<String> ids) {
        LongOpenHashSet patch = new LongOpenHashSet();
        if (!skip.isEmpty()) {
            for (long[] e : source.iterEdges(sourceTxn)) {
                // e[0] is taken as the referrer and e[1] as the target.
                if (skip.contains(e[1])) patch.add(e[0]);
            }
        }
        if (!ids.isEmpty()) {
            java.util.Set<toolkit.store.BytesKey> idBytes = new java.util.HashSet<>();
            for (String id : ids) {
                // Ids are compared as UTF-8 bytes against the encoded target prefix.
                idBytes.add(new toolkit.store.BytesKey(id.getBytes(
                        java.nio.charset.StandardCharsets.UTF_8)));
            }
            for (UnresolvedRow row : source.iterUnresolved(sourceTxn)) {
                byte[] enc = row.encodedTarget(); // the id ends at the first NUL byte
                // n stops at the first NUL byte, or at enc.length when there is none.
                int n = 0; while (n < enc.length && enc[n] != 0) n++;
                if (idBytes.contains(
                        new toolkit.store.BytesKey(java.util.Arrays.copyOf(enc, n)))) {
                    patch.add(row.referrerFullKey());
                }
            }
        }
        // Removal happens after both passes, so a skipped object is dropped even if it referred to
        // another skipped one.
        patch.removeAll(skip);
        // reinserted may be null; the key set is then left as is.
        if (reinserted != null) patch.removeAll(reinserted);
        return patch;
    }

    /** Referrers as objects, in fullKey order; keys that load no object are skipped. */
    public static Iterator<Object> loadPatchObjects(Store source, Txn sourceTxn, LongOpenHashSet patch) {
        // Sorting fixes the load order, so it does not follow the hash set's iteration order.
        LongArrayList sorted = new LongArrayList(patch);
        sorted.sort((a, b) -> NulKeyCodec.compareFullKeysLe(a, b));
        return new Iterator<>() {
            private int i = 0;
            private Object next;

            @Override public boolean hasNext() {
                // Keys that load null are passed over. hasNext loads nothing while an object is
                // pending, so repeated calls do not advance.
                while (next == null && i < sorted.size()) {
                    next = source.loadObjectByFullKey(sourceTxn, sorted.getLong(i++));
                }
                return next != null;
            }

            @Override public Object next() {
                if (!hasNext()) throw new NoSuchElementException();
                Object out = next;
                next = null;
                return out;
            }
        };
    }
}
