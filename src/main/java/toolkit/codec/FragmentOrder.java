package toolkit.codec;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import jakarta.xml.bind.annotation.XmlAnyAttribute;
import jakarta.xml.bind.annotation.XmlAnyElement;
import jakarta.xml.bind.annotation.XmlAttribute;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlElementRef;
import jakarta.xml.bind.annotation.XmlElementRefs;
import jakarta.xml.bind.annotation.XmlElements;
import jakarta.xml.bind.annotation.XmlMixed;
import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.XmlTransient;
import jakarta.xml.bind.annotation.XmlValue;

import toolkit.model.RefElementIndex;

/**
 * Puts the child elements of a fragment into the order the model declares for its class:
 * the element fields of the class and its superclasses, superclass first, in declaration
 * order (xjc declares them in schema order). A fragment whose children cannot all be ranked
 * is left verbatim. The work is a byte scan of the top level; the children themselves are
 * copied unchanged.
 */
public final class FragmentOrder {

    private static final AtomicLong SEEN = new AtomicLong();
    private static final AtomicLong REORDERED = new AtomicLong();
    private static final AtomicLong SKIPPED = new AtomicLong();

    /** Per class: element local name -> rank. */
    private static final Map<Class<?>, Map<String, Integer>> RANKS = new ConcurrentHashMap<>();

    private FragmentOrder() {}

    /** Fragments normalised so far. */
    public static long seen() { return SEEN.get(); }

    /** Fragments whose children were out of order and were rewritten. */
    public static long reordered() { return REORDERED.get(); }

    /** Fragments left verbatim because a child could not be ranked. */
    public static long skipped() { return SKIPPED.get(); }

    /** One top-level child: its bytes, with the whitespace and comments before it. */
    private record Child(int from, int to, int rank) {}

    /**
     * {@code xml} with its root's children in model order for {@code cls}. Returned as is when
     * already in order, and when a child name cannot be ranked or the bytes cannot be scanned.
     */
    public static byte[] normalise(Class<?> cls, byte[] xml) {
        SEEN.incrementAndGet();
        Map<String, Integer> ranks = RANKS.computeIfAbsent(cls, FragmentOrder::ranks);
        int root = skipProlog(xml, 0);
        if (root < 0) return skip(xml);
        int open = tagEnd(xml, root);
        if (open < 0) return skip(xml);
        // <X .../> has no children.
        if (xml[open - 1] == '/') return xml;
        List<Child> children = new ArrayList<>();
        int i = open + 1, from = i;
        while (true) {
            int lt = indexOf(xml, (byte) '<', i);
            if (lt < 0) return skip(xml);
            // Text between children is only allowed as whitespace.
            for (int k = i; k < lt; k++) if (!isSpace(xml[k])) return skip(xml);
            if (startsWith(xml, lt, "<!--")) {
                i = find(xml, lt + 4, "-->");
                if (i < 0) return skip(xml);
                continue;
            }
            if (startsWith(xml, lt, "<?")) {
                i = find(xml, lt + 2, "?>");
                if (i < 0) return skip(xml);
                continue;
            }
            if (startsWith(xml, lt, "</")) {
                // The root's end tag: what precedes it since the last child stays at the end.
                if (children.isEmpty()) return xml;
                Child[] sorted = children.toArray(new Child[0]);
                Arrays.sort(sorted, (a, b) -> Integer.compare(a.rank, b.rank)); // stable
                boolean same = true;
                for (int k = 0; k < sorted.length; k++) same &= sorted[k] == children.get(k);
                if (same) return xml;
                byte[] out = new byte[xml.length];
                System.arraycopy(xml, 0, out, 0, open + 1);
                int o = open + 1;
                for (Child c : sorted) {
                    System.arraycopy(xml, c.from, out, o, c.to - c.from);
                    o += c.to - c.from;
                }
                int tail = children.get(children.size() - 1).to;
                System.arraycopy(xml, tail, out, o, xml.length - tail);
                REORDERED.incrementAndGet();
                return out;
            }
            Integer rank = ranks.get(localName(xml, lt + 1));
            if (rank == null) return skip(xml);
            int end = elementEnd(xml, lt);
            if (end < 0) return skip(xml);
            children.add(new Child(from, end, rank));
            i = from = end;
        }
    }

    private static byte[] skip(byte[] xml) {
        SKIPPED.incrementAndGet();
        return xml;
    }

    // ── ranks ─────────────────────────────────────────────────────────────────

    private static Map<String, Integer> ranks(Class<?> cls) {
        List<Class<?>> chain = new ArrayList<>();
        for (Class<?> c = cls; c != null && c != Object.class; c = c.getSuperclass()) chain.add(0, c);
        Map<String, Integer> out = new HashMap<>();
        int rank = 0;
        for (Class<?> c : chain) {
            for (Field f : c.getDeclaredFields()) {
                if (Modifier.isStatic(f.getModifiers())) continue;
                List<String> names = new ArrayList<>();
                XmlElement e = f.getAnnotation(XmlElement.class);
                if (e != null) names.add(named(e.name(), f.getName()));
                XmlElements es = f.getAnnotation(XmlElements.class);
                if (es != null) for (XmlElement x : es.value()) names.add(named(x.name(), f.getName()));
                XmlElementRef r = f.getAnnotation(XmlElementRef.class);
                if (r != null) refNames(r, names);
                XmlElementRefs rs = f.getAnnotation(XmlElementRefs.class);
                if (rs != null) for (XmlElementRef x : rs.value()) refNames(x, names);
                // An unannotated field is an element named by the field (NeTEx's <dayTypes>, <quays>).
                if (names.isEmpty() && !notElement(f)) names.add(f.getName());
                if (names.isEmpty()) continue;
                for (String n : names) out.putIfAbsent(n, rank);
                rank++;
            }
        }
        return out;
    }

    private static boolean notElement(Field f) {
        return f.isAnnotationPresent(XmlAttribute.class) || f.isAnnotationPresent(XmlValue.class)
                || f.isAnnotationPresent(XmlTransient.class) || f.isAnnotationPresent(XmlAnyAttribute.class)
                || f.isAnnotationPresent(XmlAnyElement.class) || f.isAnnotationPresent(XmlMixed.class);
    }

    private static String named(String name, String fallback) {
        return "##default".equals(name) ? fallback : name;
    }

    /** An element reference stands for its name and every member of its substitution group. */
    private static void refNames(XmlElementRef r, List<String> names) {
        String n = r.name();
        if ("##default".equals(n)) {
            XmlRootElement re = r.type().getAnnotation(XmlRootElement.class);
            if (re == null) return;
            n = named(re.name(), r.type().getSimpleName());
        }
        names.addAll(RefElementIndex.substitutionGroup(n));
    }

    // ── byte scan ─────────────────────────────────────────────────────────────

    /** Index of the root start tag, past a declaration, comments and whitespace; -1 if none. */
    private static int skipProlog(byte[] x, int i) {
        while (true) {
            while (i < x.length && isSpace(x[i])) i++;
            if (i >= x.length || x[i] != '<') return -1;
            if (startsWith(x, i, "<?")) {
                i = find(x, i + 2, "?>");
            } else if (startsWith(x, i, "<!--")) {
                i = find(x, i + 4, "-->");
            } else {
                return i;
            }
            if (i < 0) return -1;
        }
    }

    /** Index of the '>' ending the tag that starts at {@code lt}, skipping quoted values; -1 if none. */
    private static int tagEnd(byte[] x, int lt) {
        byte q = 0;
        for (int i = lt + 1; i < x.length; i++) {
            byte b = x[i];
            if (q != 0) {
                if (b == q) q = 0;
            } else if (b == '"' || b == '\'') {
                q = b;
            } else if (b == '>') {
                return i;
            }
        }
        return -1;
    }

    /** Index just past the element starting at {@code lt}; -1 if it does not end. */
    private static int elementEnd(byte[] x, int lt) {
        int depth = 0, i = lt;
        while (true) {
            int at = indexOf(x, (byte) '<', i);
            if (at < 0) return -1;
            if (startsWith(x, at, "<!--")) {
                i = find(x, at + 4, "-->");
            } else if (startsWith(x, at, "<![CDATA[")) {
                i = find(x, at + 9, "]]>");
            } else if (startsWith(x, at, "<?")) {
                i = find(x, at + 2, "?>");
            } else {
                int gt = tagEnd(x, at);
                if (gt < 0) return -1;
                if (x[at + 1] == '/') {
                    depth--;
                } else if (x[gt - 1] != '/') {
                    depth++;
                }
                i = gt + 1;
                if (depth == 0) return i;
            }
            if (i < 0) return -1;
        }
    }

    /** The local name of the tag whose name starts at {@code i} (any prefix dropped). */
    private static String localName(byte[] x, int i) {
        int start = i;
        while (i < x.length && !isSpace(x[i]) && x[i] != '>' && x[i] != '/') {
            if (x[i] == ':') start = i + 1;
            i++;
        }
        return new String(x, start, i - start, java.nio.charset.StandardCharsets.UTF_8);
    }

    /** Index just past the first {@code s} at or after {@code from}; -1 if none. */
    private static int find(byte[] x, int from, String s) {
        for (int i = from; i + s.length() <= x.length; i++) if (startsWith(x, i, s)) return i + s.length();
        return -1;
    }

    private static int indexOf(byte[] x, byte b, int from) {
        for (int i = from; i < x.length; i++) if (x[i] == b) return i;
        return -1;
    }

    private static boolean startsWith(byte[] x, int at, String s) {
        if (at + s.length() > x.length) return false;
        for (int k = 0; k < s.length(); k++) if (x[at + k] != s.charAt(k)) return false;
        return true;
    }

    private static boolean isSpace(byte b) {
        return b == ' ' || b == '\n' || b == '\r' || b == '\t';
    }
}
