package toolkit.harness;

import it.unimi.dsi.fastutil.longs.LongArrayList;

import java.io.IOException;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import toolkit.codec.FragmentCodec;
import toolkit.keycodec.NulKeyCodec;
import toolkit.store.RawRow;
import toolkit.store.Store;
import toolkit.store.Txn;

/**
 * Writes stored objects into zip members framed by a feed envelope: the
 * envelope head, the decompressed stored fragments, and the envelope tail.
 */
public final class FrameWriter {

    /** The default Fragments: returns the fragment unchanged. */
    private static final Fragments VERBATIM = (cls, xml) -> xml;

    private final Store db;
    private final Txn tx;
    private final ZipWriter out;
    private final NetexEnvelope env;
    private final Fragments hook;
    private final FragmentCodec codec = new FragmentCodec();

    /** No hook — stored bytes go out as they are stored. */
    public FrameWriter(Store db, Txn tx, ZipWriter out, NetexEnvelope env) {
        this(db, tx, out, env, VERBATIM);
    }

    /**
     * @param hook edit the decompressed fragment before it is written, or return
     *     it unchanged.
     */
    public FrameWriter(Store db, Txn tx, ZipWriter out, NetexEnvelope env, Fragments hook) {
        this.db = db; this.tx = tx; this.out = out; this.env = env; this.hook = hook;
    }

    /** The fragment edit a driver passes. {@code xml} is the decompressed
     *  fragment of an object of class {@code cls}; the return value is written. */
    @FunctionalInterface public interface Fragments {
        byte[] of(Class<?> cls, byte[] xml);
    }

    /** Open the next zip member and write the envelope head. */
    public void entry(String name) throws IOException {
        out.openEntry(name);
        env.open(out);
    }

    /** Write the envelope tail and close the member. */
    public void end() throws IOException {
        env.close(out);
        out.closeEntry();
    }

    /** Every stored object of a class, in store order. Returns the count. */
    public long all(Class<?> cls) throws IOException {
        long n = 0;
        // The returned count always equals the number of rows written. The cursor is closed in
        // the finally, also when a write fails.
        Iterator<RawRow> it = db.iterRawObjects(tx, cls).iterator();
        try {
            while (it.hasNext()) { write(cls, it.next().blob()); n++; }
        } finally { closeCursor(it); }
        return n;
    }

    /** {@link #all} by class name; writes nothing for a class the store does
     *  not know. */
    public long all(String cls) throws IOException {
        Class<?> c = db.classForName(cls);
        return c == null ? 0 : all(c);
    }

    /** The first stored object of a class, or none. Returns the count. */
    public long first(Class<?> cls) throws IOException {
        // The cursor is usually left after at most one row. It is closed in the finally here.
        Iterator<RawRow> it = db.iterRawObjects(tx, cls).iterator();
        try {
            if (!it.hasNext()) return 0;
            write(cls, it.next().blob());
            return 1;
        } finally { closeCursor(it); }
    }

    /** {@link #first} by class name; writes nothing for a class the store does
     *  not know. */
    public long first(String cls) throws IOException {
        Class<?> c = db.classForName(cls);
        return c == null ? 0 : first(c);
    }

    /** Stored objects found by full key, written in list order. */
    public void byFullKey(LongArrayList fullkeys, Class<?> cls) throws IOException {
        // Only the local part of each full key is used, encoded as a 32-bit little-endian key.
        // Every key is looked up under cls, so the list must hold keys of that one class.
        for (long k : fullkeys)
            write(cls, db.loadRawObject(tx, cls, NulKeyCodec.u32le(NulKeyCodec.fullKeyLocal(k))));
    }

    /**
     * Container elements in plan order: for each entry, the stored objects of
     * the listed classes wrapped in an element named by the key. An entry with
     * no stored objects writes no element.
     */
    public void containers(Map<String, List<String>> plan) throws IOException {
        for (Map.Entry<String, List<String>> e : plan.entrySet()) {
            boolean opened = false;
            for (String cls : e.getValue()) {
                Class<?> c = db.classForName(cls);
                if (c == null) continue;
                Iterator<RawRow> it = db.iterRawObjects(tx, c).iterator();
                try {
                    while (it.hasNext()) {
                        // The opening tag is written only with the first object. An entry whose
                        // classes are unknown to the store or have no rows therefore writes no
                        // element at all. The key is written as the element name exactly as given.
                        if (!opened) { out.write("<" + e.getKey() + ">"); opened = true; }
                        write(c, it.next().blob());
                    }
                } finally { closeCursor(it); }
            }
            if (opened) { out.write("</" + e.getKey() + ">"); }
        }
    }

    /** Whether a class has any stored rows. */
    public boolean hasRows(Class<?> cls) {
        // Only whether a first row exists is asked, so the cursor is closed right after.
        Iterator<byte[]> it = db.scanObjects(tx, cls).iterator();
        try { return it.hasNext(); } finally { closeCursor(it); }
    }

    /** {@link #hasRows}, false for a class the store does not know. */
    public boolean hasRows(String cls) {
        Class<?> c = db.classForName(cls);
        return c != null && hasRows(c);
    }

    private void write(Class<?> cls, byte[] blob) throws IOException {
        // The hook always gets decompressed bytes, and each object written is counted once.
        out.write(hook.of(cls, codec.decompress(blob)));
        out.countObject();
    }

    /** Close a cursor that was left before it was exhausted. */
    private static void closeCursor(Iterator<?> it) {
        // A failure while closing is swallowed so it cannot hide the result or the exception of
        // the caller.
        if (it instanceof AutoCloseable c) { try { c.close(); } catch (Exception ignore) {} }
    }
}
