package toolkit.test;

import jakarta.xml.bind.JAXBElement;
import jakarta.xml.bind.Marshaller;

import java.io.ByteArrayInputStream;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.stream.Stream;

import javax.xml.namespace.QName;

import noi.netex.model.EntityStructure;
import noi.netex.model.GeneralFrame;
import noi.netex.model.General_VersionFrameStructure;
import noi.netex.model.ObjectFactory;
import noi.netex.model.PublicationDeliveryStructure;
import noi.netex.time.XmlDateTime;

import toolkit.codec.FragmentCodec;
import toolkit.codec.SchemaDefaults;
import toolkit.harness.DbToDb;
import toolkit.load.NetexLoader;
import toolkit.store.ObjectRow;
import toolkit.store.Store;
import toolkit.store.Stores;
import toolkit.store.Txn;

/**
 * A live, throwaway store in one format, in its own temp directory: load from a NeTEx
 * frame body, build a database file from a frame body, apply a transform into a fresh
 * store of the same format, and export the whole store back to NeTEx.
 */
public final class TestStore implements AutoCloseable {

    /** Minimal valid pipeline shell around a test's frame body. */
    public static final String SKELETON = """
            <PublicationDelivery xmlns="http://www.netex.org.uk/netex" \
            xmlns:gml="http://www.opengis.net/gml/3.2" version="ntx:1.1">\
            <PublicationTimestamp>2026-01-01T00:00:00</PublicationTimestamp>\
            <ParticipantRef>test</ParticipantRef>\
            <dataObjects><CompositeFrame id="cf" version="1">\
            <frames>__FRAMES__</frames></CompositeFrame></dataObjects></PublicationDelivery>""";

    private static final ObjectFactory FACTORY = new ObjectFactory();
    /**
     * Created lazily and reused by every store in the JVM; access goes through the synchronized
     * sharedLoader.
     */
    private static NetexLoader loader;

    public final Store store;
    public final String format;
    private final Path dir;
    private final List<TestStore> children = new ArrayList<>();
    /**
     * Numbers child directories so repeated runDbToDb calls never share one.
     */
    private int nameCounter;

    private TestStore(Store store, String format, Path dir) {
        this.store = store;
        this.format = format;
        this.dir = dir;
    }

    public static TestStore create(String format) throws Exception {
        Path dir = Files.createTempDirectory("toolkit-test-");
        try {
            return new TestStore(Stores.create(dir.resolve("test.lmdb"), format), format, dir);
        } catch (Throwable t) {
            wipe(dir);
            throw t;
        }
    }

    /** One shared loader per JVM. */
    static synchronized NetexLoader sharedLoader() {
        if (loader == null) loader = new NetexLoader();
        return loader;
    }

    /** Load a frame body into THIS store, followed by the resolve passes. */
    public long loadNetex(String framesXml) throws Exception {
        long n = loadInto(store, framesXml);
        // Both passes run after the whole body is loaded, so they see every loaded object.
        store.resolve();
        store.resolveEmbeddings();
        return n;
    }

    private static long loadInto(Store target, String framesXml) throws Exception {
        // Plain text splice: the body goes in unescaped and must itself be well-formed frame XML.
        String xml = SKELETON.replace("__FRAMES__", framesXml);
        return sharedLoader()
                .loadStream(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)), target, "test")
                .objects();
    }

    /** A path inside this store's temp dir. */
    public Path tempPath(String name) {
        return dir.resolve(name);
    }

    /** Build a database file in this store's format from a frame body, with the
     *  resolve passes applied. */
    public Path buildDbFile(String framesXml, String name) throws Exception {
        Path path = dir.resolve(name);
        try (Store db = Stores.create(path, format)) {
            loadInto(db, framesXml);
            db.resolve();
            db.resolveEmbeddings();
        }
        return path;
    }

    /** Applies the transform from this store into a FRESH store in this store's format,
     *  then resolves the target's embeddings. Returns the target — caller closes it, or
     *  it is closed together with this store via {@link #close}. */
    public TestStore runDbToDb(DbToDb.ApplyFn transform) throws Exception {
        Path childDir = Files.createDirectories(dir.resolve("target-" + nameCounter++));
        TestStore target = new TestStore(Stores.create(childDir.resolve("target.lmdb"), format),
                format, childDir);
        // Registered before the transform runs, so the child is still closed and wiped with this
        // store if the transform throws.
        children.add(target);
        try (Txn stx = store.roTxn();
                Txn dtx = target.store.rwTxn()) {
            transform.apply(store, stx, target.store, dtx);
            dtx.commit();
        }
        target.store.resolveEmbeddings();
        return target;
    }

    /** Whole store → NeTEx fragment inside a single GeneralFrame. Objects are emitted so
     *  that each referenced object precedes its referrers; among ready objects the order
     *  is by (class simple name, id), then by full key. Objects left over by reference
     *  cycles are appended at the end, sorted by (class simple name, id). */
    public String exportNetex() throws Exception {
        List<Object> ordered = new ArrayList<>();
        try (Txn tx = store.roTxn()) {
            Map<Long, Object> objs = new LinkedHashMap<>();
            for (Class<?> clazz : store.dbNames(tx)) {
                for (ObjectRow r : store.iterObjects(tx, clazz)) {
                    // Keyed by full key because edges carry full keys and are matched against this
                    // map.
                    objs.put(store.fullKeyOf(clazz, r.localKey()), r.object());
                }
            }
            Map<Long, List<Long>> dependents = new HashMap<>();
            Map<Long, Integer> pending = new HashMap<>();
            for (long[] edge : store.iterEdges(tx)) {
                // edge[0] refers to edge[1]; edges to objects not in the store and self-references
                // are ignored, so neither can hold an object back.
                if (objs.containsKey(edge[0]) && objs.containsKey(edge[1]) && edge[0] != edge[1]) {
                    dependents.computeIfAbsent(edge[1], k -> new ArrayList<>()).add(edge[0]);
                    // pending counts each referrer's unemitted referents; an object with no entry
                    // is ready from the start.
                    pending.merge(edge[0], 1, Integer::sum);
                }
            }
            // The class simple name is compared first and the id after it, so RouteLink never
            // sorts between two Routes as it would in a joined "class|id" text.
            Comparator<Long> byLabel = Comparator
                    .<Long, String>comparing(fk -> objs.get(fk).getClass().getSimpleName())
                    .thenComparing(fk -> ((EntityStructure) objs.get(fk)).getId(),
                            Comparator.nullsFirst(Comparator.<String>naturalOrder()));
            // The (class, id) label need not be unique; the full key breaks ties.
            TreeMap<Long, Object> ready = new TreeMap<>(byLabel.thenComparing(fk -> fk));
            for (Map.Entry<Long, Object> entry : objs.entrySet()) {
                if (!pending.containsKey(entry.getKey())) ready.put(entry.getKey(), entry.getValue());
            }
            while (!ready.isEmpty()) {
                Map.Entry<Long, Object> next = ready.pollFirstEntry();
                ordered.add(next.getValue());
                for (long referrer : dependents.getOrDefault(next.getKey(), List.of())) {
                    // Duplicate edges count twice but are also released twice, so the count still
                    // reaches zero.
                    if (pending.merge(referrer, -1, Integer::sum) == 0) {
                        pending.remove(referrer); // released — its referent is emitted
                        ready.put(referrer, objs.get(referrer));
                    }
                }
            }
            // Cycle fallback: append the still-pending objects sorted by label.
            if (ordered.size() != objs.size()) {
                objs.keySet().stream().filter(pending::containsKey).sorted(byLabel)
                        .forEach(fk -> ordered.add(objs.get(fk)));
            }
        }
        General_VersionFrameStructure.Members members = new General_VersionFrameStructure.Members();
        List<JAXBElement<? extends EntityStructure>> list = members
                .getGeneralFrameMemberOrDataManagedObjectOrEntity_Entity();
        for (Object o : ordered) {
            @SuppressWarnings("unchecked")
            JAXBElement<? extends EntityStructure> el = new JAXBElement(
                    new QName("http://www.netex.org.uk/netex", o.getClass().getSimpleName()), o.getClass(), o);
            list.add(el);
        }
        // Fixed id, version and timestamp keep the export identical across runs.
        GeneralFrame gf = new GeneralFrame();
        gf.setId("Database");
        gf.setVersion("1");
        gf.setMembers(members);
        PublicationDeliveryStructure pd = new PublicationDeliveryStructure().withVersion("ntx:1.1")
                .withPublicationTimestamp(
                        XmlDateTime.from(LocalDateTime.of(2026, 1, 1, 0, 0, 0)))
                .withParticipantRef("PyNeTExConv")
                .withDataObjects(new PublicationDeliveryStructure.DataObjects()
                        .withCompositeFrameOrCommonFrame(FACTORY.createGeneralFrame(gf)));
        Marshaller m = FragmentCodec.packageContext().createMarshaller();
        m.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, false);
        m.setProperty(Marshaller.JAXB_FRAGMENT, true);
        m.setListener(SchemaDefaults.LISTENER);
        StringWriter sw = new StringWriter();
        m.marshal(FACTORY.createPublicationDelivery(pd), sw);
        return sw.toString();
    }

    @Override
    public void close() {
        try {
            for (TestStore child : children) {
                // Children first, since each lives inside this store's directory; a failing child
                // is ignored so the rest still close.
                try { child.close(); } catch (Exception ignored) {}
            }
        } finally {
            try { store.close(); } catch (Exception ignored) {}
            // The finally block still closes and wipes this store if closing children throws an
            // Error.
            wipe(dir);
        }
    }

    private static void wipe(Path root) {
        try (Stream<Path> walk = Files.walk(root)) {
            // Reverse path order deletes files before their directories; failures are ignored, so
            // leftovers remain without failing the test.
            walk.sorted(Comparator.reverseOrder()).forEach(p -> {
                try { Files.delete(p); } catch (Exception ignored) {}
            });
        } catch (Exception ignored) {}
    }
}
