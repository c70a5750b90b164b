/*
 * Tests of the store, each run against a TestStore supplied by the caller. Each test builds model
 * objects with the small factories below, inserts them through Gen.apply, and reads back in
 * read-only transactions to check scan order, edges, unresolved rows, version fallback,
 * replacement, embedded targets, reference closure, cloning and refusals. The edges, unresolved
 * and fk helpers each open and close their own read transaction and copy out what they need. main
 * doubles as the child-JVM entry point for testRunDbToDb.
 */
package toolkit.store;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import noi.netex.model.Line;
import noi.netex.model.ObjectFactory;
import noi.netex.model.Operator;
import noi.netex.model.OperatorRefStructure;
import noi.netex.model.PassengerStopAssignment;
import noi.netex.model.Quay;
import noi.netex.model.QuayRefStructure;
import noi.netex.model.Quays_RelStructure;
import noi.netex.model.Route;
import noi.netex.model.LineRefStructure;
import noi.netex.model.StopPlace;

import org.lmdbjava.ByteArrayProxy;
import org.lmdbjava.Env;

import toolkit.harness.DbToDb;
import toolkit.keycodec.NulKeyCodec;
import toolkit.test.Check;
import toolkit.test.Gen;
import toolkit.test.TestStore;

public final class StoreTest {

    private StoreTest() {}

    /**
     * Shared factory that wraps Quays and ref structures in the JAXBElements that list and ref
     * fields hold.
     */
    private static final ObjectFactory F = new ObjectFactory();

    /**
     * Operators are built at version "1"; testVersionFallbackSettled changes the version
     * afterwards.
     */
    private static Operator operator(String id, String name) {
        Operator o = new Operator();
        o.setId(id);
        o.setVersion("1");
        o.setName(noi.netex.text.Mls.of(name));
        return o;
    }

    /**
     * A null operatorId leaves the OperatorRef unset, giving a Line with no outgoing ref;
     * testReinsertReplaces uses this to drop an edge.
     */
    private static Line line(String id, String operatorId) {
        Line l = new Line();
        l.setId(id);
        l.setVersion("1");
        if (operatorId != null) l.setOperatorRef(new OperatorRefStructure().withRef(operatorId).withVersion("1"));
        return l;
    }

    /**
     * Each quay id becomes an embedded version "1" Quay, added in argument order.
     */
    private static StopPlace stopPlace(String id, String... quayIds) {
        Quays_RelStructure qs = new Quays_RelStructure();
        for (String q : quayIds) {
            Quay quay = new Quay();
            quay.setId(q);
            quay.setVersion("1");
            qs.getQuayRefOrQuay().add(F.createQuay(quay));
        }
        StopPlace sp = new StopPlace();
        sp.setId(id);
        sp.setVersion("1");
        sp.setQuays(qs);
        return sp;
    }

    /**
     * All given objects go to Gen.apply as one iterator in a single call; the db and txn arguments
     * are not used.
     */
    private static void insert(TestStore ts, Object... objs) {
        Gen.apply(ts, (db, txn) -> List.of(objs).iterator());
    }

    /**
     * The pairs are copied into a list so they stay usable after the transaction closes; the tests
     * read [0] as the referrer's full key and [1] as the target's.
     */
    private static List<long[]> edges(TestStore ts) {
        try (Txn tx = ts.store.roTxn()) {
            List<long[]> out = new ArrayList<>();
            for (long[] e : ts.store.iterEdges(tx)) out.add(e);
            return out;
        }
    }

    private static List<UnresolvedRow> unresolved(TestStore ts) {
        try (Txn tx = ts.store.roTxn()) {
            List<UnresolvedRow> out = new ArrayList<>();
            for (UnresolvedRow r : ts.store.iterUnresolved(tx)) out.add(r);
            return out;
        }
    }

    /**
     * Looks up the full key by id and class, passing null as the version.
     */
    private static long fk(TestStore ts, String id, Class<?> cls) {
        try (Txn tx = ts.store.roTxn()) {
            return ts.store.lookupFullKey(tx, id, null, cls);
        }
    }

    /** Full keys of 300 rows (local keys past one byte) come out of a class scan in
     *  compareFullKeysLe order. */
    public static void testStoreOrder(TestStore ts) {
        List<Object> ops = new ArrayList<>();
        // 300 operators, op:0 to op:299, so local keys pass 255 and need more than one byte.
        for (int i = 0; i < 300; i++) ops.add(operator("op:" + i, "n"));
        Gen.apply(ts, (db, txn) -> ops.iterator());
        List<Long> scanned = new ArrayList<>();
        try (Txn tx = ts.store.roTxn()) {
            // The scan yields local keys; fullKeyOf turns each back into a full key for the
            // Operator class.
            for (byte[] lk : ts.store.scanObjects(tx, Operator.class)) scanned.add(ts.store.fullKeyOf(Operator.class, lk));
        }
        Check.equals(300, scanned.size(), "rows");
        List<Long> sorted = new ArrayList<>(scanned);
        // Sorting a copy and finding it equal shows the scan already came out in compareFullKeysLe
        // order.
        sorted.sort(NulKeyCodec::compareFullKeysLe);
        Check.equals(sorted, scanned, "store order is compareFullKeysLe order");
    }

    /** A ref inserted before its target becomes an edge on resolve(); one whose target never
     *  comes stays unresolved. */
    public static void testResolveLateTarget(TestStore ts) {
        // l:1 refers to op:1, not yet inserted, and l:2 to op:missing, so both refs start
        // unresolved: 2 rows.
        insert(ts, line("l:1", "op:1"), line("l:2", "op:missing"));
        Check.equals(2, unresolved(ts).size(), "unresolved before");
        insert(ts, operator("op:1", "A"));
        // resolve() returns the count of new edges: only op:1 now exists, so 1.
        Check.equals(1L, ts.store.resolve(), "edges added");
        List<long[]> e = edges(ts);
        Check.equals(1, e.size(), "edges");
        Check.equals(fk(ts, "l:1", Line.class), e.get(0)[0], "referrer");
        Check.equals(fk(ts, "op:1", Operator.class), e.get(0)[1], "target");
        List<UnresolvedRow> left = unresolved(ts);
        Check.equals(1, left.size(), "still unresolved");
        // idPart takes the id out of the encoded target key of the one row left.
        Check.equals("op:missing", NulKeyCodec.idPart(left.get(0).encodedTarget()), "left target");
    }

    /** Edges past one block of pairs (tests run with 128 per block) are all kept, including
     *  one that resolve() appends to a referrer's last block later. */
    public static void testEdgeBlocks(TestStore ts) {
        List<Object> objs = new ArrayList<>();
        noi.netex.model.LineRefs_RelStructure members = new noi.netex.model.LineRefs_RelStructure();
        // i runs 0 to 130: Lines l:0 to l:129 are stored, but the group refers to all 131, so the
        // ref to l:130 has no target yet.
        for (int i = 0; i <= 130; i++) {
            if (i < 130) objs.add(line("l:" + i, null));
            members.getLineRef().add(F.createLineRef(new LineRefStructure().withRef("l:" + i).withVersion("1")));
        }
        noi.netex.model.GroupOfLines g = new noi.netex.model.GroupOfLines();
        g.setId("g:1");
        g.setVersion("1");
        g.setMembers(members);
        objs.add(g);
        Gen.apply(ts, (db, txn) -> objs.iterator());
        // 130 edges fill one block of 128 and spill into a second; the ref to l:130 stays
        // unresolved.
        Check.equals(130, edges(ts).size(), "edges at insert");
        insert(ts, line("l:130", null));
        Check.equals(1L, ts.store.resolve(), "late edge");
        // Only the group's edges count: 130 from the insert plus the one that resolve() appended,
        // 131.
        Check.equals(131L, edges(ts).stream().filter(e -> e[0] == fk(ts, "g:1", noi.netex.model.GroupOfLines.class)).count(),
                "edges of the group");
    }

    /** A ref naming version 1 of an object stored only as version 2 resolves by a fallback,
     *  and the stored referrer is settled to name version 2. */
    public static void testVersionFallbackSettled(TestStore ts) {
        Operator op = operator("op:1", "A");
        // The Operator is stored at version "2" while the Line's ref names version "1", so the
        // insert leaves that ref unresolved.
        op.setVersion("2");
        insert(ts, op, line("l:1", "op:1"));
        Check.equals(1, unresolved(ts).size(), "left to resolve");
        Check.equals(1L, ts.store.resolve(), "edge by fallback");
        // The Line read back through Gen.byId now names version "2".
        Check.equals("2", Gen.byId(ts, Line.class).get("l:1").getOperatorRef().getVersion(), "settled version");
    }

    /** Re-inserting an object replaces it in place: one row, the new content, its old refs gone. */
    public static void testReinsertReplaces(TestStore ts) {
        insert(ts, operator("op:1", "A"), line("l:1", "op:1"));
        Check.equals(1, edges(ts).size(), "edge at insert");
        long before = fk(ts, "op:1", Operator.class);
        // Same ids again: the Operator renamed B, and the Line without its OperatorRef.
        insert(ts, operator("op:1", "B"), line("l:1", null));
        Check.equals(before, fk(ts, "op:1", Operator.class), "same full key");
        var ops = Gen.byId(ts, Operator.class);
        Check.equals(1, ops.size(), "one row");
        Check.equals("B", noi.netex.text.Mls.text(ops.get("op:1").getName()), "new content");
        // The new l:1 carries no ref, so the edge of the old l:1 is gone: 0 edges.
        Check.equals(0, edges(ts).size(), "old edge dropped");
    }

    /** A ref to a Quay embedded in a StopPlace is wired to the StopPlace by resolveEmbeddings. */
    public static void testResolveEmbeddings(TestStore ts) {
        PassengerStopAssignment psa = new PassengerStopAssignment();
        psa.setId("psa:1");
        psa.setVersion("1");
        psa.setQuayRef(F.createQuayRef(new QuayRefStructure().withRef("q:1").withVersion("1")));
        // q:1 exists only inside sp:1, so resolve() leaves the PassengerStopAssignment's quay ref
        // unresolved.
        insert(ts, stopPlace("sp:1", "q:1"), psa);
        ts.store.resolve();
        Check.equals(1, unresolved(ts).size(), "quay ref unresolved after resolve");
        // One edge is added, from the assignment to the StopPlace that carries the quay.
        Check.equals(1L, ts.store.resolveEmbeddings(), "edges to carriers");
        List<long[]> e = edges(ts);
        Check.equals(fk(ts, "sp:1", StopPlace.class), e.get(0)[1], "edge to the StopPlace");
        Check.equals(0, unresolved(ts).size(), "no unresolved left");
    }

    /** The closure of Routes: their Line, and the Line's Operator. */
    public static void testFetchAllReferencesByClass(TestStore ts) {
        Route r = new Route();
        r.setId("r:1");
        r.setVersion("1");
        r.setLineRef(F.createLineRef(new LineRefStructure().withRef("l:1").withVersion("1")));
        // The chain runs r:1 to l:1 to op:1; op:2 is not reached from any Route, so it must be
        // absent from the closure.
        insert(ts, operator("op:1", "A"), line("l:1", "op:1"), r, operator("op:2", "unrelated"));
        List<String> ids = new ArrayList<>();
        try (Txn tx = ts.store.roTxn()) {
            Iterator<Object> it = ts.store.fetchAllReferencesByClass(tx, Set.of(Route.class), true);
            while (it.hasNext()) ids.add(((noi.netex.model.EntityStructure) it.next()).getId());
        }
        // The Routes themselves are not in the result, only what they reach.
        Check.equals(List.of("l:1", "op:1"), ids, "closure");
    }

    /** cloneFrom copies objects, id index, edges and unresolved rows as they are stored. */
    public static void testCloneFrom(TestStore ts) throws Exception {
        // l:2's ref to op:missing leaves one unresolved row, so the clone is checked on unresolved
        // rows too.
        insert(ts, operator("op:1", "A"), line("l:1", "op:1"), line("l:2", "op:missing"));
        try (Store dst = Stores.create(ts.tempPath("clone"), Stores.V2)) {
            try (Txn stx = ts.store.roTxn(); Txn dtx = dst.rwTxn()) {
                dst.cloneFrom(ts.store, stx, dtx, null, 0);
                // The destination transaction is committed before it closes; the read transaction
                // opened below on dst sees the copied rows only after this commit.
                dtx.commit();
            }
            try (Txn a = ts.store.roTxn(); Txn b = dst.roTxn()) {
                Check.equals(dump(ts.store, a), dump(dst, b), "clone content");
            }
            // Three objects are cloned: op:1, l:1 and l:2.
            Check.equals(3L, ((AbstractLmdbStore) dst).clonedTotal(), "cloned");
        }
    }

    /**
     * Flattens every table to strings (raw rows per class with key and blob bytes, the id index,
     * edges, unresolved rows), so list equality compares the two stores byte for byte and in
     * order.
     */
    private static List<String> dump(Store s, Txn tx) {
        List<String> out = new ArrayList<>();
        for (Class<?> c : s.dbNames(tx))
            for (RawRow r : s.iterRawObjects(tx, c))
                out.add(c.getSimpleName() + java.util.Arrays.toString(r.localKey()) + java.util.Arrays.toString(r.blob()));
        for (IdRow r : s.iterIdIndex(tx)) out.add(java.util.Arrays.toString(r.encodedKey()) + r.fullKey());
        for (long[] e : s.iterEdges(tx)) out.add(e[0] + ">" + e[1]);
        for (UnresolvedRow r : s.iterUnresolved(tx)) out.add(r.referrerFullKey() + java.util.Arrays.toString(r.encodedTarget()));
        return out;
    }

    /** runDbToDb writes the target through its ApplyFn; an empty output is refused under
     *  -Dtoolkit.strict.emptyOutput (a static flag, so checked in a child JVM). */
    public static void testRunDbToDb(TestStore ts) throws Exception {
        insert(ts, operator("op:1", "A"));
        // The test store is closed before runDbToDb runs on src, test.lmdb under the same temp
        // path.
        ts.store.close();
        Path src = ts.tempPath("test.lmdb");
        Path dst = ts.tempPath("out");
        // The ApplyFn copies every Operator from the source transaction into the destination.
        DbToDb.runDbToDb((s, stx, d, dtx) -> d.insertAnyObjects(dtx, s.iterOnlyObjects(stx, Operator.class)),
                src, dst, "t", null);
        try (Store out = Stores.open(dst, true); Txn tx = out.roTxn()) {
            // -1L means the lookup found nothing.
            Check.that(out.lookupFullKey(tx, "op:1", "1", Operator.class) != -1L, "written");
        }
        // The child runs StoreTest.main on the same source with a fresh target and the strict
        // property set.
        Process p = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-Dtoolkit.strict.emptyOutput=true", "-cp", System.getProperty("java.class.path"),
                StoreTest.class.getName(), src.toString(), ts.tempPath("empty").toString())
                .redirectErrorStream(true).start();
        String log = new String(p.getInputStream().readAllBytes());
        // Exit 3 comes only from main's catch of IllegalStateException; 0 would mean the empty
        // output was accepted.
        Check.equals(3, p.waitFor(), "child exit: " + log);
        Check.that(log.contains("REFUSED") && log.contains("wrote no objects"), log);
    }

    /** The child of {@link #testRunDbToDb}: an ApplyFn that writes nothing; exits 3 when refused. */
    public static void main(String[] args) throws Exception {
        try {
            DbToDb.runDbToDb((s, stx, d, dtx) -> {}, Path.of(args[0]), Path.of(args[1]), "t", null);
        } catch (IllegalStateException e) {
            // Printed so the parent finds REFUSED and wrote no objects in the merged output.
            System.out.println(e.getMessage());
            System.exit(3);
        }
        // An explicit 0 lets the parent tell an accepted run from a refused one.
        System.exit(0);
    }

    /** Stores.open refuses an LMDB directory that is not a v2 store. */
    public static void testOpenRefusesForeign(TestStore ts) throws Exception {
        Path dir = Files.createDirectories(ts.tempPath("foreign"));
        // A plain LMDB environment holding a single named database other; setMaxDbs(2) is what
        // permits opening a named database.
        try (Env<byte[]> env = Env.create(ByteArrayProxy.PROXY_BA).setMaxDbs(2).open(dir.toFile())) {
            env.openDbi("other", org.lmdbjava.DbiFlags.MDB_CREATE);
        }
        try {
            // Closed in case the open succeeds, before the AssertionError is thrown.
            Stores.open(dir, true).close();
            throw new AssertionError("opened a foreign store");
        } catch (IllegalStateException e) {
            Check.that(e.getMessage().contains("not a toolkit store"), e.getMessage());
        }
    }
}
