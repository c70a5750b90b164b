/*
 * Turns objects into XML fragments and compares XML through a canonical string, so tests can
 * assert on generated output. toXml marshals one object through a shared FragmentCodec, and
 * toXmlAll joins several. canonical parses the text inside a synthetic wrapper root, then write
 * walks the DOM and emits elements with namespace-qualified names and sorted attributes.
 * assertXmlEqual canonicalises both sides and shows both canonical forms on a mismatch. Comments,
 * processing instructions and other non-element, non-text nodes are dropped.
 */
package toolkit.test;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import toolkit.codec.FragmentCodec;

/** XML assertions for generated NeTEx output. Canonicalises rather than diffing raw
 *  text so formatting, attribute order and namespace prefixes cannot cause false
 *  failures. */
public final class Xml {

    private static final FragmentCodec CODEC = new FragmentCodec();

    private Xml() {}

    /** JAXB fragment for one object, as UTF-8 text. */
    public static String toXml(Object obj) {
        return new String(CODEC.marshalFragment(obj), StandardCharsets.UTF_8);
    }

    public static String toXmlAll(Iterable<?> objs) {
        StringBuilder sb = new StringBuilder();
        for (Object o : objs) {
            // The newline goes only between fragments, so there is no leading or trailing
            // separator; each fragment is stripped of surrounding whitespace first.
            if (sb.length() > 0) sb.append('\n');
            sb.append(toXml(o).strip());
        }
        return sb.toString();
    }

    /** Canonical form: namespace-aware, attributes sorted, namespace declarations and
     *  whitespace-only text dropped, prefixes replaced by {@code {ns}} names. */
    public static String canonical(String xml) {
        // Strip a leading XML declaration so the input can be wrapped in a root element.
        xml = xml.replaceFirst("^\\s*<\\?xml[^?]*\\?>", "");
        try {
            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            dbf.setNamespaceAware(true);
            dbf.setFeature("http://javax.xml.XMLConstants/feature/secure-processing", true);
            // The synthetic _harness root lets input with several top-level elements, such as
            // toXmlAll output, parse as one document. The root is written into the canonical form
            // too, the same way on both sides.
            Document doc = dbf.newDocumentBuilder().parse(
                    new ByteArrayInputStream(("<_harness>" + xml + "</_harness>")
                            .getBytes(StandardCharsets.UTF_8)));
            StringBuilder sb = new StringBuilder();
            write(doc.getDocumentElement(), sb);
            return sb.toString();
        } catch (Exception e) {
            // A parse failure becomes an AssertionError, so a malformed side fails the test just
            // as a mismatch does.
            throw new AssertionError("canonical(): unparseable XML: " + e, e);
        }
    }

    public static void assertXmlEqual(String actual, String expected, String msg) {
        String a = canonical(actual);
        String b = canonical(expected);
        if (!a.equals(b)) {
            throw new AssertionError((msg != null ? msg + "\n" : "")
                    + "XML mismatch\n--- actual (canonical):\n" + a
                    + "\n--- expected (canonical):\n" + b);
        }
    }

    public static void assertXmlEqual(String actual, String expected) {
        assertXmlEqual(actual, expected, null);
    }

    private static void write(Node node, StringBuilder sb) {
        switch (node.getNodeType()) {
            case Node.ELEMENT_NODE -> {
                sb.append('<').append(qname(node.getNamespaceURI(), node.getLocalName()));
                NamedNodeMap attrs = node.getAttributes();
                List<Attr> sorted = new ArrayList<>();
                for (int i = 0; i < attrs.getLength(); i++) {
                    Attr attr = (Attr) attrs.item(i);
                    // xmlns declarations are skipped because prefixes are already resolved into
                    // {ns} names, so different prefix choices compare equal.
                    if ("http://www.w3.org/2000/xmlns/".equals(attr.getNamespaceURI())) continue;
                    sorted.add(attr);
                }
                // Sorting by the {ns}local text removes any difference in attribute order.
                sorted.sort(Comparator.comparing(a -> qname(a.getNamespaceURI(), a.getLocalName())));
                for (Attr attr : sorted) {
                    sb.append(' ').append(qname(attr.getNamespaceURI(), attr.getLocalName()))
                      .append("=\"").append(escape(attr.getValue())).append('"');
                }
                sb.append('>');
                NodeList children = node.getChildNodes();
                for (int i = 0; i < children.getLength(); i++) write(children.item(i), sb);
                sb.append("</").append(qname(node.getNamespaceURI(), node.getLocalName())).append(">\n");
            }
            case Node.TEXT_NODE, Node.CDATA_SECTION_NODE -> {
                String text = node.getNodeValue();
                // Whitespace-only text is dropped, so indentation does not matter; non-blank text
                // is kept verbatim, including its surrounding spaces.
                if (!text.isBlank()) sb.append(escape(text));
            }
            default -> {}
        }
    }

    private static String qname(String ns, String local) {
        // For example, namespace n with local name Route gives {n}Route, while a null or empty
        // namespace leaves plain Route.
        return (ns == null || ns.isEmpty()) ? local : "{" + ns + "}" + local;
    }

    private static String escape(String s) {
        // The ampersand is replaced first so the entities added after it are not escaped twice;
        // '>' is left as is, the same way on both compared sides.
        return s.replace("&", "&amp;").replace("<", "&lt;").replace("\"", "&quot;");
    }
}
