package toolkit.store;

/** An id-index row: the encoded (id, version, class) key and the full key it names. */
public record IdRow(byte[] encodedKey, long fullKey) {}
