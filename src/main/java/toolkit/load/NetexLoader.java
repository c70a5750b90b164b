package toolkit.load;

import jakarta.xml.bind.JAXBElement;
import jakarta.xml.bind.JAXBException;
import jakarta.xml.bind.Unmarshaller;
import jakarta.xml.bind.annotation.XmlAttribute;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlElementDecl;

import java.io.IOException;
import java.io.InputStream;
import java.io.Writer;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;
import java.util.function.Predicate;

import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

import noi.netex.model.Common_VersionFrameStructure;
import noi.netex.model.DataManagedObjectStructure;
import noi.netex.model.EntityStructure;
import noi.netex.model.RelationshipStructure;

import org.codehaus.stax2.XMLStreamReader2;
import org.codehaus.stax2.util.StreamReader2Delegate;

import toolkit.codec.BindEvents;
import toolkit.codec.FragmentCodec;
import toolkit.codec.Stax;
import toolkit.model.ModelRegistry;
import toolkit.store.Store;
import toolkit.store.Txn;
import toolkit.store.WithFragment;
import toolkit.util.Log;

/**
 * Reads NeTEx documents into model objects. Each member of a frame (an element with a
 * registered model class directly inside one of a frame's containers, or held by the frame
 * itself such as its Network, at any frame depth) is
 * unmarshalled and handed on with its captured source bytes ({@link WithFragment}), so the store
 * keeps the source text with the inherited {@code id}/{@code version}/frame defaults injected
 * ({@link CopyingCapture}).
 *
 * <p>One loader serves several threads at once: it holds no parse state, every
 * {@link #open} gets its own reader and unmarshaller.
 */
public final class NetexLoader {

    private static final String FRAME_DEFAULTS = "FrameDefaults";
    private final XMLInputFactory inputs = Stax.decodeFactory();

    /**
     * The element names {@link CopyingCapture} reads, derived once from the model's global
     * element declarations.
     */
    static final class NameSets {
        /** Elements whose class has an {@code id} attribute. */
        final Set<String> withId;
        /** Elements whose class has a {@code version} attribute. */
        final Set<String> withVersion;
        /** Elements of a {@code DataManagedObjectStructure}: they take the frame defaults. */
        final Set<String> dataManagedObjects;
        /** Elements whose class has an {@code srsName} attribute. */
        final Set<String> srsName;
        /** The frame elements ({@code Common_VersionFrameStructure}). */
        final Set<String> frames;

        private NameSets(Map<String, List<Class<?>>> elements) {
            withId = names(elements, c -> hasAttribute(c, "id"));
            withVersion = names(elements, c -> hasAttribute(c, "version"));
            dataManagedObjects = names(elements, DataManagedObjectStructure.class::isAssignableFrom);
            srsName = names(elements, c -> hasAttribute(c, "srsName"));
            frames = names(elements, Common_VersionFrameStructure.class::isAssignableFrom);
        }

        private static Set<String> names(Map<String, List<Class<?>>> elements, Predicate<Class<?>> p) {
            Set<String> out = new HashSet<>();
            elements.forEach((name, types) -> {
                if (types.stream().anyMatch(p)) out.add(name);
            });
            return Set.copyOf(out);
        }
    }

    /** What is derived from the model, built on first use and shared by every loader. */
    private static final class Model {
        static final Map<String, List<Class<?>>> ELEMENTS = globalElements();
        static final NameSets SETS = new NameSets(ELEMENTS);
        /** Frame children that hold members, e.g. {@code stopPlaces}, {@code frames}. */
        static final Set<String> CONTAINERS = frameContainers();
        /** Entities a frame holds directly, outside any container, e.g. {@code Network}, {@code ServiceCalendar}. */
        static final Set<String> FRAME_MEMBERS = frameMembers();
        /** Elements whose text is an enum value and is collapsed before binding. */
        static final Set<String> ENUMS = enumElements();
    }

    /** Global element name -> the classes declared for it, from both ObjectFactories. */
    private static Map<String, List<Class<?>>> globalElements() {
        Map<String, List<Class<?>>> out = new HashMap<>();
        for (Class<?> of : List.of(noi.netex.model.ObjectFactory.class, noi.netex.gml.ObjectFactory.class)) {
            for (Method m : of.getMethods()) {
                XmlElementDecl d = m.getAnnotation(XmlElementDecl.class);
                if (d == null || !(m.getGenericReturnType() instanceof ParameterizedType pt)) continue;
                if (pt.getActualTypeArguments()[0] instanceof Class<?> c)
                    out.computeIfAbsent(d.name(), k -> new java.util.ArrayList<>()).add(c);
            }
        }
        return out;
    }

    /** Whether {@code c} or a superclass declares an attribute of this local name. */
    private static boolean hasAttribute(Class<?> c, String name) {
        for (; c != null && c != Object.class; c = c.getSuperclass()) {
            for (Field f : c.getDeclaredFields()) {
                XmlAttribute a = f.getAnnotation(XmlAttribute.class);
                if (a != null && name.equals("##default".equals(a.name()) ? f.getName() : a.name()))
                    return true;
            }
        }
        return false;
    }

    /** Element name of a field: its {@code @XmlElement} name, else the field name. */
    private static String elementName(Field f) {
        XmlElement e = f.getAnnotation(XmlElement.class);
        return e == null || "##default".equals(e.name()) ? f.getName() : e.name();
    }

    private static Set<String> frameContainers() {
        Set<String> out = new HashSet<>();
        for (Class<?> c : ModelRegistry.allModelClasses()) {
            if (!Common_VersionFrameStructure.class.isAssignableFrom(c)) continue;
            for (Class<?> k = c; k != null && k != Object.class; k = k.getSuperclass())
                for (Field f : k.getDeclaredFields())
                    if (RelationshipStructure.class.isAssignableFrom(f.getType())) out.add(elementName(f));
        }
        return Set.copyOf(out);
    }

    private static Set<String> frameMembers() {
        Set<String> out = new HashSet<>();
        for (Class<?> c : ModelRegistry.allModelClasses()) {
            if (!Common_VersionFrameStructure.class.isAssignableFrom(c)) continue;
            // The frame's own classes only: validity conditions above them describe the frame.
            for (Class<?> k = c; Common_VersionFrameStructure.class.isAssignableFrom(k); k = k.getSuperclass())
                for (Field f : k.getDeclaredFields())
                    if (EntityStructure.class.isAssignableFrom(f.getType())) out.add(elementName(f));
        }
        return Set.copyOf(out);
    }

    /** Names declared with an enum (or list-of-enum) type and never with another simple type. */
    private static Set<String> enumElements() {
        Set<String> enums = new HashSet<>(), other = new HashSet<>();
        Model.ELEMENTS.forEach((name, types) -> {
            for (Class<?> t : types) (t.isEnum() ? enums : other).add(name);
        });
        for (Class<?> c : ModelRegistry.allModelClasses()) {
            for (Field f : c.getDeclaredFields()) {
                if (f.getAnnotation(XmlElement.class) == null) continue;
                Type t = f.getGenericType();
                if (t instanceof ParameterizedType pt && pt.getRawType() == List.class)
                    t = pt.getActualTypeArguments()[0];
                boolean isEnum = t instanceof Class<?> k && k.isEnum();
                (isEnum ? enums : other).add(elementName(f));
            }
        }
        enums.removeAll(other);
        return Set.copyOf(enums);
    }

    /**
     * Starts parsing one document; its members are read only as {@link Parse#objects()} is iterated.
     *
     * @param label names the document in messages, e.g. {@code feed.zip!member.xml}
     */
    Parse open(InputStream in, String label) throws XMLStreamException, JAXBException {
        return new Parse(new SourceText((XMLStreamReader2) inputs.createXMLStreamReader(in), Model.ENUMS), label);
    }

    /** Loads one {@code .xml} or {@code .xml.gz} file into {@code db} in its own write txn. */
    public LoadStats load(Path feed, Store db) throws Exception {
        String name = feed.getFileName().toString();
        LoadStats st;
        try (InputStream in = ZipLoad.wrap(Files.newInputStream(feed), name)) {
            st = loadStream(in, db, name);
        }
        reportDropped(name, st);
        return st;
    }

    /** Loads one document into {@code target} in its own write txn; no resolve. */
    public LoadStats loadStream(InputStream in, Store target, String label) throws Exception {
        Parse p = open(in, label);
        try (Txn tx = target.rwTxn()) {
            try {
                target.insertAnyObjects(tx, p.objects());
            } finally {
                p.closeReader();
            }
            tx.commit();
        }
        return p.finish();
    }

    /** Logs what a load dropped: members without an id and elements no model class maps. */
    static void reportDropped(String name, LoadStats total) {
        if (total.skippedNoId() == 0 && total.unmapped() == 0) return;
        Log.warn("[loader] %s: %,d members without an id skipped, %,d unmapped elements skipped",
                name, total.skippedNoId(), total.unmapped());
    }

    /**
     * One document being parsed. Objects are produced as {@link #objects()} is iterated, on the
     * iterating thread; they keep no reference to the reader.
     */
    final class Parse {
        private static final int OTHER = 0, FRAME = 1, CONTAINER = 2;

        private final String label;
        private final CopyingCapture reader;
        private final Unmarshaller unmarshaller;
        /** Per open element (members excepted): its kind and the namespaces in scope in it. */
        private final ArrayDeque<Integer> kinds = new ArrayDeque<>();
        private final ArrayDeque<Map<String, String>> scopes = new ArrayDeque<>();
        /** Per open frame: the defaults in force around it ({dataSource, responsibilitySet, srs}). */
        private final ArrayDeque<String[]> outerDefaults = new ArrayDeque<>();
        private String[] defaults = new String[3];
        /** The reader already sits on an event not yet handled (left there by the unmarshaller). */
        private boolean held;
        private long objects, captureFallbacks, skippedNoId, unmapped;

        private Parse(XMLStreamReader2 raw, String label) throws JAXBException {
            this.label = label;
            this.reader = new CopyingCapture(raw, Model.SETS);
            this.unmarshaller = FragmentCodec.packageContext().createUnmarshaller();
            unmarshaller.setEventHandler(BindEvents.handler());
            scopes.push(Map.of());
        }

        /** The frame members, each a {@link WithFragment} or, when its capture failed, the bare object. */
        Iterator<Object> objects() {
            return new Iterator<>() {
                private Object next;
                private boolean end;

                @Override
                public boolean hasNext() {
                    if (next == null && !end) {
                        try {
                            next = advance();
                        } catch (XMLStreamException | JAXBException e) {
                            throw new IllegalStateException(label + ": " + e.getMessage(), e);
                        }
                        end = next == null;
                    }
                    return next != null;
                }

                @Override
                public Object next() {
                    if (!hasNext()) throw new NoSuchElementException();
                    Object o = next;
                    next = null;
                    return o;
                }
            };
        }

        /** Closes the reader; the caller closes the stream. */
        void closeReader() {
            try {
                reader.close();
            } catch (XMLStreamException ignored) {
            }
        }

        /** The counts of this document. */
        LoadStats finish() {
            return new LoadStats(objects, captureFallbacks, skippedNoId, unmapped);
        }

        /** Reads on to the next member and returns it, or null at the document end. */
        private Object advance() throws XMLStreamException, JAXBException {
            while (true) {
                int ev = held ? reader.getEventType() : reader.next();
                held = false;
                if (ev == XMLStreamReader.END_DOCUMENT) return null;
                if (ev == XMLStreamReader.END_ELEMENT) {
                    scopes.pop();
                    if (kinds.pop() == FRAME) setDefaults(outerDefaults.pop());
                    continue;
                }
                if (ev != XMLStreamReader.START_ELEMENT) continue;
                String ln = reader.getLocalName();
                int parent = kinds.isEmpty() ? OTHER : kinds.peek();
                boolean frame = Model.SETS.frames.contains(ln);
                if ((parent == CONTAINER || parent == FRAME && Model.FRAME_MEMBERS.contains(ln)) && !frame) {
                    Object o = member(ln);
                    if (o != null) return o;
                    continue;
                }
                if (parent == FRAME && FRAME_DEFAULTS.equals(ln)) {
                    readFrameDefaults();
                    continue;
                }
                Map<String, String> scope = scopes.peek();
                if (reader.getNamespaceCount() > 0) {
                    scope = new HashMap<>(scope);
                    for (int i = 0; i < reader.getNamespaceCount(); i++) {
                        String p = reader.getNamespacePrefix(i);
                        scope.put(p == null ? "" : p, reader.getNamespaceURI(i));
                    }
                }
                scopes.push(scope);
                if (frame) {
                    outerDefaults.push(defaults);
                    defaults = defaults.clone();
                    kinds.push(FRAME);
                } else {
                    kinds.push(parent == FRAME && Model.CONTAINERS.contains(ln) ? CONTAINER : OTHER);
                }
            }
        }

        /**
         * Binds the member element the reader is on, capturing its source bytes. Returns null
         * for a member that is skipped (no model class, or no id).
         */
        private Object member(String ln) throws XMLStreamException, JAXBException {
            Class<?> cls = ModelRegistry.classForName(ln);
            if (cls == null) {
                unmapped++;
                skipElement();
                return null;
            }
            boolean capturing;
            try {
                reader.beginCapture(scopes.peek());
                capturing = true;
            } catch (XMLStreamException e) {
                reader.abortCapture();
                capturing = false;
            }
            JAXBElement<?> el = unmarshaller.unmarshal(reader, cls);
            // The unmarshaller stops on the event after the member's end tag.
            held = true;
            byte[] fragment = null;
            if (capturing) {
                try {
                    fragment = reader.finishCapture();
                } catch (XMLStreamException e) {
                    fragment = null;
                }
            }
            Object obj = el.getValue();
            if (obj instanceof EntityStructure e && e.getId() == null) {
                skippedNoId++;
                return null;
            }
            objects++;
            if (fragment == null) {
                captureFallbacks++;
                return obj;
            }
            return new WithFragment(obj, fragment);
        }

        /** Reads a frame's FrameDefaults (the reader is on its start tag) through its end tag. */
        private void readFrameDefaults() throws XMLStreamException {
            for (int depth = 1; depth > 0; ) {
                int ev = reader.next();
                if (ev == XMLStreamReader.END_ELEMENT) {
                    depth--;
                } else if (ev == XMLStreamReader.START_ELEMENT) {
                    switch (reader.getLocalName()) {
                        case "DefaultDataSourceRef" -> defaults[0] = reader.getAttributeValue(null, "ref");
                        case "DefaultResponsibilitySetRef" -> defaults[1] = reader.getAttributeValue(null, "ref");
                        // getElementText reads through the end tag, so the depth stays.
                        case "DefaultLocationSystem" -> {
                            defaults[2] = reader.getElementText().strip();
                            continue;
                        }
                        default -> { }
                    }
                    depth++;
                }
            }
            setDefaults(defaults);
        }

        private void setDefaults(String[] d) {
            defaults = d;
            reader.setFrameDefaults(d[0], d[1], d[2]);
        }

        /** Skips the element the reader is on, through its end tag. */
        private void skipElement() throws XMLStreamException {
            for (int depth = 1; depth > 0; ) {
                int ev = reader.next();
                if (ev == XMLStreamReader.START_ELEMENT) depth++;
                else if (ev == XMLStreamReader.END_ELEMENT) depth--;
            }
        }
    }

    /**
     * The source as the capture and the unmarshaller read it. The text of an enum-valued element
     * comes as one xs:collapse'd CHARACTERS event, so {@code <TransportMode>bus </TransportMode>}
     * binds, now and when the stored fragment is decoded. Text is written out as
     * {@code getTextCharacters} reports it: Aalto's own {@code getText(Writer, ..)} writes the
     * whole of its shared indentation buffer for an indentation-only text (a newline and 12
     * spaces come out as a newline and 32), and the capture copies text through it.
     */
    private static final class SourceText extends StreamReader2Delegate {
        private final Set<String> enums;
        private boolean inEnum;
        /** The collapsed text while this reader reports it; the reader beneath is already past it. */
        private String text;

        SourceText(XMLStreamReader2 r, Set<String> enums) {
            super(r);
            this.enums = enums;
        }

        @Override
        public int next() throws XMLStreamException {
            int ev;
            if (text != null) {
                text = null;
                ev = super.getEventType();
            } else {
                ev = super.next();
            }
            if (ev == START_ELEMENT) {
                inEnum = enums.contains(getLocalName());
            } else if (ev == END_ELEMENT) {
                inEnum = false;
            } else if (inEnum && isText(ev)) {
                StringBuilder sb = new StringBuilder();
                for (; isText(ev) || ev == COMMENT || ev == PROCESSING_INSTRUCTION; ev = super.next())
                    if (isText(ev)) sb.append(super.getText());
                text = sb.toString().replaceAll("[ \t\r\n]+", " ").strip();
                return CHARACTERS;
            }
            return ev;
        }

        private static boolean isText(int ev) {
            return ev == CHARACTERS || ev == CDATA || ev == SPACE || ev == ENTITY_REFERENCE;
        }

        @Override
        public int getText(Writer w, boolean preserveContents) throws IOException, XMLStreamException {
            int n = getTextLength();
            w.write(getTextCharacters(), getTextStart(), n);
            return n;
        }

        @Override
        public int getEventType() {
            return text != null ? CHARACTERS : super.getEventType();
        }

        @Override
        public String getText() {
            return text != null ? text : super.getText();
        }

        @Override
        public char[] getTextCharacters() {
            return text != null ? text.toCharArray() : super.getTextCharacters();
        }

        @Override
        public int getTextCharacters(int sourceStart, char[] target, int targetStart, int length)
                throws XMLStreamException {
            if (text == null) return super.getTextCharacters(sourceStart, target, targetStart, length);
            int n = Math.max(0, Math.min(length, text.length() - sourceStart));
            text.getChars(sourceStart, sourceStart + n, target, targetStart);
            return n;
        }

        @Override
        public int getTextStart() {
            return text != null ? 0 : super.getTextStart();
        }

        @Override
        public int getTextLength() {
            return text != null ? text.length() : super.getTextLength();
        }

        @Override
        public boolean hasText() {
            return text != null || super.hasText();
        }

        @Override
        public boolean isCharacters() {
            return text != null || super.isCharacters();
        }

        @Override
        public boolean isWhiteSpace() {
            return text != null ? text.isEmpty() : super.isWhiteSpace();
        }

        @Override
        public boolean isEndElement() {
            return text == null && super.isEndElement();
        }

        @Override
        public boolean isStartElement() {
            return text == null && super.isStartElement();
        }
    }
}
