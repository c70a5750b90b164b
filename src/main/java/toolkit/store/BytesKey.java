/*
 * Wraps a byte array so hash maps compare keys by content; the hash is fixed at construction, so
 * the array must not change afterwards.
 */
package toolkit.store;

import java.util.Arrays;

/** {@code byte[]}-keyed map wrapper with content equality. */
public final class BytesKey {
    public final byte[] bytes;
    private final int hash;

    public BytesKey(byte[] bytes) { this.bytes = bytes; this.hash = Arrays.hashCode(bytes); }

    @Override public boolean equals(Object o) {
        // Comparing cached hashes first rejects most unequal keys before the element-by-element
        // comparison.
        return o instanceof BytesKey b && hash == b.hash && Arrays.equals(bytes, b.bytes);
    }
    @Override public int hashCode() { return hash; }
}
