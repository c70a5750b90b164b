package toolkit.harness;

import it.unimi.dsi.fastutil.longs.Long2LongOpenHashMap;
import it.unimi.dsi.fastutil.longs.Long2ObjectMap;
import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;
import it.unimi.dsi.fastutil.longs.LongArrayList;
import it.unimi.dsi.fastutil.longs.LongOpenHashSet;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;

import noi.netex.model.EntityInVersionStructure;
import noi.netex.model.EntityStructure;
import noi.netex.model.TrainNumber;

import toolkit.codec.FragmentCodec;
import toolkit.codec.FragmentOrder;
import toolkit.keycodec.NulKeyCodec;
import toolkit.model.ModelRegistry;
import toolkit.store.IdRow;
import toolkit.store.RawRow;
import toolkit.store.Store;
import toolkit.store.Txn;
import toolkit.store.UnresolvedRow;
import toolkit.util.Log;
import toolkit.util.PeekIterator;

/**
 * EPIP profile export: writes a {@code .db} as the {@code .xml.zip} {@link DbToZip} emits. The frame
 * sequencing lives here; the shared {@link FrameWriter} owns the byte streaming, and {@link NetexEnvelope}
 * the prologue.
 */
public final class EpipDbToZip {

    public static final String TAG = "epip-db-to-xml";
    public static final String USAGE = "EpipDbToXml <db> <out.zip> [--shards N (>= 1)] [--journeys-per-file N (>= 1)]"
            + " [--participant-ref S] [--description S] [--composite-frame-id S] [--publication-timestamp ISO]"
            + " [--frame-version S] [--level N (0..9)] [--log-file F]";

    /** The value flags this profile takes. */
    public static String[] flags() {
        return new String[] {
            "--shards=", "--journeys-per-file=",
            "--participant-ref=", "--description=", "--composite-frame-id=",
            "--publication-timestamp=", "--frame-version=" };
    }

    /** The EPIP export routine for {@link DbToZip}: build the envelope from the parsed flags and emit. */
    public static DbToZip.ExportFn setup(Args args) {
        int shards = args.intFlag("--shards", 8);
        int journeysPerFile = args.intFlag("--journeys-per-file", 12_500);
        // A shard count or journeys-per-file below 1 ends the process with exit status 2.
        if (shards < 1 || journeysPerFile < 1) {
            System.err.println("usage: " + USAGE);
            System.exit(2);
        }
        NetexEnvelope.Options envelope = new NetexEnvelope.Options(
                args.get("--participant-ref", "netex-toolkit"),
                args.get("--description", "epip-db-to-xml"),
                args.get("--composite-frame-id", "EU_NETWORK_OFFER"),
                "epip:EU_PI_NETWORK_OFFER",
                args.dateTimeFlag("--publication-timestamp", null),
                args.get("--frame-version", null));
        return (db, tx, zip) -> new EpipDbToZip(db, tx, zip, envelope).export(shards, journeysPerFile);
    }

    private static Map<String, List<String>> orderedMap(String... kv) {
        Map<String, List<String>> m = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) {
            // The arguments alternate between a container name and a comma-separated list of
            // element names. An odd count fails on the last key. Insertion order is the container
            // output order.
            m.put(kv[i], List.of(kv[i + 1].split(",")));
        }
        return m;
    }

    private static final Map<String, List<String>> RESOURCE = orderedMap(
            "dataSources", "DataSource", "responsibilitySets", "ResponsibilitySet",
            "typesOfValue", "ValueSet", "organisations", "Authority,Operator",
            "vehicleTypes", "VehicleType", "zones", "TransportAdministrativeZone");
    private static final Map<String, List<String>> SITES = orderedMap(
            "topographicPlaces", "TopographicPlace", "stopPlaces", "StopPlace");
    private static final Map<String, List<String>> NETWORK = orderedMap(
            "directions", "Direction", "lines", "Line,FlexibleLine",
            "destinationDisplays", "DestinationDisplay", "scheduledStopPoints", "ScheduledStopPoint",
            "connections", "Connection,SiteConnection,DefaultConnection", "tariffZones", "TariffZone",
            "stopAssignments", "PassengerStopAssignment", "notices", "Notice");
    private static final Map<String, List<String>> CALENDAR = orderedMap(
            "dayTypes", "DayType", "operatingPeriods", "UicOperatingPeriod",
            "dayTypeAssignments", "DayTypeAssignment");

    /** The classes whose reference closure makes up shared-06. */
    private static final List<String> OTHER_REFERENCED_CLASSES = List.of(
            "Authority",
            "Connection",
            "DayType",
            "DayTypeAssignment",
            "DataSource",
            "DefaultConnection",
            "DestinationDisplay",
            "Direction",
            "FlexibleLine",
            "Line",
            "Network",
            "Notice",
            "Operator",
            "PassengerStopAssignment",
            "ResponsibilitySet",
            "ScheduledStopPoint",
            "ServiceCalendar",
            "ServiceJourney",
            "ServiceJourneyInterchange",
            "ServiceJourneyPattern",
            "ServiceLink",
            "SiteConnection",
            "StopPlace",
            "TariffZone",
            "TopographicPlace",
            "TransportAdministrativeZone",
            "UicOperatingPeriod",
            "ValueSet",
            "VehicleType");
    private final Store store;
    private final Txn tx;
    private final ZipWriter out;
    private final NetexEnvelope.Options envelope;
    private final FragmentCodec codec = new FragmentCodec();
    private NetexEnvelope env;
    private FrameWriter fw;
    private final List<byte[]> codespaces = new ArrayList<>();
    private byte[] defaultLocale; // <DefaultLocale> from the first Authority/Operator <Locale>, or null
    /** The two classes the shared group files call {@link FrameWriter#byFullKey} with. Resolved once in
     *  {@link #journeyGroups} and kept here for {@link #emitSharedGroup}. */
    private Class<?> serviceLinkClass;
    private Class<?> interchangeClass;

    private EpipDbToZip(Store store, Txn tx, ZipWriter out, NetexEnvelope.Options envelope) {
        this.store = store;
        this.tx = tx;
        this.out = out;
        this.envelope = envelope;
    }

    private void export(int shards, int journeysPerFile) throws IOException {
        Class<?> cs = store.classForName("Codespace");
        if (cs != null) {
            for (RawRow r : store.iterRawObjects(tx, cs)) {
                // Codespaces are normalised the same way as every other fragment, before the
                // envelope embeds them.
                codespaces.add(FragmentOrder.normalise(cs, codec.decompress(r.blob())));
            }
        }
        defaultLocale = deriveDefaultLocale();
        env = new NetexEnvelope(envelope, codespaces, defaultLocale);
        fw = new FrameWriter(store, tx, out, env, FragmentOrder::normalise);

        // Journey groups are written before the shared files. This also sets serviceLinkClass and
        // interchangeClass, which emitSharedGroup reads.
        journeyGroups(shards, journeysPerFile);

        fw.entry("shared-01-resource.xml");
        env.frameOpen(out, "ResourceFrame", "COMMON", "epip:COMMON");
        fw.containers(RESOURCE);
        out.write("</ResourceFrame>");
        fw.end();

        fw.entry("shared-02-sites.xml");
        env.frameOpen(out, "SiteFrame", "EU_PI_STOP", "epip:EU_PI_STOP");
        fw.containers(SITES);
        out.write("</SiteFrame>");
        fw.end();

        fw.entry("shared-03-network.xml");
        env.frameOpen(out, "ServiceFrame", "EU_PI_NETWORK", "epip:EU_PI_NETWORK");
        fw.first("Network");
        fw.containers(NETWORK);
        out.write("</ServiceFrame>");
        fw.end();

        // shared-04 is written between 03 and 05, and only when TrainNumber rows exist.
        trainNumbers();

        fw.entry("shared-05-calendar.xml");
        env.frameOpen(out, "ServiceCalendarFrame", "EU_PI_CALENDAR", "epip:EU_PI_CALENDAR");
        out.write("<ServiceCalendar id=\"OPENOV:ServiceCalendar:ServiceCalendar\" version=\"" + env.version() + "\">");
        calendarValidity();
        fw.containers(CALENDAR);
        out.write("</ServiceCalendar></ServiceCalendarFrame>");
        fw.end();

        // shared-06 comes last. Its closure drops TrainNumbers, which were already written in
        // shared-04.
        otherFrame();

        Log.info("[%s] child order: %d fragments seen, %d reordered, %d left verbatim (unrankable)",
                TAG,
                FragmentOrder.seen(),
                FragmentOrder.reordered(),
                FragmentOrder.skipped());
    }

    /**
     * Build the envelope's {@code <DefaultLocale>} from the first distinct Authority/Operator {@code <Locale>}
     * body (Authorities scanned first). When that body holds exactly one {@code <LanguageUsage>}, its
     * {@code <Language>} becomes the {@code <DefaultLanguage>}. Null when no Authority or Operator has a locale.
     */
    private byte[] deriveDefaultLocale() {
        LinkedHashSet<String> locales = new LinkedHashSet<>();
        for (String cn : List.of("Authority", "Operator")) {
            Class<?> c = store.classForName(cn);
            if (c == null) {
                continue;
            }
            for (RawRow r : store.iterRawObjects(tx, c)) {
                String s = new String(codec.decompress(r.blob()), StandardCharsets.UTF_8);
                int i = s.indexOf("<Locale>");
                if (i < 0) {
                    continue;
                }
                int j = s.indexOf("</Locale>", i);
                if (j < 0) {
                    continue;
                }
                // Only the first <Locale> of each row is read. Identical bodies collapse in the
                // set, which keeps first-seen order.
                locales.add(s.substring(i + "<Locale>".length(), j));
            }
        }
        if (locales.isEmpty()) {
            return null;
        }
        if (locales.size() > 1) {
            Log.info(
                    "[%s] %d distinct Authority/Operator locales -- the first in Authority-then-Operator scan order becomes the DefaultLocale",
                    TAG,
                    locales.size());
        }
        String body = locales.iterator().next();
        // Matching on the prefix counts open tags with or without attributes.
        int usages = countOccurrences(body, "<LanguageUsage");
        if (usages == 1) {
            String lang = between(body, "<Language>", "</Language>");
            if (lang != null) {
                // replace an existing DefaultLanguage, else put it ahead of <languages> (or at the end)
                String dl = "<DefaultLanguage>" + lang + "</DefaultLanguage>";
                int existing = body.indexOf("<DefaultLanguage>");
                if (existing >= 0) {
                    int end = body.indexOf("</DefaultLanguage>", existing);
                    body = body.substring(0, existing) + dl
                            + body.substring(end + "</DefaultLanguage>".length());
                } else {
                    // A prefix match also finds an opening <languages> tag that carries
                    // attributes.
                    int langs = body.indexOf("<languages");
                    body = langs >= 0 ? body.substring(0, langs) + dl + body.substring(langs) : body + dl;
                }
            }
        }
        return ("<DefaultLocale>" + body + "</DefaultLocale>").getBytes(StandardCharsets.UTF_8);
    }

    private static int countOccurrences(String s, String needle) {
        int n = 0;
        // Matches are counted without overlap, each search resuming after the previous match.
        for (int i = s.indexOf(needle); i >= 0; i = s.indexOf(needle, i + needle.length())) {
            n++;
        }
        return n;
    }

    /**
     * Write the shared-05 ServiceCalendar's {@code FromDate}/{@code ToDate} as the least {@code FromDate} and
     * greatest {@code ToDate} over every {@code UicOperatingPeriod}, compared as strings (ISO dates).
     */
    private void calendarValidity() throws IOException {
        Class<?> c = store.classForName("UicOperatingPeriod");
        String from = null, to = null;
        if (c != null) {
            for (RawRow r : store.iterRawObjects(tx, c)) {
                String s = new String(codec.decompress(r.blob()), StandardCharsets.UTF_8);
                String f = between(s, "<FromDate>", "</FromDate>");
                String t = between(s, "<ToDate>", "</ToDate>");
                // The plain string comparison is valid only for dates in the same fixed-width ISO
                // form.
                if (f != null && (from == null || f.compareTo(from) < 0)) {
                    from = f;
                }
                if (t != null && (to == null || t.compareTo(to) > 0)) {
                    to = t;
                }
            }
        }
        // Both ends are always written; a missing side falls back to a sentinel date.
        if (from == null) {
            // With no UicOperatingPeriod dates, the range comes out open on both ends, 0001-01-01
            // to 9999-12-31, rather than being left out.
            from = "0001-01-01";
        }
        if (to == null) {
            to = "9999-12-31";
        }
        // only the date part (first 10 characters) is kept
        out.write("<FromDate>"
                + from.substring(0, Math.min(10, from.length()))
                + "</FromDate><ToDate>"
                + to.substring(0, Math.min(10, to.length()))
                + "</ToDate>");
    }

    /** The trimmed interior of the first {@code open..close} span in {@code s}, or {@code null}. */
    private static String between(String s, String open, String close) {
        int i = s.indexOf(open);
        if (i < 0) {
            return null;
        }
        int j = s.indexOf(close, i);
        return j < 0 ? null : s.substring(i + open.length(), j).trim();
    }

    /** The shared-06 GeneralFrame: the reference closure of {@link #OTHER_REFERENCED_CLASSES}, walked lazily,
     *  without TrainNumbers. Emitted only when non-empty. */
    private void otherFrame() throws IOException {
        Set<Class<?>> classes = new HashSet<>();
        for (String name : OTHER_REFERENCED_CLASSES) {
            Class<?> c = store.classForName(name);
            // If the store has no class of this name, the registry's class is used, so the closure
            // request still names it.
            if (c == null) {
                c = ModelRegistry.classForName(name);
            }
            if (c != null) {
                classes.add(c);
            }
        }
        Iterator<Object> closure = store.fetchAllReferencesByClass(tx, classes, true);
        // TrainNumbers are written in shared-04 (trainNumbers()); drop them before the emptiness check.
        PeekIterator<Object> members = new PeekIterator<>(new Iterator<>() {
            Object next;

            @Override
            public boolean hasNext() {
                // Filtered-out TrainNumbers, and any null from the closure, are skipped until a
                // real member appears.
                while (next == null && closure.hasNext()) {
                    Object o = closure.next();
                    if (!(o instanceof TrainNumber)) {
                        next = o;
                    }
                }
                return next != null;
            }

            @Override
            public Object next() {
                if (!hasNext()) {
                    throw new NoSuchElementException();
                }
                Object o = next;
                next = null;
                return o;
            }
        });
        // Without members, no shared-06 entry is created at all.
        if (!members.hasAny()) {
            return;
        }
        fw.entry("shared-06-other.xml");
        out.write("<GeneralFrame id=\"OTHER_REFERENCED\" version=\"" + env.version() + "\"><members>");
        for (Object o : members) {
            writeMember(o);
        }
        out.write("</members></GeneralFrame>");
        fw.end();
    }

    /** Cached: does the class have a {@code getOrder()} accessor? */
    private final Map<Class<?>, Boolean> classHasOrder = new HashMap<>();

    /** Write one closure member's stored fragment, found through the id-index; a member without an id-index
     *  row of its own class is logged and skipped. */
    private void writeMember(Object o) throws IOException {
        Class<?> clazz = o.getClass();
        String id = ((EntityStructure) o).getId();
        String version = o instanceof EntityInVersionStructure eiv ? eiv.getVersion() : null;
        long fk = store.lookupFullKey(tx, id, version, clazz);
        // The id lookup can return a row of another class, or -1. Only a row of the member's own
        // class is loaded.
        if (fk == -1L || NulKeyCodec.fullKeyClassIdx(fk) != store.classIdxInt(clazz)) {
            Log.info("[%s] shared-06 member %s %s has no id-index row — skipped", TAG, clazz.getSimpleName(), id);
            return;
        }
        byte[] frag = FragmentOrder.normalise(
                clazz, codec.decompress(store.loadRawObject(tx, clazz, NulKeyCodec.u32le(NulKeyCodec.fullKeyLocal(fk)))));
        out.write(withDefaultOrder(clazz, frag));
        // Only fragments actually written are counted.
        out.countObject();
    }

    /**
     * Add {@code order="1"} to the root open tag of a fragment whose class has a {@code getOrder()} accessor,
     * unless the tag already carries an {@code order} attribute. Other fragments are returned untouched.
     */
    private byte[] withDefaultOrder(Class<?> clazz, byte[] frag) {
        // probed once per class
        Boolean has = classHasOrder.computeIfAbsent(clazz, c -> {
            try {
                c.getMethod("getOrder");
                return true;
            } catch (NoSuchMethodException e) {
                return false;
            }
        });
        if (!has) {
            return frag;
        }
        String s = new String(frag, StandardCharsets.UTF_8);
        int end = -1;
        boolean q = false;
        // Quotes are tracked so that a '>' inside an attribute value does not end the root tag.
        for (int i = 0; i < s.length(); i++) {
            char ch = s.charAt(i);
            if (ch == '"') {
                q = !q;
            } else if (ch == '>' && !q) {
                end = i;
                break;
            }
        }
        if (end < 0) {
            return frag;
        }
        String tag = s.substring(0, end);
        if (rootTagHasOrder(tag)) {
            return frag;
        }
        // In a self-closing tag the attribute goes before the '/'. For example, <X id="a"/>
        // becomes <X id="a" order="1"/>.
        int insert = tag.endsWith("/") ? end - 1 : end;
        return (s.substring(0, insert) + " order=\"1\"" + s.substring(insert)).getBytes(StandardCharsets.UTF_8);
    }

    /** True iff {@code tag} already carries an {@code order=} attribute (outside a quoted value). */
    private static boolean rootTagHasOrder(String tag) {
        boolean q = false;
        for (int i = 0; i + 6 <= tag.length(); i++) {
            char ch = tag.charAt(i);
            if (ch == '"') {
                q = !q;
            } else if (!q && Character.isWhitespace(ch) && tag.startsWith("order=", i + 1)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Partition the {@code ServiceJourney}s into {@code shards} and write them as journey group files.
     * Lines are merged into components when an interchange links journeys on both, or when their patterns
     * share a {@code ServiceLink}; components are packed largest first onto the emptiest shard. Each shard's
     * patterns are cut into files of about {@code journeysPerFile} journeys, followed by one shared file with
     * its links and interchanges. Journeys without a pattern that were not dropped go to shard 0.
     */
    private void journeyGroups(int shards, int journeysPerFile) throws IOException {
        Class<?> sjp = store.classForName("ServiceJourneyPattern");
        Class<?> sj = store.classForName("ServiceJourney");
        if (sjp == null && sj == null) {
            return;
        }
        int sjpIdx = sjp == null ? -1 : store.classIdxInt(sjp);
        int sjIdx = sj == null ? -1 : store.classIdxInt(sj);
        // Journeys pointing at these pattern classes are dropped rather than treated as orphans.
        Set<Integer> otherPatternIdx = new HashSet<>();
        for (String n : List.of("JourneyPattern", "DeadRunJourneyPattern")) {
            Class<?> c = store.classForName(n);
            if (c != null) {
                otherPatternIdx.add(store.classIdxInt(c));
            }
        }
        serviceLinkClass = store.classForName("ServiceLink");
        interchangeClass = store.classForName("ServiceJourneyInterchange");
        int slIdx = serviceLinkClass == null ? -1 : store.classIdxInt(serviceLinkClass);
        int sjiIdx = interchangeClass == null ? -1 : store.classIdxInt(interchangeClass);
        // A pattern's edge to one of these classes gives its line.
        Set<Integer> lineIdx = new HashSet<>();
        for (String n : List.of("Line", "FlexibleLine")) {
            Class<?> c = store.classForName(n);
            if (c != null) {
                lineIdx.add(store.classIdxInt(c));
            }
        }
        // 1. read the partition inputs with four parallel readers
        Scans s = readParallel(sjp, sj, sjpIdx, sjIdx, otherPatternIdx, lineIdx, slIdx, sjiIdx);
        Log.info(
                "[%s] prologue (4 readers): id-index %d rows, SJP %d, edges %d, unresolved %d, SJ %d, %.2f s",
                TAG,
                s.idRows,
                s.sjpRows,
                s.edgeRows,
                s.unresRows,
                s.sjRows,
                s.wall);
        Log.info(
                "[%s] partition inputs: %d patterns with a line, %d pattern->link edges, %d interchanges",
                TAG,
                s.patternLine.size(),
                s.linkEdges,
                s.interchangeJourneys.size());
        Long2LongOpenHashMap sjToPattern = s.sjToPattern;
        LongOpenHashSet refDrop = s.refDrop;
        Long2LongOpenHashMap patternLine = s.patternLine;
        Long2ObjectOpenHashMap<LongArrayList> patternLinks = s.patternLinks;
        Long2ObjectOpenHashMap<LongArrayList> interchangeJourneys = s.interchangeJourneys;
        // pattern id -> full key
        Map<String, Long> patternKey = new HashMap<>();
        for (int i = 0; i < s.sjpKeys.size(); i++) {
            long fk = s.sjpKeys.getLong(i);
            patternKey.put(s.patternId.get(fk), fk);
        }
        // journeys by pattern id; journeys without a pattern that were not dropped are orphans
        Map<String, LongArrayList> byPattern = new HashMap<>();
        LongArrayList orphans = new LongArrayList();
        for (int i = 0; i < s.sjKeys.size(); i++) {
            long fk = s.sjKeys.getLong(i);
            long pat = sjToPattern.get(fk);
            // A -1 from the map's default means the journey has no ServiceJourneyPattern edge.
            if (pat != -1L) {
                byPattern.computeIfAbsent(s.patternId.get(pat), k -> new LongArrayList(4))
                        .add(fk);
            } else if (!refDrop.contains(fk)) {
                orphans.add(fk);
            }
        }
        // 2. components: union the lines of each interchange's journeys, then lines sharing a link.
        //    Everything runs in full-key space.
        Union lines = new Union();
        for (LongArrayList js : interchangeJourneys.values()) {
            long first = -1L;
            // Every line of the interchange's journeys is unioned with the first line found, so
            // all of them end up in one component.
            for (long jk : js) {
                long line = lineOfJourney(s, jk);
                if (line == -1L) {
                    continue; // orphan member: no line, does not merge
                }
                if (first == -1L) {
                    first = line;
                } else {
                    lines.union(first, line);
                }
            }
        }
        Long2LongOpenHashMap firstLineOfLink = new Long2LongOpenHashMap();
        // This -1 default is what the putIfAbsent below relies on to tell "no line yet" apart from a
        // real line.
        firstLineOfLink.defaultReturnValue(-1L);
        for (Long2ObjectMap.Entry<LongArrayList> e : patternLinks.long2ObjectEntrySet()) {
            long line = patternLine.get(e.getLongKey());
            if (line == -1L) {
                continue; // off-network pattern: contributes no line to the closure
            }
            for (long link : e.getValue()) {
                // putIfAbsent returns the map's default of -1 when the link has no line yet.
                // Otherwise it returns the first line seen for the link, which is then merged with
                // this one.
                long prev = firstLineOfLink.putIfAbsent(link, line);
                if (prev != -1L) {
                    lines.union(prev, line);
                }
            }
        }
        // 3. journeys per component, largest first, ties by unsigned component key
        Long2LongOpenHashMap compJourneys = new Long2LongOpenHashMap();
        for (Map.Entry<String, LongArrayList> e : byPattern.entrySet()) {
            // An off-network pattern has line -1, and find(-1) is -1 because -1 is never unioned.
            // So all such patterns share the component -1. That component lands on one shard and
            // sorts last among components of equal size.
            long comp = lines.find(lineOfPattern(s, patternKey.get(e.getKey())));
            compJourneys.addTo(comp, e.getValue().size());
        }
        List<Long> comps = new ArrayList<>(compJourneys.keySet());
        comps.sort((x, y) -> {
            // The casts pick fastutil's primitive get. A boxed Long would hit the Object overload,
            // which returns null instead of the default for a missing key.
            int c = Long.compare(compJourneys.get((long) y), compJourneys.get((long) x));
            return c != 0 ? c : Long.compareUnsigned(x, y);
        });
        // 4. shard assignment: each component goes whole to the shard with the fewest journeys so far
        //    (lowest index on ties)
        long[] binJourneys = new long[shards];
        Long2LongOpenHashMap compShard = new Long2LongOpenHashMap();
        for (long comp : comps) {
            int bin = 0;
            for (int i = 1; i < shards; i++) {
                if (binJourneys[i] < binJourneys[bin]) {
                    bin = i;
                }
            }
            compShard.put(comp, bin);
            binJourneys[bin] += compJourneys.get(comp);
        }
        long lo = Long.MAX_VALUE, hi = 0;
        for (long b : binJourneys) {
            lo = Math.min(lo, b);
            hi = Math.max(hi, b);
        }
        Log.info(
                "[%s] %d line components over %d shards: largest %,d journeys, shard spread %,d..%,d",
                TAG,
                comps.size(),
                shards,
                comps.isEmpty() ? 0 : compJourneys.get((long) comps.get(0)),
                lo,
                hi);
        // 5. each interchange goes to the shard of its first journey with a line (shard 0 otherwise);
        //    shards are then written in the order their file names sort.
        List<LongArrayList> shardInterchanges = new ArrayList<>();
        for (int shard = 0; shard < shards; shard++) {
            shardInterchanges.add(new LongArrayList());
        }
        long interchangeRows = 0L; // every stored row, checked against what is written below
        if (interchangeClass != null) {
            for (byte[] localKey : store.scanObjects(tx, interchangeClass)) {
                long fk = store.fullKeyOf(interchangeClass, localKey);
                interchangeRows++;
                // An interchange goes to the shard of its first journey that has a line. If there
                // is no such journey, or the interchange has no journey edges, it goes to shard 0.
                int shard = 0;
                LongArrayList js = interchangeJourneys.get(fk);
                if (js != null) {
                    for (long jk : js) {
                        long line = lineOfJourney(s, jk);
                        if (line == -1L) {
                            continue;
                        }
                        shard = (int) compShard.get(lines.find(line));
                        break;
                    }
                }
                shardInterchanges.get(shard).add(fk);
            }
        }
        List<Integer> shardOrder = new ArrayList<>();
        for (int shard = 0; shard < shards; shard++) {
            shardOrder.add(shard);
        }
        // Shards are sorted by their name prefix, not by number. This is the same as numeric order
        // below 100 shards; from 100 up, "g100-" sorts before "g11-".
        shardOrder.sort(Comparator.comparing(shard -> String.format("g%02d-", shard))); // file-name order
        long emittedInterchanges = 0L;
        for (int shard : shardOrder) {
            List<PatternEntry> pats = new ArrayList<>();
            for (String pid : byPattern.keySet()) {
                long line = lineOfPattern(s, patternKey.get(pid));
                if (compShard.get(lines.find(line)) != shard) {
                    continue;
                }
                pats.add(new PatternEntry(pid, lines.find(line), line));
            }
            // Patterns are ordered by component, then line, then id by code point, so a file's
            // contents do not depend on hash iteration order.
            pats.sort((x, y) -> {
                int c = Long.compareUnsigned(x.comp(), y.comp());
                if (c != 0) {
                    return c;
                }
                c = Long.compareUnsigned(x.line(), y.line());
                return c != 0 ? c : compareCodePoints(x.id(), y.id());
            });
            LongArrayList shardPatterns = new LongArrayList(pats.size());
            for (PatternEntry p : pats) {
                shardPatterns.add(patternKey.get(p.id()));
            }
            // The shard's shared links: the links its patterns have edges to, so a link used by several
            // shards is written once in each.
            LongArrayList shardLinks = linksOf(s, shardPatterns);
            int seq = 0;
            List<LongArrayList[]> chunks = new ArrayList<>();
            long shardJourneys = 0;
            for (PatternEntry p : pats) {
                shardJourneys += byPattern.get(p.id()).size();
            }
            // This is the file count for the shard, rounded up, and the bound spreads journeys
            // evenly over those files. Example: 30,000 journeys at 12,500 per file gives 3 files
            // and a bound of 10,000. An empty shard gives 1 file and a bound of 1, but produces no
            // chunk at all.
            int files = (int) Math.max(1, (shardJourneys + journeysPerFile - 1) / journeysPerFile);
            long bound = Math.max(1, (shardJourneys + files - 1) / files);
            LongArrayList chunkPatterns = new LongArrayList();
            LongArrayList chunkJourneys = new LongArrayList();
            for (PatternEntry p : pats) {
                LongArrayList js = byPattern.get(p.id());
                // A pattern's journeys are never split across files. A new chunk starts only when
                // the current one is non-empty and would pass the bound. A single pattern larger
                // than the bound therefore gets a file of its own, above the bound.
                if (!chunkJourneys.isEmpty() && chunkJourneys.size() + js.size() > bound) {
                    chunks.add(new LongArrayList[] {chunkPatterns, chunkJourneys});
                    chunkPatterns = new LongArrayList();
                    chunkJourneys = new LongArrayList();
                }
                chunkPatterns.add(patternKey.get(p.id()));
                chunkJourneys.addAll(js);
            }
            if (!chunkJourneys.isEmpty()) {
                chunks.add(new LongArrayList[] {chunkPatterns, chunkJourneys});
            }
            // Orphans are appended after the shard's pattern files, so their sequence numbers
            // follow them. Their chunks carry no patterns, so those files hold only a
            // TimetableFrame.
            if (shard == 0) {
                // orphans go to shard 0, at most journeysPerFile per file
                for (int i = 0; i < orphans.size(); i += journeysPerFile) {
                    int end = Math.min(i + journeysPerFile, orphans.size());
                    LongArrayList slice = new LongArrayList(end - i);
                    for (int j = i; j < end; j++) {
                        slice.add(orphans.getLong(j));
                    }
                    chunks.add(new LongArrayList[] {new LongArrayList(), slice});
                }
            }
            for (LongArrayList[] chunk : chunks) {
                seq++;
                emitGroup(shard, seq, chunk[0], chunk[1], sjp, sj);
            }
            LongArrayList shardIcs = shardInterchanges.get(shard);
            emittedInterchanges += shardIcs.size();
            emitSharedGroup(shard, shardLinks, shardIcs);
            Log.info(
                    "[%s] shard %d: %,d patterns, %,d journeys over %d files, %,d links, %,d interchanges",
                    TAG, shard, pats.size(), shardJourneys, chunks.size(), shardLinks.size(), shardIcs.size());
        }
        // Every stored interchange is bucketed exactly once into shardInterchanges. The export fails
        // rather than produce a zip that silently lacks some of them.
        if (emittedInterchanges != interchangeRows) {
            throw new IOException("journey groups emitted " + emittedInterchanges + " of " + interchangeRows
                    + " ServiceJourneyInterchanges");
        }
    }

    /** The line a pattern runs on, or -1 off-network — by full key, so it compares across shards. */
    private static long lineOfPattern(Scans s, Long patternFullKey) {
        return patternFullKey == null ? -1L : s.patternLine.get((long) patternFullKey);
    }

    /** The line a journey runs on through its pattern, or -1 for an orphan or an off-network pattern. */
    private static long lineOfJourney(Scans s, long journeyFullKey) {
        long pat = s.sjToPattern.get(journeyFullKey);
        // A journey without a pattern yields -1 here, without touching patternLine.
        return pat == -1 ? -1L : s.patternLine.get(pat);
    }

    /** The distinct links the given patterns traverse, sorted ascending by unsigned full key. */
    private static LongArrayList linksOf(Scans s, LongArrayList patterns) {
        LongOpenHashSet seen = new LongOpenHashSet();
        for (long pk : patterns) {
            LongArrayList links = s.patternLinks.get(pk);
            if (links != null) {
                seen.addAll(links);
            }
        }
        LongArrayList out = new LongArrayList(seen);
        out.sort(Long::compareUnsigned);
        return out;
    }

    /** Union-find in full-key space. Merges point the larger root at the smaller (unsigned), so a tree's root
     *  is its component's minimum full key -- a fact about the data, not about traversal order. */
    private static final class Union {
        private final Long2LongOpenHashMap parent = new Long2LongOpenHashMap();

        Union() {
            // A key equal to Long.MIN_VALUE reads as "no parent", so every key starts as its own
            // root without an entry.
            parent.defaultReturnValue(Long.MIN_VALUE); // sentinel: no parent
        }

        long find(long x) {
            long p = parent.get(x);
            if (p == Long.MIN_VALUE) {
                return x;
            }
            long root = p;
            while (true) {
                long up = parent.get(root);
                if (up == Long.MIN_VALUE) {
                    break;
                }
                root = up;
            }
            // path compression: every node on the walk now hangs off the root
            for (long cur = x; cur != root; ) {
                long next = parent.get(cur);
                parent.put(cur, root);
                cur = next;
            }
            return root;
        }

        void union(long a, long b) {
            long ra = find(a), rb = find(b);
            if (ra == rb) {
                return;
            }
            // The root with the smaller unsigned key always becomes the parent. This keeps each
            // component's key at its minimum member, whatever order the unions run in, so shard
            // assignment and sorting are reproducible.
            if (Long.compareUnsigned(ra, rb) < 0) {
                parent.put(rb, ra);
            } else {
                parent.put(ra, rb);
            }
        }
    }

    /** What the {@link #readParallel} readers collect, with row counts for the prologue report. */
    private static final class Scans {
        final Long2ObjectOpenHashMap<String> patternId = new Long2ObjectOpenHashMap<>(); // full key -> NeTEx id
        final LongArrayList sjpKeys = new LongArrayList();
        final Long2LongOpenHashMap sjToPattern = new Long2LongOpenHashMap(); // ServiceJourney -> ServiceJourneyPattern
        final LongOpenHashSet refDrop = new LongOpenHashSet(); // ServiceJourney pointing at another pattern class or an unresolved pattern
        final Long2LongOpenHashMap patternLine = new Long2LongOpenHashMap(); // ServiceJourneyPattern -> Line/FlexibleLine (off-network absent)
        final Long2ObjectOpenHashMap<LongArrayList> patternLinks = new Long2ObjectOpenHashMap<>(); // pattern -> ServiceLinks
        final Long2ObjectOpenHashMap<LongArrayList> interchangeJourneys = new Long2ObjectOpenHashMap<>(); // interchange -> journeys
        final LongArrayList sjKeys = new LongArrayList();
        long idRows, sjpRows, edgeRows, unresRows, sjRows, linkEdges; // accounting + the prologue report
        double wall;

        Scans() {
            sjToPattern.defaultReturnValue(-1L);
            patternLine.defaultReturnValue(-1L);
        }
    }

    /** The {@link #readParallel} id-index reader: maps pattern full keys to their ids and counts every row. */
    private void readIdIndex(Iterable<IdRow> rows, int sjpIdx, Scans s) {
        long n = 0L;
        for (IdRow r : rows) {
            n++;
            // Only rows whose key trailer names ServiceJourneyPattern are kept. Every row is still
            // counted.
            if (NulKeyCodec.classTrailer(r.encodedKey()) == sjpIdx) {
                s.patternId.put(r.fullKey(), NulKeyCodec.idPart(r.encodedKey()));
            }
        }
        s.idRows = n;
    }

    /** The {@link #readParallel} reader collecting the full keys of one class's rows, in scan order. */
    private void readClassKeys(Iterable<byte[]> rows, Class<?> clazz, LongArrayList out) {
        for (byte[] localKey : rows) {
            out.add(store.fullKeyOf(clazz, localKey));
        }
    }

    /** The {@link #readParallel} edge-state reader. */
    private void readEdgeState(
            Txn txn,
            int sjIdx,
            int sjpIdx,
            Set<Integer> otherPatternIdx,
            Set<Integer> lineIdx,
            int slIdx,
            int sjiIdx,
            Scans s) {
        long edges = 0L;
        for (long[] e : store.iterEdges(txn)) {
            edges++;
            int sc = NulKeyCodec.fullKeyClassIdx(e[0]);
            int tc = NulKeyCodec.fullKeyClassIdx(e[1]);
            if (sc == sjIdx) {
                if (tc == sjpIdx) {
                    // If a journey has several pattern edges, the one scanned first is kept, and
                    // later ones are ignored.
                    s.sjToPattern.putIfAbsent(e[0], e[1]); // the first pattern edge wins
                } else if (otherPatternIdx.contains(tc)) {
                    s.refDrop.add(e[0]);
                }
            } else if (sc == sjpIdx) {
                if (lineIdx.contains(tc)) {
                    // Only the first line edge in scan order is kept per pattern.
                    s.patternLine.putIfAbsent(e[0], e[1]);
                } else if (tc == slIdx) {
                    s.patternLinks.computeIfAbsent(e[0], k -> new LongArrayList(4))
                            .add(e[1]);
                    s.linkEdges++;
                }
            } else if (sc == sjiIdx && tc == sjIdx) {
                s.interchangeJourneys.computeIfAbsent(e[0], k -> new LongArrayList(2))
                        .add(e[1]);
            }
        }
        long unres = 0L;
        for (UnresolvedRow r : store.iterUnresolved(txn)) {
            unres++;
            // Only unresolved references made by a ServiceJourney matter here. If such a journey
            // points at any pattern class, it is dropped instead of being treated as an orphan.
            if (NulKeyCodec.fullKeyClassIdx(r.referrerFullKey()) != sjIdx) {
                continue;
            }
            Class<?> declared = store.classForIdx(NulKeyCodec.classTrailer(r.encodedTarget()));
            // A class index with no known class maps to "", which matches none of the names below.
            String n = declared == null ? "" : declared.getSimpleName();
            if (n.equals("ServiceJourneyPattern")
                    || n.equals("JourneyPattern")
                    || n.equals("DeadRunJourneyPattern")) {
                s.refDrop.add(r.referrerFullKey());
            }
        }
        s.edgeRows = edges;
        s.unresRows = unres;
    }

    /** Run the four partition readers concurrently, each on its own read transaction and thread. */
    private Scans readParallel(Class<?> sjp, Class<?> sj, int sjpIdx, int sjIdx, Set<Integer> otherPatternIdx,
            Set<Integer> lineIdx, int slIdx, int sjiIdx) throws IOException {
        long t0 = System.nanoTime();
        Scans s = new Scans();
        // Each reader gets its own read transaction. All four close when this block exits, which
        // is after runAll has returned.
        try (Txn ta = store.roTxn();
                Txn tb = store.roTxn();
                Txn tc = store.roTxn();
                Txn td = store.roTxn()) {
            // the row sources are opened here, on the calling thread
            Iterable<IdRow> idRows = sjpIdx == -1 ? List.of() : store.iterIdIndex(ta);
            Iterable<byte[]> sjpRows = sjp == null ? List.of() : store.scanObjects(tb, sjp);
            Iterable<byte[]> sjRows = sj == null ? List.of() : store.scanObjects(td, sj);
            runAll(List.of(
                    () -> readIdIndex(idRows, sjpIdx, s),
                    () -> readClassKeys(sjpRows, sjp, s.sjpKeys),
                    () -> readEdgeState(tc, sjIdx, sjpIdx, otherPatternIdx, lineIdx, slIdx, sjiIdx, s),
                    () -> readClassKeys(sjRows, sj, s.sjKeys)));
        }
        // These counts are read only after runAll has joined every reader thread, so the lists are
        // complete.
        s.sjpRows = s.sjpKeys.size();
        s.sjRows = s.sjKeys.size();
        s.wall = (System.nanoTime() - t0) / 1e9;
        return s;
    }

    /** Run the given tasks on one thread each, wait for all, and fail with the first task's failure. */
    private static void runAll(List<Runnable> tasks) throws IOException {
        AtomicReference<Throwable> failure = new AtomicReference<>();
        List<Thread> threads = new ArrayList<>();
        for (int i = 0; i < tasks.size(); i++) {
            Runnable task = tasks.get(i);
            Thread t = new Thread(
                    () -> {
                        try {
                            task.run();
                        } catch (Throwable ex) {
                            // Only the first failure recorded is kept, and it comes from whichever
                            // task failed first in time. All threads are still joined before it is
                            // rethrown.
                            failure.compareAndSet(null, ex);
                        }
                    },
                    "epip-prologue-" + i);
            threads.add(t);
            t.start();
        }
        for (Thread t : threads) {
            try {
                t.join();
            } catch (InterruptedException e) {
                // The interrupt flag is restored. Threads not yet joined keep running.
                Thread.currentThread().interrupt();
                throw new IOException("interrupted waiting for prologue reader " + t.getName(), e);
            }
        }
        Throwable e = failure.get();
        if (e != null) {
            throw new IOException("prologue reader failed: " + e, e);
        }
    }

    /** One pattern of a shard with its component and line, for ordering the shard's patterns. */
    private record PatternEntry(String id, long comp, long line) {}

    /** Compare by Unicode code point. String.compareTo orders by UTF-16 units, which puts supplementary-plane
     * characters (surrogate pairs) before U+E000..U+FFFF. */
    private static int compareCodePoints(String a, String b) {
        int la = a.length(), lb = b.length(), n = Math.min(la, lb);
        for (int i = 0; i < n; i++) {
            char ca = a.charAt(i), cb = b.charAt(i);
            if (ca != cb) {
                // move the surrogate block above the rest of the BMP to restore code-point order
                int fa = ca >= '\uE000' ? ca - 0x800 : (ca >= '\uD800' ? ca + 0x2000 : ca);
                int fb = cb >= '\uE000' ? cb - 0x800 : (cb >= '\uD800' ? cb + 0x2000 : cb);
                return Integer.compare(fa, fb);
            }
        }
        // When one id is a prefix of the other, the shorter one sorts first.
        return Integer.compare(la, lb);
    }

    /** Write one journey group file: a {@code ServiceFrame} with the patterns and a {@code TimetableFrame}
     *  with the journeys, each only when non-empty. */
    private void emitGroup(int shard, int seq, LongArrayList patterns, LongArrayList journeys, Class<?> sjp,
            Class<?> sj) throws IOException {
        // Shard 3, sequence 12 gives the entry "g03-0012.xml" and the frame-id suffix "03_0012".
        String name = String.format("g%02d-%04d.xml", shard, seq);
        String suffix = String.format("%02d_%04d", shard, seq);
        fw.entry(name);
        if (!patterns.isEmpty()) {
            env.frameOpen(out, "ServiceFrame", "EU_PI_NETWORK_" + suffix, "epip:EU_PI_NETWORK");
            out.write("<journeyPatterns>");
            fw.byFullKey(patterns, sjp);
            out.write("</journeyPatterns>");
            out.write("</ServiceFrame>");
        }
        if (!journeys.isEmpty()) {
            env.frameOpen(out, "TimetableFrame", "EU_PI_TIMETABLE_" + suffix, "epip:EU_PI_TIMETABLE");
            out.write("<vehicleJourneys>");
            fw.byFullKey(journeys, sj);
            out.write("</vehicleJourneys>");
            out.write("</TimetableFrame>");
        }
        fw.end();
    }

    /** Write a shard's shared group file: a {@code ServiceFrame} with the |<serviceLinks>| body and a
     *  {@code TimetableFrame} with the |<journeyInterchanges>| body, each only when non-empty. Frame ids
     *  carry a per-shard suffix like the journey groups. */
    private void emitSharedGroup(int shard, LongArrayList links, LongArrayList interchanges) throws IOException {
        // If a shard has neither links nor interchanges, no shared entry is written for it.
        if (links.isEmpty() && interchanges.isEmpty()) {
            return; // no shared content for this shard
        }
        String suffix = String.format("%02d_shared", shard);
        // The name is g<shard>-shared.xml. Because 's' sorts after every digit, it follows the
        // shard's g<shard>-NNNN.xml files in name order.
        fw.entry(String.format("g%02d-shared.xml", shard));
        if (!links.isEmpty()) {
            env.frameOpen(out, "ServiceFrame", "EU_PI_NETWORK_" + suffix, "epip:EU_PI_NETWORK");
            out.write("<serviceLinks>");
            fw.byFullKey(links, serviceLinkClass);
            out.write("</serviceLinks>");
            out.write("</ServiceFrame>");
        }
        if (!interchanges.isEmpty()) {
            env.frameOpen(out, "TimetableFrame", "EU_PI_TIMETABLE_" + suffix, "epip:EU_PI_TIMETABLE");
            out.write("<journeyInterchanges>");
            fw.byFullKey(interchanges, interchangeClass);
            out.write("</journeyInterchanges>");
            out.write("</TimetableFrame>");
        }
        fw.end();
    }

    private void trainNumbers() throws IOException {
        if (!fw.hasRows("TrainNumber")) {
            return;
        }
        fw.entry("shared-04-links.xml");
        env.frameOpen(out, "TimetableFrame", "EU_PI_TIMETABLE_LINKS", "epip:EU_PI_TIMETABLE");
        out.write("<trainNumbers>");
        fw.all("TrainNumber");
        out.write("</trainNumbers>");
        out.write("</TimetableFrame>");
        fw.end();
    }
}
