package toolkit.store;

/** A store transaction, read-only or read-write. */
public interface Txn extends AutoCloseable {
    void commit();
    boolean isReadOnly();
    /**
     * close is redeclared without a checked exception, so try-with-resources needs no catch.
     */
    @Override void close();
}
