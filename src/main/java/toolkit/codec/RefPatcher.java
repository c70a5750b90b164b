package toolkit.codec;

import com.ctc.wstx.stax.WstxInputFactory;

import java.io.ByteArrayInputStream;
import java.io.StringReader;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamReader;

import org.codehaus.stax2.LocationInfo;
import org.codehaus.stax2.XMLStreamReader2;

import toolkit.util.Conf;
import toolkit.util.Log;

/**
 * Patch {@code version} and {@code nameOfRefClass} on selected reference tags by splicing
 * new text into the original document rather than re-serialising it, so every character
 * outside the rewritten attributes stays as it was.
 *
 * <p>Matching is on {@code (ref, version, nameOfRefClass)}. Every wanted patch must land, or
 * the whole document is declined. Refusal counts are kept in {@link #refusals()}.
 */
public final class RefPatcher {

    /** A reference triple, named rather than an anonymous {@code String[3]}. */
    public record Key(String ref, String version, String nameOfRefClass) {}

    /** What a patch writes. */
    public record Val(String version, String nameOfRefClass) {}

    /**
     * Woodstox is used here because its LocationInfo gives character offsets, which patch() needs
     * to locate tags in the decoded text.
     */
    private final WstxInputFactory wif = Stax.offsetFactory();
    private final XMLInputFactory scanFactory = Stax.decodeFactory();

    /** Matched tags whose local name does not end in {@code Ref}. */
    private long oddlyNamed;
    /**
     * Indexed by the reasons listed at refusals(). That accessor returns this array itself, so
     * callers see later counts.
     */
    private final long[] refusals = new long[5];

    /**
     * Refusal counts by reason: 0 carriage return in the input, 1 parse failure, 2 unusable
     * tag span, 3 a patch did not land, 4 the tag could not be rewritten.
     */
    public long[] refusals() { return refusals; }

    /**
     * When {@code Conf.REF_PATCH_DEBUG} is on, the first few UNLANDED refusals log the wanted
     * keys, the landed keys and the head of the document.
     */
    private static final boolean DEBUG = Conf.on(Conf.REF_PATCH_DEBUG);
    /**
     * Static and guarded by the synchronized debug(), so the log limit is shared by every
     * instance.
     */
    private static int debugged;

    private static synchronized void debug(String s, Map<Key, Val> patches, Set<Key> landed) {
        // The post-increment logs while the count is 0 to 3, so four refusals are logged and the
        // fifth and later are silent.
        if (debugged++ > 3) return;
        Log.warn("[refpatch] UNLANDED wanted=%s landed=%s", patches.keySet(), landed);
        Log.warn("[refpatch] fragment head: %s", s.substring(0, Math.min(1500, s.length())));
    }

    public long oddlyNamedMatches() { return oddlyNamed; }

    /** One reference element with its reference attributes, local name and depth. */
    public record Occurrence(String ref, String version, String nameOfRefClass,
                             String element, int depth) {}

    /**
     * Every element carrying an unprefixed {@code ref} attribute in {@code xml}, in document
     * order, with its {@code version} and {@code nameOfRefClass}.
     *
     * @return null when the parse fails.
     */
    public List<Occurrence> scan(byte[] xml) {
        List<Occurrence> out = new ArrayList<>();
        try {
            XMLStreamReader r = scanFactory.createXMLStreamReader(new ByteArrayInputStream(xml));
            // Starts at -1 so the root element gets depth 0.
            int depth = -1;
            while (r.hasNext()) {
                int ev = r.next();
                if (ev == XMLStreamConstants.END_ELEMENT) { depth--; continue; }
                if (ev != XMLStreamConstants.START_ELEMENT) continue;
                depth++;
                // Only elements carrying ref are recorded.
                String[] t = triple(r);
                if (t != null) {
                    out.add(new Occurrence(t[0], t[1], t[2], r.getLocalName(), depth));
                }
            }
            r.close();
        } catch (Exception e) {
            // Null on failure, as distinct from an empty list for a document with no ref
            // attributes.
            return null;
        }
        return out;
    }

    /**
     * {ref, version, nameOfRefClass} at a START_ELEMENT — null unless the element carries
     * {@code ref=}. Unprefixed names only: {@code bpk:ref} is not the same attribute as
     * {@code ref}.
     */
    private static String[] triple(XMLStreamReader r) {
        String ref = null, version = null, name = null;
        boolean hasRef = false;
        int n = r.getAttributeCount();
        for (int i = 0; i < n; i++) {
            String ns = r.getAttributeNamespace(i);
            // Any namespaced attribute is skipped, so only bare ref, version and nameOfRefClass
            // are read.
            if (ns != null && !ns.isEmpty()) continue;
            switch (r.getAttributeLocalName(i)) {
                case A_REF: ref = r.getAttributeValue(i); hasRef = true; break;
                case A_VERSION: version = r.getAttributeValue(i); break;
                case A_NAME: name = r.getAttributeValue(i); break;
            }
        }
        return hasRef ? new String[] { ref, version, name } : null;
    }

    private static final String A_REF = "ref";
    private static final String A_VERSION = "version";
    private static final String A_NAME = "nameOfRefClass";

    /**
     * Return {@code xml} with each wanted reference rewritten, preserving every other character.
     * Returns {@code null} to decline: the document contains a carriage return, it does not
     * parse, a matched tag's span cannot be rewritten safely, or not every patch landed.
     */
    public byte[] patch(byte[] xml, Map<Key, Val> patches) {
        // An empty patch map declines without counting a refusal.
        if (patches.isEmpty()) return null;
        // A 0x0D byte in UTF-8 is always a carriage return. XML end-of-line handling rewrites
        // these, so they are refused to keep parser offsets and positions in s in step.
        for (byte b : xml) {
            if (b == '\r') { refusals[0]++; return null; }
        }
        Charset cs;
        String s;
        // Collect every span for the whole document first, so one bad tag declines all
        // patches rather than leaving part of them applied.
        List<int[]> spans = new ArrayList<>();
        List<Val> vals = new ArrayList<>();
        Set<Key> landed = new HashSet<>();
        try {
            // Decoded, and re-encoded below, in the document's own encoding, so the text outside
            // the patched tags keeps its bytes.
            XMLStreamReader d = wif.createXMLStreamReader(new ByteArrayInputStream(xml));
            cs = d.getEncoding() == null ? StandardCharsets.UTF_8 : Charset.forName(d.getEncoding());
            d.close();
            s = new String(xml, cs);
            // Parsing the decoded string makes the reported offsets char indexes into s, not byte
            // offsets into xml.
            XMLStreamReader2 r = (XMLStreamReader2) wif.createXMLStreamReader(new StringReader(s));
            LocationInfo li = r.getLocationInfo();
            while (r.hasNext()) {
                if (r.next() != XMLStreamConstants.START_ELEMENT) continue;
                String[] t = triple(r);
                if (t == null) continue;
                Key key = new Key(t[0], t[1], t[2]);
                Val v = patches.get(key);
                if (v == null) continue;
                long from = li.getStartingCharOffset();
                long to = li.getEndingCharOffset();
                if (from < 0 || to <= from || to > s.length()) { refusals[2]++; return null; }
                if (s.charAt((int) from) != '<') { refusals[2]++; return null; }
                // The returned end is exclusive and is just past the tag's closing '>'.
                int end = tagEnd(s, (int) from, (int) to);
                if (end < 0) { refusals[2]++; return null; }
                // Only counted; an oddly named tag is still patched.
                if (!r.getLocalName().endsWith("Ref")) oddlyNamed++;
                spans.add(new int[] { (int) from, end });
                vals.add(v);
                // Several tags with the same key are all patched, but the key is recorded once.
                landed.add(key);
            }
            r.close();
        } catch (Exception e) {
            refusals[1]++; return null;
        }
        // landed only ever holds keys of patches, so equal sizes mean every wanted key matched at
        // least one tag.
        if (landed.size() != patches.size()) {
            refusals[3]++;
            if (DEBUG) debug(s, patches, landed);
            return null;
        }
        if (spans.isEmpty()) return null;
        StringBuilder out = new StringBuilder(s.length() + 64 * spans.size());
        int copied = 0;
        for (int i = 0; i < spans.size(); i++) {
            int[] sp = spans.get(i);
            if (sp[0] < copied) return null;  // cannot occur: event order follows document order
            String tag = rewriteTag(s, sp[0], sp[1], vals.get(i));
            if (tag == null) { refusals[4]++; return null; }
            // Copy the untouched text between the previous tag and this one, then the rewritten
            // tag.
            out.append(s, copied, sp[0]).append(tag);
            copied = sp[1];
        }
        out.append(s, copied, s.length());
        return out.toString().getBytes(cs);
    }

    /**
     * End of the start tag at {@code from} — the {@code >} outside any attribute value. A raw
     * {@code >} inside quotes is legal, so quoted text is skipped. Returns -1 if none is found
     * before {@code limit}.
     */
    private static int tagEnd(String s, int from, int limit) {
        boolean inQuote = false;
        char q = 0;
        // Starts after '<'. The limit comes from the parser's end offset, so the scan never leaves
        // this event's span.
        for (int i = from + 1; i < limit; i++) {
            char c = s.charAt(i);
            if (inQuote) {
                if (c == q) inQuote = false;
            } else if (c == '"' || c == '\'') {
                inQuote = true;
                q = c;
            } else if (c == '>') {
                return i + 1;
            }
        }
        return -1;
    }

    /** One attribute's span, by component: {@code name <ws> = <ws> <quote>value<quote>} plus the
     * whitespace that precedes its name. */
    private record Attr(int preStart, int nameStart, int nameEnd,
                        int valueStart, int valueEnd, char quote, int end) {}

    /**
     * Rewrite the single tag {@code s[from..to)}, touching nothing but {@code version} and
     * {@code nameOfRefClass}: an existing attribute has its value replaced in place with its own
     * quote character, a missing one is appended after the last attribute, and one whose wanted
     * value is null is removed. Returns null to decline when the tag cannot be parsed or holds a
     * duplicate attribute. With no edits the slice is returned as-is.
     */
    private static String rewriteTag(String s, int from, int to, Val v) {
        if (s.charAt(from) != '<' || s.charAt(to - 1) != '>') return null;
        // The limit excludes the final '>', so a self-closing tag stops the attribute loop at its
        // '/'.
        int limit = to - 1;
        int p = from + 1;
        while (p < limit && !isSpace(s.charAt(p)) && s.charAt(p) != '/') p++;
        int afterLast = p;
        List<Attr> attrs = new ArrayList<>();
        for (;;) {
            // Start of the whitespace before the attribute, kept so a removal takes that
            // whitespace too.
            int pre = p;
            while (p < limit && isSpace(s.charAt(p))) p++;
            if (p >= limit || s.charAt(p) == '/') break;
            int nameStart = p;
            while (p < limit && !isSpace(s.charAt(p)) && s.charAt(p) != '=') p++;
            int nameEnd = p;
            // A name of zero length, such as a stray '=', makes the tag unparseable, so it
            // declines.
            if (nameEnd == nameStart) return null;
            while (p < limit && isSpace(s.charAt(p))) p++;
            if (p >= limit || s.charAt(p) != '=') return null;
            p++;
            while (p < limit && isSpace(s.charAt(p))) p++;
            if (p >= limit || (s.charAt(p) != '"' && s.charAt(p) != '\'')) return null;
            char q = s.charAt(p++);
            int valueStart = p;
            while (p < limit && s.charAt(p) != q) p++;
            if (p >= limit) return null;
            int valueEnd = p++;
            attrs.add(new Attr(pre, nameStart, nameEnd, valueStart, valueEnd, q, p));
            // Just past the closing quote. Appends land before trailing space or "/>", so <aRef
            // ref="x" /> becomes <aRef ref="x" version="2" />.
            afterLast = p;
        }
        List<Object[]> edits = new ArrayList<>();  // { start, end, replacement }
        if (!planAttr(s, attrs, A_VERSION, v.version(), afterLast, edits)) return null;
        if (!planAttr(s, attrs, A_NAME, v.nameOfRefClass(), afterLast, edits)) return null;
        if (edits.isEmpty()) return s.substring(from, to);
        // List.sort is stable, so two appends at the same position keep version before
        // nameOfRefClass. Both are zero-width, so the second starts exactly where the first ended.
        edits.sort((a, b) -> Integer.compare((Integer) a[0], (Integer) b[0]));
        StringBuilder out = new StringBuilder(to - from + 64);
        int copied = from;
        for (Object[] e : edits) {
            int es = (Integer) e[0], ee = (Integer) e[1];
            // Overlapping edits decline the tag.
            if (es < copied) return null;
            out.append(s, copied, es).append((String) e[2]);
            copied = ee;
        }
        out.append(s, copied, to);
        return out.toString();
    }

    /** Plan one attribute's edit; false when the attribute occurs more than once. */
    private static boolean planAttr(String s, List<Attr> attrs, String name, String wanted,
                                    int afterLast, List<Object[]> edits) {
        Attr found = null;
        for (Attr a : attrs) {
            // The length check stops "versionX" matching "version". A prefixed name such as
            // "p:version" starts at the prefix and never matches.
            if (s.regionMatches(a.nameStart, name, 0, name.length())
                    && a.nameEnd - a.nameStart == name.length()) {
                if (found != null) return false;  // duplicate attribute: refuse
                found = a;
            }
        }
        if (found == null) {
            if (wanted != null) {
                edits.add(new Object[] { afterLast, afterLast,
                        " " + name + "=\"" + escape(wanted, '"') + "\"" });
            }
            return true;
        }
        if (wanted == null) {
            // Drop the attribute together with the whitespace before it.
            edits.add(new Object[] { found.preStart, found.end, "" });
            return true;
        }
        // Escaped for the attribute's own quote. The edit is skipped when the text is already
        // identical, so an unchanged value leaves the tag byte-for-byte the same.
        String next = escape(wanted, found.quote);
        if (!(s.regionMatches(found.valueStart, next, 0, next.length())
                && found.valueEnd - found.valueStart == next.length())) {
            edits.add(new Object[] { found.valueStart, found.valueEnd, next });
        }
        return true;
    }

    /**
     * The XML whitespace set: space, tab, line feed and carriage return.
     */
    private static boolean isSpace(char c) {
        return c == ' ' || c == '\t' || c == '\n' || c == '\r';
    }

    /**
     * Escape an attribute value: {@code &}, {@code <}, {@code >}, the quote in use, and tab,
     * newline and carriage return as character references. Everything else is kept literally.
     */
    private static String escape(String s, char quote) {
        StringBuilder sb = new StringBuilder(s.length() + 8);
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
                case '&' -> sb.append("&amp;");
                case '<' -> sb.append("&lt;");
                case '>' -> sb.append("&gt;");
                // Literal tab, newline and carriage return would become spaces under XML
                // attribute-value normalisation, so they are written as character references.
                case '\t' -> sb.append("&#x9;");
                case '\n' -> sb.append("&#xA;");
                case '\r' -> sb.append("&#xD;");
                default -> {
                    if (c == quote) sb.append(c == '"' ? "&quot;" : "&apos;");
                    else sb.append(c);
                }
            }
        }
        return sb.toString();
    }

    /**
     * The patches turning each {@code before} triple into its {@code after} counterpart, for
     * triples whose {@code version} or {@code nameOfRefClass} changes. Unless
     * {@code inventNameOfRefClass} is set, a {@code nameOfRefClass} absent before stays absent.
     *
     * <p>Returns {@code null} when a {@code ref} differs between the two, or when the same
     * original triple would need two different patches.
     */
    public static Map<Key, Val> patchSet(String[][] before, String[][] after,
                                         boolean inventNameOfRefClass) {
        Map<Key, Val> out = new LinkedHashMap<>();
        // Rows are paired by index. after must have at least before.length rows, and every row
        // needs at least three entries.
        for (int i = 0; i < before.length; i++) {
            if (!Objects.equals(before[i][0], after[i][0])) return null;
            Val v = wanted(before[i], after[i], inventNameOfRefClass);
            if (Objects.equals(before[i][1], v.version())
                    && Objects.equals(before[i][2], v.nameOfRefClass())) continue;
            // A later row with the same key overwrites an earlier one. The next loop checks that
            // they agree.
            out.put(key(before[i]), v);
        }
        for (int i = 0; i < before.length; i++) {
            Val v = out.get(key(before[i]));
            // Every row sharing a key must want the same value. For example, if one row with key K
            // changes while another row with K stays unchanged, the whole set is refused.
            if (v != null && !v.equals(wanted(before[i], after[i], inventNameOfRefClass))) return null;
        }
        return out;
    }

    private static Key key(String[] b) { return new Key(b[0], b[1], b[2]); }

    private static Val wanted(String[] b, String[] a, boolean invent) {
        // Worked example: with invent false, before {r,1,null} and after {r,2,C} give Val(2,
        // null). The absent nameOfRefClass then causes no edit.
        return new Val(a[1], !invent && b[2] == null ? null : a[2]);
    }
}
