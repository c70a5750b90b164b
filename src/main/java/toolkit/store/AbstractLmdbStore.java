package toolkit.store;

import it.unimi.dsi.fastutil.longs.LongArrayList;
import it.unimi.dsi.fastutil.longs.LongOpenHashSet;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.BiFunction;

import noi.netex.model.EntityStructure;
import noi.netex.model.VersionOfObjectRefStructure;

import org.lmdbjava.ByteArrayProxy;
import org.lmdbjava.Cursor;
import org.lmdbjava.Dbi;
import org.lmdbjava.DbiFlags;
import org.lmdbjava.Env;
import org.lmdbjava.EnvFlags;
import org.lmdbjava.GetOp;

import toolkit.codec.FragmentCodec;
import toolkit.keycodec.NulKeyCodec;
import toolkit.model.ContainmentIndex;
import toolkit.model.ModelRegistry;
import toolkit.model.RecursiveAttributes;
import toolkit.util.Conf;
import toolkit.util.Log;
import toolkit.util.Strictness;

/**
 * A store in an LMDB environment (the directory's {@code data.mdb}).
 *
 * <p>Databases: {@code _meta} (the format and the blob-repair marker), {@code _class_idx}
 * (the class table, u32le class index to simple name, written once at creation from
 * {@link ModelRegistry#classes()}), one integer-keyed database per class (u32le local key to
 * the compressed fragment), {@code _ids} (encoded id key to the 8-byte big-endian full key),
 * {@code _edges} (referrer full key and block number to a block of at most
 * {@link Conf#V2_BLOCK_PAIRS} target full keys, so each block holds that many edge pairs of one
 * referrer) and {@code _unresolved} (referrer full key and encoded target, empty value).
 *
 * <p>The environment is opened {@code MDB_NOTLS}, so several read transactions may be open at
 * once and be read on other threads.
 */
public abstract class AbstractLmdbStore implements Store {

    /** The names whose embedded objects {@link #resolveEmbeddings} wires to their carriers:
     *  runtime or declared-type simple names. */
    public record EmbeddingScope(Set<String> simpleNames) {}

    /** References resolved only by a fallback, over the process. */
    private static final AtomicLong REF_FALLBACKS = new AtomicLong();

    /** 2^36 bytes, a 64 GiB map, as the format sniff uses. */
    static final long MAP_SIZE = 68719476736L;
    private static final byte[] FORMAT_KEY = utf8("format");
    private static final byte[] MARKER_KEY = utf8("blobRepair");
    private static final byte[] EMPTY = new byte[0];

    private final Path path;
    private final boolean readonly;
    private final EmbeddingScope scope;
    private final Env<byte[]> env;
    private final Dbi<byte[]> meta;
    private final Dbi<byte[]> ids;
    private final Dbi<byte[]> edges;
    private final Dbi<byte[]> unresolved;
    private final Map<Integer, Dbi<byte[]>> classDbis = new ConcurrentHashMap<>();
    private final Map<Integer, String> idxToName = new HashMap<>();
    private final Map<Class<?>, Integer> classToIdx = new HashMap<>();

    /** The codec of the stored blobs. */
    final FragmentCodec codec = new FragmentCodec();
    /** Class index to class, per the store's class table; null for an index with no class. */
    final Map<Integer, Class<?>> idxToClass = new HashMap<>();
    private final BlobRepair repair = new BlobRepair(this);
    private final ClosureQueries closure = new ClosureQueries(this);
    private final ObjectWriter writer = new ObjectWriter(this);
    private final Map<String, Long> clonedByClass = new TreeMap<>();
    private long clonedTotal;

    /**
     * Open (creating the directory and the store when writable and absent) the store at
     * {@code path}; a fresh store gets {@code _meta/format = format} and its class table.
     */
    protected AbstractLmdbStore(Path path, boolean readonly, EmbeddingScope scope, String format) {
        this.path = path;
        this.readonly = readonly;
        this.scope = scope;
        if (!readonly) {
            try { Files.createDirectories(path); } catch (IOException e) { throw new UncheckedIOException(e); }
        }
        Env.Builder<byte[]> b = Env.create(ByteArrayProxy.PROXY_BA).setMapSize(MAP_SIZE)
                .setMaxDbs(ModelRegistry.classes().size() + 8);
        env = readonly ? b.open(path.toFile(), EnvFlags.MDB_NOTLS, EnvFlags.MDB_RDONLY_ENV)
                : b.open(path.toFile(), EnvFlags.MDB_NOTLS);
        try {
            List<byte[]> existing = env.getDbiNames();
            DbiFlags[] create = readonly ? new DbiFlags[0] : new DbiFlags[]{DbiFlags.MDB_CREATE};
            try (org.lmdbjava.Txn<byte[]> t = readonly ? env.txnRead() : env.txnWrite()) {
                meta = env.openDbi(t, utf8("_meta"), null, false, create);
                Dbi<byte[]> table = env.openDbi(t, utf8("_class_idx"), null, false, create);
                ids = env.openDbi(t, utf8("_ids"), null, false, create);
                edges = env.openDbi(t, utf8("_edges"), null, false, create);
                unresolved = env.openDbi(t, utf8("_unresolved"), null, false, create);
                // The class table is written once, when the store is created.
                if (!readonly && meta.get(t, FORMAT_KEY) == null) {
                    List<Class<?>> classes = ModelRegistry.classes();
                    for (int i = 0; i < classes.size(); i++)
                        table.put(t, NulKeyCodec.u32le(i), utf8(classes.get(i).getSimpleName()));
                    meta.put(t, FORMAT_KEY, utf8(format));
                }
                try (Cursor<byte[]> c = table.openCursor(t)) {
                    for (boolean ok = c.first(); ok; ok = c.next()) {
                        if (c.key().length != 4) continue;
                        int idx = NulKeyCodec.u32le(c.key());
                        String name = new String(c.val(), StandardCharsets.UTF_8);
                        idxToName.put(idx, name);
                        Class<?> cls = ModelRegistry.classForName(name);
                        if (cls != null && cls.getSimpleName().equals(name)) {
                            idxToClass.put(idx, cls);
                            classToIdx.put(cls, idx);
                        }
                    }
                }
                Map<String, Integer> byName = new HashMap<>();
                idxToName.forEach((i, n) -> byName.put(n, i));
                for (byte[] name : existing) {
                    Integer idx = byName.get(new String(name, StandardCharsets.UTF_8));
                    if (idx != null) classDbis.put(idx, env.openDbi(t, name, null, false, DbiFlags.MDB_INTEGERKEY));
                }
                t.commit();
            }
        } catch (RuntimeException e) {
            env.close();
            throw e;
        }
    }

    // ── transactions ──────────────────────────────────────────────────────────

    /** A transaction on this store; its open cursors are closed when it ends. */
    final class LmdbTxn implements Txn {
        /** The LMDB transaction. */
        final org.lmdbjava.Txn<byte[]> tx;
        private final List<Rows<?>> cursors = Collections.synchronizedList(new ArrayList<>());
        /** Class databases created in this transaction, forgotten again if it is discarded. */
        private final List<Integer> created = new ArrayList<>();
        /** The next free local key per class, for inserts. */
        final Map<Integer, Integer> nextLocal = new HashMap<>();
        private boolean committed;
        private boolean ended;

        LmdbTxn(org.lmdbjava.Txn<byte[]> tx) { this.tx = tx; }

        private AbstractLmdbStore store() { return AbstractLmdbStore.this; }

        @Override public void commit() {
            closeCursors();
            tx.commit();
            committed = true;
        }

        @Override public boolean isReadOnly() { return tx.isReadOnly(); }

        /** Ends the transaction; without a commit its work is discarded. */
        @Override public void close() {
            if (ended) return;
            ended = true;
            closeCursors();
            tx.close();
            if (!committed) for (Integer idx : created) classDbis.remove(idx);
        }

        private void closeCursors() {
            for (Rows<?> r : List.copyOf(cursors)) r.close();
        }
    }

    @Override public Txn roTxn() { return new LmdbTxn(env.txnRead()); }

    @Override public Txn rwTxn() {
        if (readonly) throw new IllegalStateException(path + " is open readonly");
        return new LmdbTxn(env.txnWrite());
    }

    /** This store's transaction behind {@code txn}. */
    LmdbTxn cast(Txn txn) {
        if (txn instanceof LmdbTxn t && t.store() == this) return t;
        throw new IllegalArgumentException("not a transaction of this store: " + txn);
    }

    /** The database of class {@code classIdx}; null when absent and {@code create} is false. */
    Dbi<byte[]> classDbi(LmdbTxn txn, int classIdx, boolean create) {
        Dbi<byte[]> d = classDbis.get(classIdx);
        if (d != null || !create) return d;
        String name = idxToName.get(classIdx);
        if (name == null) throw new IllegalArgumentException("class index " + classIdx + " is not in the class table");
        d = env.openDbi(txn.tx, utf8(name), null, false, DbiFlags.MDB_CREATE, DbiFlags.MDB_INTEGERKEY);
        classDbis.put(classIdx, d);
        txn.created.add(classIdx);
        return d;
    }

    /** The class index of a registered simple name ({@code DataManagedObject} included), or -1. */
    int idxForName(String simpleName) {
        Integer i = classToIdx.get(ModelRegistry.classForName(simpleName));
        return i == null ? -1 : i;
    }

    // ── class registry ────────────────────────────────────────────────────────

    @Override public List<Class<?>> dbNames(Txn txn) {
        LmdbTxn t = cast(txn);
        List<Class<?>> out = new ArrayList<>();
        for (int idx : new TreeSet<>(classDbis.keySet())) {
            Class<?> c = idxToClass.get(idx);
            if (c != null && classDbis.get(idx).stat(t.tx).entries > 0) out.add(c);
        }
        return out;
    }

    @Override public byte[] classIdx(Class<?> clazz) { return NulKeyCodec.classIdxBytes(classIdxInt(clazz)); }

    @Override public int classIdxInt(Class<?> clazz) {
        Integer i = classToIdx.get(clazz);
        if (i == null) throw new IllegalArgumentException(clazz.getName() + " is not in the class table of " + path);
        return i;
    }

    @Override public Class<?> classForIdx(int idx) { return idxToClass.get(idx); }

    @Override public Class<?> classForName(String name) {
        Class<?> c = ModelRegistry.classForName(name);
        return c != null && classToIdx.containsKey(c) ? c : null;
    }

    // ── reads ─────────────────────────────────────────────────────────────────

    @Override public Iterable<Object> iterOnlyObjects(Txn txn, Class<?> clazz) {
        return classRows(txn, clazz, (k, v) -> codec.decode(v, clazz));
    }

    @Override public Iterable<RawRow> iterRawObjects(Txn txn, Class<?> clazz) {
        return classRows(txn, clazz, RawRow::new);
    }

    @Override public Iterable<ObjectRow> iterObjects(Txn txn, Class<?> clazz) {
        return classRows(txn, clazz, (k, v) -> new ObjectRow(k, codec.decode(v, clazz)));
    }

    @Override public Iterable<byte[]> scanObjects(Txn txn, Class<?> clazz) {
        return classRows(txn, clazz, (k, v) -> k);
    }

    private <T> Iterable<T> classRows(Txn txn, Class<?> clazz, BiFunction<byte[], byte[], T> map) {
        LmdbTxn t = cast(txn);
        Integer idx = classToIdx.get(clazz);
        return () -> {
            Dbi<byte[]> dbi = idx == null ? null : classDbi(t, idx, false);
            return dbi == null ? Collections.emptyIterator() : new Rows<>(t, dbi, null, map);
        };
    }

    @Override public Iterable<long[]> iterEdges(Txn txn) {
        LmdbTxn t = cast(txn);
        return () -> new Flat<>(new Rows<>(t, edges, null, (k, v) -> {
            long referrer = u64(k, 0);
            List<long[]> out = new ArrayList<>(v.length / 8);
            for (int i = 0; i < v.length; i += 8) out.add(new long[]{referrer, u64(v, i)});
            return out;
        }));
    }

    @Override public Iterable<IdRow> iterIdIndex(Txn txn) {
        LmdbTxn t = cast(txn);
        return () -> new Rows<>(t, ids, null, (k, v) -> new IdRow(k, u64(v, 0)));
    }

    @Override public Iterable<UnresolvedRow> iterUnresolved(Txn txn) {
        LmdbTxn t = cast(txn);
        return () -> new Rows<>(t, unresolved, null,
                (k, v) -> new UnresolvedRow(u64(k, 0), Arrays.copyOfRange(k, 8, k.length), -1));
    }

    @Override public Iterable<byte[]> scanUnresolved(Txn txn) {
        LmdbTxn t = cast(txn);
        return () -> new Rows<>(t, unresolved, null, (k, v) -> k);
    }

    @Override public Object loadObjectByFullKey(Txn txn, long fullKey) {
        Class<?> cls = idxToClass.get(NulKeyCodec.fullKeyClassIdx(fullKey));
        byte[] blob = cls == null ? null
                : loadRawObject(txn, cls, NulKeyCodec.u32le(NulKeyCodec.fullKeyLocal(fullKey)));
        return blob == null ? null : codec.decode(blob, cls);
    }

    @Override public byte[] loadRawObject(Txn txn, Class<?> clazz, byte[] localKey) {
        LmdbTxn t = cast(txn);
        Integer idx = classToIdx.get(clazz);
        Dbi<byte[]> dbi = idx == null ? null : classDbi(t, idx, false);
        return dbi == null ? null : dbi.get(t.tx, localKey);
    }

    @Override public long lookupFullKey(Txn txn, String id, String version, Class<?> clazz) {
        Hit h = find(cast(txn), NulKeyCodec.encodeKey(id, version, classIdx(clazz), true));
        return h == null ? -1L : h.fullKey();
    }

    @Override public long lookupFullKeyRaw(Txn txn, byte[] encodedKey) {
        byte[] v = ids.get(cast(txn).tx, encodedKey);
        return v == null ? -1L : u64(v, 0);
    }

    @Override public Iterator<Object> fetchAllReferencesByClass(Txn txn, Set<Class<?>> clazzes, boolean skipExisting) {
        return closure.fetchAllReferencesByClass(txn, clazzes, skipExisting);
    }

    /** A target found for an encoded key: its full key, its id-index key, and how it differs
     *  from what the key names: bit 1 another version, bit 2 another class. */
    record Hit(long fullKey, byte[] key, int rank) {}

    /**
     * Whether {@code ref} resolves to {@code h} only by a fallback: the target has another
     * version than the ref names, or another class than its nameOfRefClass names. A class
     * derived from the ref's type alone is no name, so a target of another class is then no
     * fallback.
     */
    static boolean isFallback(VersionOfObjectRefStructure ref, Hit h) {
        return (h.rank() & 1) != 0 || ((h.rank() & 2) != 0 && ref.getNameOfRefClass() != null);
    }

    /**
     * The stored object an encoded key names: the exact id-index row, else a row of the same id
     * whose class is the named class or a subclass of it and whose version matches (any, when
     * the key names none); else, as a fallback, one of another version, then of another class.
     * Null when the id is not stored.
     */
    Hit find(LmdbTxn t, byte[] enc) {
        byte[] v = ids.get(t.tx, enc);
        if (v != null) return new Hit(u64(v, 0), enc, 0);
        String version = NulKeyCodec.versionPart(enc);
        Class<?> named = idxToClass.get(NulKeyCodec.classTrailer(enc));
        Hit best = null;
        int bestRank = 4;
        Rows<IdRow> rows = new Rows<>(t, ids, NulKeyCodec.idPrefix(NulKeyCodec.idPart(enc)),
                (k, val) -> new IdRow(k, u64(val, 0)));
        try {
            while (rows.hasNext() && bestRank > 0) {
                IdRow r = rows.next();
                Class<?> c = idxToClass.get(NulKeyCodec.classTrailer(r.encodedKey()));
                boolean classOk = named != null && c != null && named.isAssignableFrom(c);
                boolean versionOk = version == null || version.equals(NulKeyCodec.versionPart(r.encodedKey()));
                // Rank 0 is a match; a wrong version costs 1, a wrong class 2.
                int rank = (classOk ? 0 : 2) + (versionOk ? 0 : 1);
                if (rank < bestRank) {
                    bestRank = rank;
                    best = new Hit(r.fullKey(), r.encodedKey(), rank);
                }
            }
        } finally {
            rows.close();
        }
        return best;
    }

    // ── inserts ───────────────────────────────────────────────────────────────

    @Override public long insertAnyObjects(Txn txn, Iterator<?> objects) {
        return writer.insert(cast(txn), objects);
    }

    @Override public void setMergePolicy(Class<?> clazz, ObjectWriter.MergeFn fn) {
        writer.setMergePolicy(clazz, fn);
    }

    /** The objects inserted by this store instance. */
    public long insertedTotal() { return writer.insertedTotal(); }

    /** Simple class name to objects inserted by this store instance, sorted by name. */
    public Map<String, Long> insertedByClass() { return writer.insertedByClass(); }

    /** The objects cloned into this store instance. */
    public long clonedTotal() { return clonedTotal; }

    /** Simple class name to objects cloned into this store instance, sorted by name. */
    public Map<String, Long> clonedByClass() { return new TreeMap<>(clonedByClass); }

    /** Log the insert counters of this store instance for {@code stage}. */
    public void logLoadProfile(String stage) { writer.logProfile(stage); }

    /** The id-index row of {@code key}, or -1. */
    long idGet(LmdbTxn t, byte[] key) {
        byte[] v = ids.get(t.tx, key);
        return v == null ? -1L : u64(v, 0);
    }

    void idPut(LmdbTxn t, byte[] key, long fullKey) { ids.put(t.tx, key, u64(fullKey)); }

    /** The next free local key of class {@code classIdx} in this transaction. */
    int nextLocal(LmdbTxn t, int classIdx) {
        Dbi<byte[]> dbi = classDbi(t, classIdx, true);
        int next = t.nextLocal.computeIfAbsent(classIdx, i -> {
            try (Cursor<byte[]> c = dbi.openCursor(t.tx)) {
                return c.last() ? NulKeyCodec.u32le(c.key()) + 1 : 0;
            }
        });
        t.nextLocal.put(classIdx, next + 1);
        return next;
    }

    /** A live ref as an id-index key, through {@link BlobRepair#encodeLiveRef}. */
    byte[] encodeRef(VersionOfObjectRefStructure ref) { return repair.encodeLiveRef(ref); }

    void putUnresolved(LmdbTxn t, long referrer, byte[] encodedTarget) {
        unresolved.put(t.tx, unresolvedKey(referrer, encodedTarget), EMPTY);
    }

    /** Drop the edges and unresolved rows of {@code referrer}, as before a replace. */
    void dropReferences(LmdbTxn t, long referrer) {
        byte[] prefix = u64(referrer);
        for (Dbi<byte[]> dbi : List.of(edges, unresolved)) {
            List<byte[]> keys = new ArrayList<>();
            Rows<byte[]> rows = new Rows<>(t, dbi, prefix, (k, v) -> k);
            while (rows.hasNext()) keys.add(rows.next());
            for (byte[] k : keys) dbi.delete(t.tx, k);
        }
    }

    /** Append edges from {@code referrer} to each of {@code targets}, filling its last block
     *  up to {@link Conf#V2_BLOCK_PAIRS} pairs before starting the next. */
    void appendEdges(LmdbTxn t, long referrer, LongArrayList targets) {
        if (targets.isEmpty()) return;
        int perBlock = Conf.intOf(Conf.V2_BLOCK_PAIRS);
        int block = 0;
        byte[] last = null;
        Rows<byte[][]> rows = new Rows<>(t, edges, u64(referrer), (k, v) -> new byte[][]{k, v});
        while (rows.hasNext()) {
            byte[][] kv = rows.next();
            block = ByteBuffer.wrap(kv[0], 8, 4).getInt();
            last = kv[1];
        }
        LongArrayList pending = new LongArrayList();
        if (last != null && last.length / 8 < perBlock) {
            for (int i = 0; i < last.length; i += 8) pending.add(u64(last, i));
        } else if (last != null) {
            block++;
        }
        for (int i = 0; i < targets.size(); i++) {
            pending.add(targets.getLong(i));
            if (pending.size() == perBlock) {
                putBlock(t, referrer, block++, pending);
                pending.clear();
            }
        }
        if (!pending.isEmpty()) putBlock(t, referrer, block, pending);
    }

    private void putBlock(LmdbTxn t, long referrer, int block, LongArrayList targets) {
        ByteBuffer v = ByteBuffer.allocate(targets.size() * 8);
        for (int i = 0; i < targets.size(); i++) v.putLong(targets.getLong(i));
        edges.put(t.tx, ByteBuffer.allocate(12).putLong(referrer).putInt(block).array(), v.array());
    }

    // ── resolve passes ────────────────────────────────────────────────────────

    /**
     * Wire every unresolved reference whose target is now stored into an edge and drop its
     * row. A reference resolved by a fallback (another version or class than it names) is
     * counted, and the referrer's stored blob gets the version and nameOfRefClass it names
     * settled to the target's, through {@link BlobRepair}.
     */
    @Override public long resolve() {
        long added = 0, fallbacks = 0, left = 0;
        try (LmdbTxn t = cast(rwTxn())) {
            Map<Long, List<byte[]>> byReferrer = new LinkedHashMap<>();
            for (UnresolvedRow r : iterUnresolved(t))
                byReferrer.computeIfAbsent(r.referrerFullKey(), k -> new ArrayList<>()).add(r.encodedTarget());
            for (Map.Entry<Long, List<byte[]>> e : byReferrer.entrySet()) {
                long referrer = e.getKey();
                LongArrayList targets = new LongArrayList();
                Map<BytesKey, Hit> settled = new HashMap<>();
                for (byte[] enc : e.getValue()) {
                    Hit h = find(t, enc);
                    if (h == null) { left++; continue; }
                    targets.add(h.fullKey());
                    unresolved.delete(t.tx, unresolvedKey(referrer, enc));
                    if (h.rank() != 0) settled.put(new BytesKey(enc), h);
                }
                appendEdges(t, referrer, targets);
                added += targets.size();
                if (!settled.isEmpty()) fallbacks += settle(t, referrer, settled);
            }
            t.commit();
        }
        REF_FALLBACKS.addAndGet(fallbacks);
        Log.info("[resolve] %,d edges added (%,d by a fallback), %,d references left unresolved",
                added, fallbacks, left);
        repair.logPatchStats("resolve");
        return added;
    }

    /** Rewrite the referrer's refs that were resolved by a fallback to name their target's
     *  version and class, where they name one. Returns the fallbacks (distinct targets). */
    private long settle(LmdbTxn t, long referrer, Map<BytesKey, Hit> settled) {
        Object obj = loadObjectByFullKey(t, referrer);
        if (obj == null) return 0;
        List<RecursiveAttributes.Ref> refs = RecursiveAttributes.references(obj);
        String[][] before = BlobRepair.snapshotRefs(refs);
        Set<BytesKey> counted = new java.util.HashSet<>();
        for (RecursiveAttributes.Ref r : refs) {
            VersionOfObjectRefStructure ref = r.refObject();
            if (ref.getRef() == null) continue;
            BytesKey enc = new BytesKey(repair.encodeLiveRef(ref));
            Hit h = settled.get(enc);
            if (h == null || !isFallback(ref, h)) continue;
            counted.add(enc);
            if ((h.rank() & 1) != 0) ref.setVersion(NulKeyCodec.versionPart(h.key()));
            Class<?> target = idxToClass.get(NulKeyCodec.fullKeyClassIdx(h.fullKey()));
            if ((h.rank() & 2) != 0 && ref.getNameOfRefClass() != null && target != null)
                ref.setNameOfRefClass(target.getSimpleName());
        }
        if (!counted.isEmpty()) repair.writeRepairedBlob(t, referrer, obj, refs, before);
        return counted.size();
    }

    /**
     * Wire every unresolved reference to an object embedded in a stored object (a carrier)
     * into an edge to the carrier, and drop its row; where the id stands in several carriers,
     * to one the referrer already has an edge to, else to the first. Embedded objects count
     * when their runtime or declared-type simple name is in the embedding scope.
     */
    @Override public long resolveEmbeddings() {
        long added = 0;
        try (LmdbTxn t = cast(rwTxn())) {
            Map<String, List<Long>> referrersById = new HashMap<>();
            Map<Long, List<byte[]>> rowsByReferrer = new HashMap<>();
            for (UnresolvedRow r : iterUnresolved(t)) {
                referrersById.computeIfAbsent(NulKeyCodec.idPart(r.encodedTarget()), k -> new ArrayList<>())
                        .add(r.referrerFullKey());
                rowsByReferrer.computeIfAbsent(r.referrerFullKey(), k -> new ArrayList<>()).add(r.encodedTarget());
            }
            if (!referrersById.isEmpty()) {
                Set<String> names = scope.simpleNames();
                Set<Class<?>> scopeClasses = new java.util.HashSet<>();
                for (String n : names) {
                    Class<?> c = ModelRegistry.classForName(n);
                    if (c != null) scopeClasses.add(c);
                }
                Set<Class<?>> carriers = new TreeSet<>((a, b) -> a.getSimpleName().compareTo(b.getSimpleName()));
                ContainmentIndex.collect(dbNames(t), scopeClasses).values().forEach(carriers::addAll);
                // Embedded id to the full keys of its carriers, the first first.
                Map<String, List<Long>> carriersOf = new HashMap<>();
                for (Class<?> c : carriers) {
                    for (ObjectRow row : iterObjects(t, c)) {
                        for (EntityStructure e : RecursiveAttributes.embeddedEntities(row.object(),
                                cl -> names.contains(cl.getSimpleName()))) {
                            if (e.getId() != null && referrersById.containsKey(e.getId()))
                                carriersOf.computeIfAbsent(e.getId(), k -> new ArrayList<>()).add(fullKeyOf(c, row.localKey()));
                        }
                    }
                }
                for (Map.Entry<Long, List<byte[]>> e : rowsByReferrer.entrySet()) {
                    LongOpenHashSet linked = new LongOpenHashSet();
                    for (byte[] block : rows(t, edges, u64(e.getKey()), (k, v) -> v))
                        for (int i = 0; i < block.length; i += 8) linked.add(u64(block, i));
                    LongArrayList targets = new LongArrayList();
                    for (byte[] enc : e.getValue()) {
                        List<Long> found = carriersOf.get(NulKeyCodec.idPart(enc));
                        if (found == null) continue;
                        // A carrier the referrer already has an edge to, else the first.
                        targets.add(found.stream().filter(linked::contains).findFirst().orElse(found.get(0)).longValue());
                        unresolved.delete(t.tx, unresolvedKey(e.getKey(), enc));
                    }
                    appendEdges(t, e.getKey(), targets);
                    added += targets.size();
                }
            }
            t.commit();
        }
        Log.info("[resolve-embeddings] %,d edges to carriers added", added);
        return added;
    }

    @Override public boolean blobRepairMarkerPresent(Txn txn) {
        return meta.get(cast(txn).tx, MARKER_KEY) != null;
    }

    @Override public void setBlobRepairMarker(Txn txn) {
        meta.put(cast(txn).tx, MARKER_KEY, utf8("1"));
    }

    /** Log the references resolved only by a fallback over the process, then apply
     *  {@link Strictness#REF_FALLBACK}. */
    public static void reportRefFallbacks(String tag) {
        long n = REF_FALLBACKS.get();
        Log.info("[%s] ref fallbacks: %,d", tag, n);
        Strictness.require(Strictness.REF_FALLBACK, "refFallback", n, tag,
                "references were resolved only by a fallback to another version or class than they name");
    }

    // ── clone ─────────────────────────────────────────────────────────────────

    /**
     * Copy {@code src} as it is stored (objects, id index, edges, unresolved rows) into this
     * empty store, leaving out the objects whose full keys are in {@code skip} (null: none),
     * with their id-index rows, their edges and unresolved rows, and the edges to them.
     * The class tables of both stores must be equal. {@code flags}: none are defined; pass 0.
     */
    @Override public void cloneFrom(Store src, Txn srcTxn, Txn dstTxn, LongOpenHashSet skip, int flags) {
        if (!(src instanceof AbstractLmdbStore s))
            throw new IllegalArgumentException("cannot clone from " + src);
        if (!s.idxToName.equals(idxToName))
            throw new IllegalStateException(s.path + " has another class table than " + path + "; it cannot be a clone source");
        LmdbTxn st = s.cast(srcTxn);
        LmdbTxn dt = cast(dstTxn);
        LongOpenHashSet none = new LongOpenHashSet();
        LongOpenHashSet sk = skip == null ? none : skip;
        for (int idx : new TreeSet<>(s.classDbis.keySet())) {
            Dbi<byte[]> from = s.classDbis.get(idx);
            Dbi<byte[]> to = null;
            long n = 0;
            for (byte[][] kv : s.rows(st, from, null, (k, v) -> new byte[][]{k, v})) {
                if (sk.contains(NulKeyCodec.fullKey(idx, NulKeyCodec.u32le(kv[0])))) continue;
                if (to == null) to = classDbi(dt, idx, true);
                to.put(dt.tx, kv[0], kv[1]);
                n++;
            }
            if (n > 0) {
                clonedByClass.merge(idxToName.get(idx), n, Long::sum);
                clonedTotal += n;
            }
        }
        for (byte[][] kv : s.rows(st, s.ids, null, (k, v) -> new byte[][]{k, v}))
            if (!sk.contains(u64(kv[1], 0))) ids.put(dt.tx, kv[0], kv[1]);
        for (byte[][] kv : s.rows(st, s.edges, null, (k, v) -> new byte[][]{k, v})) {
            if (sk.contains(u64(kv[0], 0))) continue;
            if (sk.isEmpty()) { edges.put(dt.tx, kv[0], kv[1]); continue; }
            ByteBuffer kept = ByteBuffer.allocate(kv[1].length);
            for (int i = 0; i < kv[1].length; i += 8) if (!sk.contains(u64(kv[1], i))) kept.putLong(u64(kv[1], i));
            if (kept.position() > 0) edges.put(dt.tx, kv[0], Arrays.copyOf(kept.array(), kept.position()));
        }
        for (byte[][] kv : s.rows(st, s.unresolved, null, (k, v) -> new byte[][]{k, v}))
            if (!sk.contains(u64(kv[0], 0))) unresolved.put(dt.tx, kv[0], kv[1]);
        Log.info("[clone] %,d objects cloned from %s", clonedTotal, s.path);
    }

    private <T> Iterable<T> rows(LmdbTxn t, Dbi<byte[]> dbi, byte[] prefix, BiFunction<byte[], byte[], T> map) {
        return () -> new Rows<>(t, dbi, prefix, map);
    }

    @Override public void close() {
        env.close();
    }

    // ── cursors ───────────────────────────────────────────────────────────────

    /**
     * A cursor over one database (the keys starting with {@code prefix}, or all), mapped row by
     * row. In a write transaction each step seeks again past the last key read, so rows may be
     * written meanwhile in the same transaction. Closed when exhausted, when closed by the
     * caller, or when its transaction ends.
     */
    private final class Rows<T> implements Iterator<T>, AutoCloseable {
        private final LmdbTxn t;
        private final Cursor<byte[]> c;
        private final byte[] prefix;
        private final BiFunction<byte[], byte[], T> map;
        private byte[] last;
        private T next;
        private boolean ready;
        private boolean done;

        Rows(LmdbTxn t, Dbi<byte[]> dbi, byte[] prefix, BiFunction<byte[], byte[], T> map) {
            this.t = t;
            this.prefix = prefix;
            this.map = map;
            this.c = dbi.openCursor(t.tx);
            t.cursors.add(this);
        }

        @Override public boolean hasNext() {
            if (ready) return true;
            if (done) return false;
            boolean ok;
            if (last == null) {
                ok = prefix == null ? c.first() : c.get(prefix, GetOp.MDB_SET_RANGE);
            } else if (t.isReadOnly()) {
                ok = c.next();
            } else {
                ok = c.get(last, GetOp.MDB_SET_RANGE);
                if (ok && Arrays.equals(c.key(), last)) ok = c.next();
            }
            if (!ok || (prefix != null && !startsWith(c.key(), prefix))) {
                close();
                return false;
            }
            last = c.key();
            next = map.apply(last, c.val());
            ready = true;
            return true;
        }

        @Override public T next() {
            if (!hasNext()) throw new NoSuchElementException();
            ready = false;
            T o = next;
            next = null;
            return o;
        }

        @Override public void close() {
            if (done) return;
            done = true;
            c.close();
            t.cursors.remove(this);
        }
    }

    /** The rows of a list-valued iterator, one by one; closing closes the source. */
    private static final class Flat<T> implements Iterator<T>, AutoCloseable {
        private final Iterator<List<T>> src;
        private Iterator<T> cur = Collections.emptyIterator();

        Flat(Iterator<List<T>> src) { this.src = src; }

        @Override public boolean hasNext() {
            while (!cur.hasNext()) {
                if (!src.hasNext()) return false;
                cur = src.next().iterator();
            }
            return true;
        }

        @Override public T next() {
            if (!hasNext()) throw new NoSuchElementException();
            return cur.next();
        }

        @Override public void close() throws Exception {
            if (src instanceof AutoCloseable c) c.close();
        }
    }

    // ── bytes ─────────────────────────────────────────────────────────────────

    private static byte[] unresolvedKey(long referrer, byte[] encodedTarget) {
        return ByteBuffer.allocate(8 + encodedTarget.length).putLong(referrer).put(encodedTarget).array();
    }

    private static byte[] u64(long v) { return ByteBuffer.allocate(8).putLong(v).array(); }

    private static long u64(byte[] b, int off) { return ByteBuffer.wrap(b, off, 8).getLong(); }

    private static boolean startsWith(byte[] b, byte[] prefix) {
        return b.length >= prefix.length && Arrays.equals(b, 0, prefix.length, prefix, 0, prefix.length);
    }

    private static byte[] utf8(String s) { return s.getBytes(StandardCharsets.UTF_8); }
}
