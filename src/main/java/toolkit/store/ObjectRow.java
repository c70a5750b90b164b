package toolkit.store;

/** A stored object, decoded, with its local key. */
public record ObjectRow(byte[] localKey, Object object) {}
