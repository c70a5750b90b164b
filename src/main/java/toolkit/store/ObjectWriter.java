package toolkit.store;

import it.unimi.dsi.fastutil.longs.LongArrayList;

import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;

import noi.netex.model.EntityInVersionStructure;
import noi.netex.model.EntityStructure;

import org.lmdbjava.Dbi;

import toolkit.keycodec.NulKeyCodec;
import toolkit.model.RecursiveAttributes;
import toolkit.util.Log;

/**
 * The insert path of an {@link AbstractLmdbStore}: the record, the id-index row, and an edge
 * for each reference whose target is stored or else an unresolved row.
 *
 * <p>An object already stored under the same id, version and class is replaced in place (same
 * local key); when its class has a merge policy, the policy decides what is stored. A
 * {@link WithFragment} is stored with its own fragment bytes unless a merge replaced it.
 */
public final class ObjectWriter {

    /** What to store when an object of the same id, version and class is already stored. */
    @FunctionalInterface
    public interface MergeFn {
        /** The object to store, or null to store {@code incoming} as it is. */
        Object merge(Object existing, Object incoming);
    }

    private final AbstractLmdbStore store;
    private final Map<Class<?>, MergeFn> policies = new ConcurrentHashMap<>();
    private final Map<String, Long> insertedByClass = new TreeMap<>();
    private long inserted, replaced, merged, edges, unresolved;

    ObjectWriter(AbstractLmdbStore store) { this.store = store; }

    void setMergePolicy(Class<?> clazz, MergeFn fn) {
        if (fn == null) policies.remove(clazz);
        else policies.put(clazz, fn);
    }

    /** Insert the objects one by one as they are pulled. Returns the number inserted. */
    long insert(AbstractLmdbStore.LmdbTxn t, Iterator<?> objects) {
        long n = 0;
        while (objects.hasNext()) {
            insertOne(t, objects.next());
            n++;
        }
        return n;
    }

    private void insertOne(AbstractLmdbStore.LmdbTxn t, Object item) {
        Object obj = item;
        byte[] fragment = null;
        if (item instanceof WithFragment wf) {
            obj = wf.object();
            fragment = wf.fragmentXml();
        }
        Class<?> cls = obj.getClass();
        int idx = store.classIdxInt(cls);
        Dbi<byte[]> dbi = store.classDbi(t, idx, true);
        String id = ((EntityStructure) obj).getId();
        String version = obj instanceof EntityInVersionStructure v ? v.getVersion() : null;
        byte[] key = id == null ? null : NulKeyCodec.encodeKey(id, version, NulKeyCodec.classIdxBytes(idx), true);
        long fk = key == null ? -1L : store.idGet(t, key);
        if (fk != -1L) {
            // Replaced in place: same local key, its old references dropped.
            MergeFn fn = policies.get(cls);
            if (fn != null) {
                byte[] old = dbi.get(t.tx, NulKeyCodec.u32le(NulKeyCodec.fullKeyLocal(fk)));
                Object m = old == null ? null : fn.merge(store.codec.decode(old, cls), obj);
                if (m != null) {
                    obj = m;
                    fragment = null;
                    merged++;
                }
            }
            store.dropReferences(t, fk);
            replaced++;
        } else {
            fk = NulKeyCodec.fullKey(idx, store.nextLocal(t, idx));
            if (key != null) store.idPut(t, key, fk);
        }
        byte[] blob = fragment != null ? store.codec.encodeRaw(fragment) : store.codec.encode(obj);
        dbi.put(t.tx, NulKeyCodec.u32le(NulKeyCodec.fullKeyLocal(fk)), blob);

        LongArrayList targets = new LongArrayList();
        for (RecursiveAttributes.Ref r : RecursiveAttributes.references(obj)) {
            if (r.refObject().getRef() == null) continue;
            byte[] enc = store.encodeRef(r.refObject());
            AbstractLmdbStore.Hit h = store.find(t, enc);
            // A target found only by a fallback is left to resolve(), which settles the ref.
            if (h != null && !AbstractLmdbStore.isFallback(r.refObject(), h)) {
                targets.add(h.fullKey());
            } else {
                store.putUnresolved(t, fk, enc);
                unresolved++;
            }
        }
        store.appendEdges(t, fk, targets);
        edges += targets.size();
        insertedByClass.merge(cls.getSimpleName(), 1L, Long::sum);
        inserted++;
    }

    long insertedTotal() { return inserted; }

    Map<String, Long> insertedByClass() { return new TreeMap<>(insertedByClass); }

    void logProfile(String stage) {
        Log.info("[%s] load profile: %,d objects inserted (%,d replaced in place, %,d merged), "
                + "%,d edges and %,d unresolved references written", stage, inserted, replaced, merged,
                edges, unresolved);
    }
}
