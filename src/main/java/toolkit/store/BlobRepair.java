package toolkit.store;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import noi.netex.model.VersionOfObjectRefStructure;

import org.lmdbjava.Dbi;

import toolkit.codec.RefPatcher;
import toolkit.keycodec.NulKeyCodec;
import toolkit.model.ModelRegistry;
import toolkit.model.RecursiveAttributes;
import toolkit.util.Conf;
import toolkit.util.Log;

/**
 * The stored-blob repair cycle: byte-patch a stored record through {@link RefPatcher},
 * falling back to a full re-marshal through {@code store.codec} when the patcher refuses.
 *
 * <p>{@code REF_PATCH} switches the byte patching; off, every repair re-marshals.
 *
 * <p>The counters are plain longs and are not synchronised.
 */
final class BlobRepair {

    /**
     * Read once when the class loads, so a later change to the setting has no effect on a running
     * process.
     */
    private static final boolean REF_PATCH = Conf.on(Conf.REF_PATCH);
    private static final boolean INVENT_NAME_OF_REF_CLASS =
            Conf.on(Conf.INVENT_NAME_OF_REF_CLASS);

    private final AbstractLmdbStore store;
    private final RefPatcher refPatcher = new RefPatcher();
    /** patchedInPlace, neededNoWrite, remarshalFallbacks, attributeConflicts, missingBlobs
     *  (odd-named matches are read from {@link #refPatcher}) */
    private final long[] stats = new long[5];

    BlobRepair(AbstractLmdbStore store) { this.store = store; }

    RefPatcher patcher() { return refPatcher; }

    // ── snapshot pairing ───────────────────────────────────────────────────────

    /**
     * Freeze each ref's {ref, version, nameOfRefClass} per position, for a
     * {@link RefPatcher#patchSet} pairing.
     */
    static String[][] snapshotRefs(List<RecursiveAttributes.Ref> refs) {
        // Row i pairs with refs.get(i), so the before and after snapshots must list the refs in
        // the same order.
        String[][] out = new String[refs.size()][];
        for (int i = 0; i < refs.size(); i++) {
            VersionOfObjectRefStructure r = refs.get(i).refObject();
            // The strings are captured now, so later setter calls on the ref objects leave this
            // snapshot unchanged.
            String[] slot = new String[3];
            slot[0] = r.getRef();
            slot[1] = r.getVersion();
            slot[2] = r.getNameOfRefClass();
            out[i] = slot;
        }
        return out;
    }

    /**
     * Encode a ref as an index key, resolving the target class name: the ref's own
     * nameOfRefClass when registered, else the name derived from the ref's Java type through
     * {@link RecursiveAttributes#deriveTargetName}, else {@code DataManagedObject}.
     * The ref itself is not mutated.
     */
    byte[] encodeLiveRef(VersionOfObjectRefStructure ref) {
        String name = ref.getNameOfRefClass();
        // A null name or an unregistered name falls through to the class-derived name, then to
        // DataManagedObject.
        boolean known = name != null && ModelRegistry.isRegistered(name);
        if (!known) {
            name = RecursiveAttributes.deriveTargetName(ref.getClass());
            if (!ModelRegistry.isRegistered(name)) name = "DataManagedObject";
        }
        return NulKeyCodec.encodeKey(ref.getRef(), ref.getVersion(),
                NulKeyCodec.classIdxBytes(store.idxForName(name)), true);
    }

    // ── repair cycle ───────────────────────────────────────────────────────────

    /** Encode {@code obj} and put it under {@code fullKey} in its class dbi, overwriting any record. */
    private void writeBlob(AbstractLmdbStore.LmdbTxn txn, long fullKey, Object obj) {
        // The class index packed in the full key selects the dbi, and the local part is its key
        // there.
        int classIdx = NulKeyCodec.fullKeyClassIdx(fullKey);
        Dbi<byte[]> dbi = store.classDbi(txn, classIdx, true);
        dbi.put(txn.tx, NulKeyCodec.u32le(NulKeyCodec.fullKeyLocal(fullKey)), store.codec.encode(obj));
    }

    /**
     * Write the repaired blob: byte-patch the stored bytes when {@link RefPatcher#patchSet}
     * yields a patch set and the patch succeeds, else fall back to a full marshal.
     * {@code before} is the pre-flush ref snapshot paired with {@code refs}.
     */
    void writeRepairedBlob(AbstractLmdbStore.LmdbTxn txn, long fullKey, Object obj,
                                  List<RecursiveAttributes.Ref> refs, String[][] before) {
        // With byte patching off, every repair is a full marshal and is counted as a re-marshal
        // fallback.
        if (!REF_PATCH) {
            writeBlob(txn, fullKey, obj);
            stats[2]++;
            return;
        }
        Map<RefPatcher.Key, RefPatcher.Val> patches =
                RefPatcher.patchSet(before, snapshotRefs(refs), INVENT_NAME_OF_REF_CLASS);
        // A refused pairing counts as both an attribute conflict and a fallback, so fallbacks are
        // never fewer than conflicts.
        if (patches == null) {
            // pairing refused: marshal instead of byte-patch
            stats[3]++;
            stats[2]++;
            writeBlob(txn, fullKey, obj);
            return;
        }
        // An empty patch set performs no put, so the stored record stays byte-for-byte as it was.
        if (patches.isEmpty()) {
            stats[1]++;   // nothing to change
            return;   // the stored bytes already carry them
        }
        int classIdx = NulKeyCodec.fullKeyClassIdx(fullKey);
        Dbi<byte[]> dbi = store.classDbi(txn, classIdx, true);
        byte[] key = NulKeyCodec.u32le(NulKeyCodec.fullKeyLocal(fullKey));
        // The current record is read in the same transaction that the patched bytes are written
        // back in.
        byte[] stored = dbi.get(txn.tx, key);
        byte[] patched = stored == null ? null
                : refPatcher.patch(store.codec.decompress(stored), patches);
        // Both an absent blob and a patcher refusal marshal from obj; only the absent case adds to
        // missingBlobs.
        if (patched == null) {
            if (stored == null) stats[4]++;   // blob absent from the store: write fresh
            stats[2]++;
            writeBlob(txn, fullKey, obj);   // marshal it
            return;
        }
        // The patcher works on decompressed bytes, so the result goes back through encodeRaw
        // rather than encode.
        dbi.put(txn.tx, key, store.codec.encodeRaw(patched));
        stats[0]++;
    }

    /** Log the repair counters for {@code stage}, then reset the per-stage ones. */
    void logPatchStats(String stage) {
        Log.info("[%s] blob repair: %d patched in place, %d needed no write, %d re-marshal fallbacks "
                        + "(%d attribute conflicts, %d missing blobs); %d odd-named ref elements",
                stage, stats[0], stats[1], stats[2], stats[3], stats[4], refPatcher.oddlyNamedMatches());
        Log.info("[%s] blob repair refusals {cr, malformed, offsets, unlanded, tagscan} = %s "
                        + "(these two counters are cumulative over the store, not per stage)",
                stage, Arrays.toString(refPatcher.refusals()));
        // This clears only the local counters; the patcher's match and refusal counts keep
        // accumulating across stages.
        Arrays.fill(stats, 0L);
    }
}
