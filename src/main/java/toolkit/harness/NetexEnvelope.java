package toolkit.harness;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.time.LocalDateTime;
import java.time.temporal.ChronoUnit;
import java.util.List;

import noi.netex.time.XmlDateTime;
import toolkit.model.ModelRegistry;

/**
 * The document around each zip member of an export: a {@code PublicationDelivery} holding one
 * {@code CompositeFrame} with the feed's codespaces and frame defaults, whose {@code frames} the
 * driver fills. Elements follow the NeTEx 1.16 order.
 */
public final class NetexEnvelope {

    /** The frames' version when none is given. */
    private static final String DEFAULT_VERSION = "1";
    /** The {@code version} attribute of {@code PublicationDelivery}. */
    private static final String PUBLICATION_VERSION = "1.16";
    private static final String GML_NS = "http://www.opengis.net/gml/3.2";

    /**
     * What the envelope says about the delivery.
     *
     * @param participantRef {@code ParticipantRef}
     * @param description {@code Description}
     * @param compositeFrameId the {@code CompositeFrame} id
     * @param compositeTypeOfFrameRef the {@code CompositeFrame}'s {@code TypeOfFrameRef}
     * @param publicationTimestamp {@code PublicationTimestamp}; null for the time of writing
     * @param frameVersion the frames' {@code version}; null for {@link #DEFAULT_VERSION}
     */
    public record Options(String participantRef, String description, String compositeFrameId,
                          String compositeTypeOfFrameRef, LocalDateTime publicationTimestamp,
                          String frameVersion) {}

    private final String version;
    /** The head, the same for every member (one timestamp for the whole export). */
    private final byte[] head;
    private static final byte[] TAIL =
            "</frames></CompositeFrame></dataObjects></PublicationDelivery>".getBytes(StandardCharsets.UTF_8);

    /**
     * @param codespaces {@code Codespace} fragments, written in {@code codespaces}; none writes no
     *     element
     * @param defaultLocale a {@code DefaultLocale} fragment for {@code FrameDefaults}, or null
     */
    public NetexEnvelope(Options options, List<byte[]> codespaces, byte[] defaultLocale) throws IOException {
        this.version = options.frameVersion() != null ? options.frameVersion() : DEFAULT_VERSION;
        LocalDateTime ts = options.publicationTimestamp() != null
                ? options.publicationTimestamp() : LocalDateTime.now().truncatedTo(ChronoUnit.SECONDS);
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        b.write(("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
                + "<PublicationDelivery xmlns=\"" + ModelRegistry.NETEX_NS + "\" xmlns:gml=\"" + GML_NS
                + "\" version=\"" + PUBLICATION_VERSION + "\">"
                + "<PublicationTimestamp>" + XmlDateTime.from(ts).toXmlFormat() + "</PublicationTimestamp>"
                + "<ParticipantRef>" + escape(options.participantRef()) + "</ParticipantRef>"
                + "<Description>" + escape(options.description()) + "</Description>"
                + "<dataObjects><CompositeFrame id=\"" + escape(options.compositeFrameId())
                + "\" version=\"" + escape(version) + "\">"
                + typeOfFrameRef(options.compositeTypeOfFrameRef())).getBytes(StandardCharsets.UTF_8));
        if (!codespaces.isEmpty()) {
            b.write("<codespaces>".getBytes(StandardCharsets.UTF_8));
            for (byte[] c : codespaces) b.write(c);
            b.write("</codespaces>".getBytes(StandardCharsets.UTF_8));
        }
        if (defaultLocale != null) {
            b.write("<FrameDefaults>".getBytes(StandardCharsets.UTF_8));
            b.write(defaultLocale);
            b.write("</FrameDefaults>".getBytes(StandardCharsets.UTF_8));
        }
        b.write("<frames>".getBytes(StandardCharsets.UTF_8));
        this.head = b.toByteArray();
    }

    /** Write a member's head, up to and including {@code <frames>}. */
    public void open(ZipWriter out) throws IOException {
        out.write(head);
    }

    /** Write a member's tail, from {@code </frames>} on. */
    public void close(ZipWriter out) throws IOException {
        out.write(TAIL);
    }

    /**
     * Write a frame's open tag with the frames' version, then its {@code TypeOfFrameRef} (none
     * when {@code typeOfFrameRef} is null). The caller writes the close tag.
     */
    public void frameOpen(ZipWriter out, String element, String id, String typeOfFrameRef) throws IOException {
        out.write("<" + element + " id=\"" + escape(id) + "\" version=\"" + escape(version) + "\">"
                + typeOfFrameRef(typeOfFrameRef));
    }

    /** The frames' version: the given frame version, else {@link #DEFAULT_VERSION}. */
    public String version() {
        return version;
    }

    private static String typeOfFrameRef(String ref) {
        return ref == null ? "" : "<TypeOfFrameRef ref=\"" + escape(ref) + "\"/>";
    }

    /** Text or attribute value with the XML specials escaped. */
    private static String escape(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
