package toolkit.store;

/** A raw unresolved-reference row; {@code internId} defaults to −1. */
public record UnresolvedRow(long referrerFullKey, byte[] encodedTarget, int internId) {
    /**
     * Rows built with this two-argument form always carry internId -1.
     */
    public UnresolvedRow(long referrerFullKey, byte[] encodedTarget) { this(referrerFullKey, encodedTarget, -1); }
}
