package toolkit.store;

/** The forward-closure resolve and embedding passes, and the blob-repair marker. */
public interface StoreResolve {

    /** Run the forward-closure resolve. Returns edges added. */
    long resolve();

    /** Run the embedding pass. Returns edges added. */
    long resolveEmbeddings();

    /** Whether the blob-repair marker is set, read in the caller's transaction. */
    boolean blobRepairMarkerPresent(Txn txn);

    /** Set the blob-repair marker. */
    void setBlobRepairMarker(Txn txn);
}
