package toolkit.store;

import java.util.List;

import toolkit.keycodec.NulKeyCodec;

/**
 * The class<->key vocabulary of a store, so callers never need the concrete store class.
 */
public interface ClassRegistry {

    /** The classes with a record. */
    List<Class<?>> dbNames(Txn txn);

    /** The local class-index symbol of {@code clazz}. */
    byte[] classIdx(Class<?> clazz);

    /** {@link #classIdx} as an int. */
    int classIdxInt(Class<?> clazz);

    /** Inverse of {@link #classIdxInt}. */
    Class<?> classForIdx(int idx);

    /** The class a simple name resolves to. */
    Class<?> classForName(String name);

    /** The full key of {@code localKey} under {@code clazz}. */
    default long fullKeyOf(Class<?> clazz, byte[] localKey) {
        // This packs the int class index and the local key, read through u32le, into a single
        // long.
        return NulKeyCodec.fullKey(classIdxInt(clazz), NulKeyCodec.u32le(localKey));
    }
}
