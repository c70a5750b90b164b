package toolkit.store;

/** A stored object as its class database holds it: the local key and the compressed blob. */
public record RawRow(byte[] localKey, byte[] blob) {}
