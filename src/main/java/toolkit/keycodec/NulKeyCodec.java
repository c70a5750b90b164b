package toolkit.keycodec;

import java.nio.charset.StandardCharsets;

/**
 * The store's key vocabulary.
 *
 * <p>A <b>full key</b> is a long holding the class index in its high 32 bits and the u32 local
 * key (the key of the object in its class database) in its low 32 bits.
 *
 * <p>An <b>encoded key</b> names an object by id, version and class, as the id index and the
 * unresolved rows hold it: the UTF-8 id, a NUL byte, the UTF-8 version (empty when there is
 * none), a NUL byte, then the class-index trailer of {@link #CLASS_IDX_BYTES} big-endian bytes.
 * Keys sort by id, then version, then class.
 */
public final class NulKeyCodec {

    /** Width of the class-index trailer of an encoded key. */
    private static final int CLASS_IDX_BYTES = 4;

    private NulKeyCodec() {}

    /** Pack a class index and a local key into a full key. */
    public static long fullKey(int classIdx, int local) {
        return ((long) classIdx << 32) | (local & 0xFFFFFFFFL);
    }

    /** The class index of a full key. */
    public static int fullKeyClassIdx(long fullKey) {
        return (int) (fullKey >>> 32);
    }

    /** The local key of a full key. */
    public static int fullKeyLocal(long fullKey) {
        return (int) fullKey;
    }

    /** A local key as the 4 little-endian bytes a class database is keyed by. */
    public static byte[] u32le(int local) {
        return new byte[]{(byte) local, (byte) (local >>> 8), (byte) (local >>> 16), (byte) (local >>> 24)};
    }

    /** The local key held by 4 little-endian bytes. */
    public static int u32le(byte[] key) {
        return (key[0] & 0xFF) | (key[1] & 0xFF) << 8 | (key[2] & 0xFF) << 16 | (key[3] & 0xFF) << 24;
    }

    /**
     * Full-key order as the store holds its objects: by class index, then by the local key read
     * as the unsigned integer its u32le bytes hold (the class databases are integer-keyed).
     */
    public static int compareFullKeysLe(long a, long b) {
        int c = Integer.compare(fullKeyClassIdx(a), fullKeyClassIdx(b));
        return c != 0 ? c : Integer.compareUnsigned(fullKeyLocal(a), fullKeyLocal(b));
    }

    /** The class-index trailer bytes of {@code classIdx}. */
    public static byte[] classIdxBytes(int classIdx) {
        return new byte[]{(byte) (classIdx >>> 24), (byte) (classIdx >>> 16), (byte) (classIdx >>> 8), (byte) classIdx};
    }

    /**
     * Encode (id, version, class) as an index key. With {@code withVersion} false the version
     * part is left empty, whatever {@code version} holds; a null version is always empty.
     */
    public static byte[] encodeKey(String id, String version, byte[] classIdxBytes, boolean withVersion) {
        byte[] i = id.getBytes(StandardCharsets.UTF_8);
        byte[] v = withVersion && version != null ? version.getBytes(StandardCharsets.UTF_8) : new byte[0];
        byte[] out = new byte[i.length + 1 + v.length + 1 + classIdxBytes.length];
        System.arraycopy(i, 0, out, 0, i.length);
        System.arraycopy(v, 0, out, i.length + 1, v.length);
        System.arraycopy(classIdxBytes, 0, out, i.length + 2 + v.length, classIdxBytes.length);
        return out;
    }

    /** The class index held in the trailer of an encoded key. */
    public static int classTrailer(byte[] encoded) {
        int n = encoded.length;
        return (encoded[n - 4] & 0xFF) << 24 | (encoded[n - 3] & 0xFF) << 16
                | (encoded[n - 2] & 0xFF) << 8 | (encoded[n - 1] & 0xFF);
    }

    /** The id of an encoded key: the bytes before the first NUL. */
    public static String idPart(byte[] encoded) {
        return new String(encoded, 0, firstNul(encoded), StandardCharsets.UTF_8);
    }

    /** The version of an encoded key, or null when its version part is empty. */
    public static String versionPart(byte[] encoded) {
        int from = firstNul(encoded) + 1;
        int to = encoded.length - CLASS_IDX_BYTES - 1;
        return to <= from ? null : new String(encoded, from, to - from, StandardCharsets.UTF_8);
    }

    /** The prefix every encoded key of {@code id} starts with: the id and its NUL. */
    public static byte[] idPrefix(String id) {
        byte[] i = id.getBytes(StandardCharsets.UTF_8);
        byte[] out = new byte[i.length + 1];
        System.arraycopy(i, 0, out, 0, i.length);
        return out;
    }

    private static int firstNul(byte[] encoded) {
        int n = 0;
        while (n < encoded.length && encoded[n] != 0) n++;
        return n;
    }
}
