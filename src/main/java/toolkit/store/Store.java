package toolkit.store;

import java.util.Iterator;
import java.util.Set;

/**
 * A store of NeTEx objects: one record per object in its class, an id index, the reference
 * edges between stored objects and the references whose target is not (yet) stored.
 *
 * <p>Reads and inserts run in a transaction the caller opens and ends; {@link #resolve} and
 * {@link #resolveEmbeddings} open their own. The iterables read lazily, so the transaction must
 * stay open while they are used; their iterators may be closed when left early.
 */
public interface Store extends AutoCloseable, ClassRegistry, StoreResolve {

    /** A read transaction; several may be open at once and be read on other threads. */
    Txn roTxn();

    /** The write transaction; the caller commits it. */
    Txn rwTxn();

    /** The stored objects of {@code clazz}, decoded, in store order. */
    Iterable<Object> iterOnlyObjects(Txn txn, Class<?> clazz);

    /** The stored objects of {@code clazz} as compressed blobs, in store order. */
    Iterable<RawRow> iterRawObjects(Txn txn, Class<?> clazz);

    /** The stored objects of {@code clazz}, decoded, with their local keys, in store order. */
    Iterable<ObjectRow> iterObjects(Txn txn, Class<?> clazz);

    /** The local keys of the stored objects of {@code clazz}, in store order. */
    Iterable<byte[]> scanObjects(Txn txn, Class<?> clazz);

    /** Every edge as {@code {referrer full key, target full key}}. */
    Iterable<long[]> iterEdges(Txn txn);

    /** Every id-index row. */
    Iterable<IdRow> iterIdIndex(Txn txn);

    /** Every unresolved reference. */
    Iterable<UnresolvedRow> iterUnresolved(Txn txn);

    /** The raw keys of the unresolved-reference rows. */
    Iterable<byte[]> scanUnresolved(Txn txn);

    /** The object stored under {@code fullKey}, decoded, or null. */
    Object loadObjectByFullKey(Txn txn, long fullKey);

    /** The compressed blob stored under {@code localKey} of {@code clazz}, or null. */
    byte[] loadRawObject(Txn txn, Class<?> clazz, byte[] localKey);

    /**
     * The full key of the object with this id, version (null: any) and class, or -1. When there
     * is no such object, a stored object of the id in another version or class is returned.
     */
    long lookupFullKey(Txn txn, String id, String version, Class<?> clazz);

    /** The full key an id-index key names exactly, or -1. */
    long lookupFullKeyRaw(Txn txn, byte[] encodedKey);

    /** The objects reachable from the objects of {@code clazzes}; see {@link ClosureQueries}. */
    Iterator<Object> fetchAllReferencesByClass(Txn txn, Set<Class<?>> clazzes, boolean skipExisting);

    /**
     * Insert the objects (model objects or {@link WithFragment}s) in the caller's write
     * transaction, pulling them one at a time. Returns the number inserted.
     */
    long insertAnyObjects(Txn txn, Iterator<?> objects);

    /** {@link #insertAnyObjects(Txn, Iterator)} over an iterable. */
    default long insertAnyObjects(Txn txn, Iterable<?> objects) {
        return insertAnyObjects(txn, objects.iterator());
    }

    /** Set the merge policy of {@code clazz}; null removes it. */
    void setMergePolicy(Class<?> clazz, ObjectWriter.MergeFn fn);

    /**
     * Copy {@code src} as it is stored into this empty store, skipping the full keys in
     * {@code skip} (null: none). {@code flags}: none are defined; pass 0.
     */
    void cloneFrom(Store src, Txn srcTxn, Txn dstTxn, it.unimi.dsi.fastutil.longs.LongOpenHashSet skip, int flags);

    /** Close the store; its transactions must be ended first. */
    @Override void close();
}
