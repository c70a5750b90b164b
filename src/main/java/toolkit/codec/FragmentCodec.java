package toolkit.codec;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.zip.DataFormatException;
import java.util.zip.Deflater;
import java.util.zip.Inflater;

import javax.xml.namespace.QName;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

import jakarta.xml.bind.JAXBContext;
import jakarta.xml.bind.JAXBElement;
import jakarta.xml.bind.JAXBException;
import jakarta.xml.bind.Marshaller;
import jakarta.xml.bind.Unmarshaller;

import org.glassfish.jaxb.runtime.marshaller.NamespacePrefixMapper;

import toolkit.model.ModelRegistry;

/**
 * Turns one model object into its stored blob and back: a UTF-8 XML fragment (root element
 * named by the object's class, NeTEx names unprefixed, no XML declaration), compressed with
 * the JDK's {@link Deflater}. Not thread-safe: each thread owns its own codec.
 */
public final class FragmentCodec {

    private static volatile JAXBContext context;

    /** NeTEx is the default namespace; the others keep their usual prefixes. */
    private static final NamespacePrefixMapper PREFIXES = new NamespacePrefixMapper() {
        @Override
        public String getPreferredPrefix(String uri, String suggestion, boolean requirePrefix) {
            if (ModelRegistry.NETEX_NS.equals(uri)) return "";
            if ("http://www.opengis.net/gml/3.2".equals(uri)) return "gml";
            if ("http://www.siri.org.uk/siri".equals(uri)) return "siri";
            if ("http://www.w3.org/2001/XMLSchema-instance".equals(uri)) return "xsi";
            return suggestion;
        }
    };

    private final Marshaller marshaller;
    private final Unmarshaller unmarshaller;
    private final XMLInputFactory inputs = Stax.decodeFactory();
    private final Deflater deflater = new Deflater();
    private final Inflater inflater = new Inflater();
    private final ByteArrayOutputStream buf = new ByteArrayOutputStream(4096);
    private final byte[] chunk = new byte[8192];

    public FragmentCodec() {
        try {
            marshaller = packageContext().createMarshaller();
            marshaller.setProperty(Marshaller.JAXB_FRAGMENT, true);
            marshaller.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, false);
            marshaller.setProperty(Marshaller.JAXB_ENCODING, "UTF-8");
            marshaller.setProperty("org.glassfish.jaxb.namespacePrefixMapper", PREFIXES);
            marshaller.setListener(SchemaDefaults.LISTENER);
            unmarshaller = packageContext().createUnmarshaller();
            unmarshaller.setEventHandler(BindEvents.handler());
        } catch (JAXBException e) {
            throw new IllegalStateException("cannot set up the fragment codec", e);
        }
    }

    /**
     * The shared JAXB context of the model package ({@code noi.netex.model.ObjectFactory}),
     * built on first use.
     */
    public static JAXBContext packageContext() {
        JAXBContext c = context;
        if (c == null) {
            synchronized (FragmentCodec.class) {
                c = context;
                if (c == null) {
                    try {
                        c = JAXBContext.newInstance(noi.netex.model.ObjectFactory.class);
                    } catch (JAXBException e) {
                        throw new IllegalStateException("cannot build the JAXB context of the model", e);
                    }
                    context = c;
                }
            }
        }
        return c;
    }

    /** The UTF-8 XML of one model object, its root element named by the object's class. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public byte[] marshalFragment(Object obj) {
        JAXBElement<?> el = new JAXBElement(new QName(ModelRegistry.NETEX_NS, obj.getClass().getSimpleName()), obj.getClass(), obj);
        ByteArrayOutputStream out = new ByteArrayOutputStream(1024);
        try {
            marshaller.marshal(el, out);
        } catch (JAXBException e) {
            throw new IllegalStateException("cannot marshal " + obj.getClass().getSimpleName(), e);
        }
        return out.toByteArray();
    }

    /** The stored blob of one model object: its fragment, compressed. */
    public byte[] encode(Object obj) {
        return encodeRaw(marshalFragment(obj));
    }

    /** Compresses XML bytes that are already a fragment. */
    public byte[] encodeRaw(byte[] xml) {
        deflater.reset();
        deflater.setInput(xml);
        deflater.finish();
        buf.reset();
        while (!deflater.finished()) {
            int n = deflater.deflate(chunk);
            buf.write(chunk, 0, n);
        }
        return buf.toByteArray();
    }

    /** The fragment held in a stored blob; the inverse of {@link #encode} and {@link #encodeRaw}. */
    public byte[] decompress(byte[] blob) {
        inflater.reset();
        inflater.setInput(blob);
        buf.reset();
        try {
            while (!inflater.finished()) {
                int n = inflater.inflate(chunk);
                if (n == 0 && (inflater.needsInput() || inflater.needsDictionary())) {
                    throw new IllegalArgumentException("truncated blob (" + blob.length + " bytes)");
                }
                buf.write(chunk, 0, n);
            }
        } catch (DataFormatException e) {
            throw new IllegalArgumentException("not a stored blob: " + e.getMessage(), e);
        }
        return buf.toByteArray();
    }

    /**
     * The object held in a stored blob, bound as {@code cls}. Its runtime class is a subclass
     * when the root carries an {@code xsi:type}. Values that do not bind are counted in
     * {@link BindEvents} and left empty.
     */
    public <T> T decode(byte[] blob, Class<T> cls) {
        byte[] xml = decompress(blob);
        try {
            XMLStreamReader r = inputs.createXMLStreamReader(new ByteArrayInputStream(xml));
            try {
                return unmarshaller.unmarshal(r, cls).getValue();
            } finally {
                r.close();
            }
        } catch (JAXBException | XMLStreamException e) {
            throw new IllegalStateException("cannot decode " + cls.getSimpleName(), e);
        }
    }
}
