package toolkit.load;

import com.ctc.wstx.stax.WstxOutputFactory;

import java.io.ByteArrayOutputStream;
import java.util.ArrayDeque;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.xml.namespace.QName;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.util.StreamReaderDelegate;

import org.codehaus.stax2.XMLStreamReader2;
import org.codehaus.stax2.XMLStreamWriter2;

/** A {@link StreamReaderDelegate} that, between {@link #beginCapture} and
 * {@link #finishCapture}, copies every event it reads into a UTF-8 buffer through a
 * Woodstox {@link XMLStreamWriter2}.
 *
 * <p>Attributes an element inherits rather than declares itself ({@code id},
 * {@code version}, {@code dataSourceRef}, {@code responsibilitySetRef},
 * {@code srsName}) are injected: callers see them as extra attributes of the current
 * element, and a running capture writes them into the copied start tag.
 * {@link #abortCapture()} drops a capture early so the reader can be reused. */
final class CopyingCapture extends StreamReaderDelegate {

  private static final String ID = "id", VERSION = "version",
      DATA_SOURCE_REF = "dataSourceRef", RESPONSIBILITY_SET_REF = "responsibilitySetRef",
      SRS_NAME = "srsName", LOCATION = "Location", ANY = "any",
      GML_NS = "http://www.opengis.net/gml/3.2";
  /**
   * At most one each of id, version, dataSourceRef, responsibilitySetRef and srsName is injected
   * per element, so five slots always suffice.
   */
  private static final int MAX_INJECT = 5;

  private final XMLStreamReader2 raw;
  private final NetexLoader.NameSets sets;
  private final WstxOutputFactory wof = new WstxOutputFactory();
  private final ByteArrayOutputStream buf = new ByteArrayOutputStream(1 << 14);
  private XMLStreamWriter2 w;
  /**
   * Count of open elements inside the capture: 1 right after beginCapture, back to 0 at the
   * balancing end tag.
   */
  private int depth;
  private boolean copying;
  // Enclosing withId / withVersion elements, innermost first; used to derive
  // inherited ids and versions.
  private final ArrayDeque<String[]> lastIdStack = new ArrayDeque<>(); // {localName, id}
  private final ArrayDeque<String> lastVersionStack = new ArrayDeque<>();
  private String dataSourceRef, responsibilitySetRef, locationSystem;
  private String locationSrsName;
  private final String[] injectName = new String[MAX_INJECT], injectValue = new String[MAX_INJECT];
  private int injectCount;
  // scratch, refilled per start element
  private String ownId, ownVersion, ownDataSourceRef, ownResponsibilitySetRef, ownSrsName;

  CopyingCapture(XMLStreamReader2 raw, NetexLoader.NameSets sets) {
    super(raw);
    this.raw = raw;
    this.sets = sets;
  }

  /** Sets the frame-level defaults injected into elements that do not declare
   * {@code dataSourceRef}, {@code responsibilitySetRef} or {@code srsName}
   * themselves. */
  void setFrameDefaults(String dataSourceRef, String responsibilitySetRef, String locationSystem) {
    this.dataSourceRef = dataSourceRef;
    this.responsibilitySetRef = responsibilitySetRef;
    this.locationSystem = locationSystem;
  }

  /** Starts capturing at the current START_ELEMENT: writes the opening tag with the
   * source's own attributes, re-declarations of the in-scope namespaces the tag does
   * not declare itself, and the injected attributes, then lets the following
   * {@link #next()} calls feed the writer. */
  void beginCapture(Map<String, String> inScopeNs) throws XMLStreamException {
    if (getEventType() != XMLStreamReader.START_ELEMENT)
      throw new XMLStreamException("beginCapture: not on START_ELEMENT");
    buf.reset();
    w = (XMLStreamWriter2) wof.createXMLStreamWriter(buf, "UTF-8");
    // The current start tag was reached before copying began, so it is written here rather than by
    // copy().
    w.copyEventFromReader(raw, true);
    // Prefixes declared on the tag itself, the "xml" prefix and empty URIs are not
    // re-declared.
    Set<String> own = new HashSet<>();
    for (int i = 0; i < raw.getNamespaceCount(); i++) {
      String p = raw.getNamespacePrefix(i);
      // A null prefix is the default namespace, keyed as "" to match the inScopeNs keys.
      own.add(p == null ? "" : p);
    }
    for (Map.Entry<String, String> e : inScopeNs.entrySet()) {
      String prefix = e.getKey(), uri = e.getValue();
      if (own.contains(prefix) || "xml".equals(prefix) ||
          uri == null || uri.isEmpty())
        continue;
      if (prefix.isEmpty()) {
        w.writeDefaultNamespace(uri);
      } else
        w.writeNamespace(prefix, uri);
    }
    // injectCount still holds what startElement computed in the next() call that landed on this
    // tag.
    writeInjected();
    depth = 1;
    // Set only after the start tag is written, so copy() never writes it a second time.
    copying = true;
  }

  /** Closes the writer and returns the UTF-8 bytes captured since
   * {@link #beginCapture}, through the balancing END_ELEMENT. Throws, after aborting,
   * on a capture that has not reached its end tag. */
  byte[] finishCapture() throws XMLStreamException {
    // Both hold only after copy() has seen the end tag balancing the captured start tag.
    if (copying || depth != 0) {
      abortCapture();
      throw new XMLStreamException("capture did not reach the fragment end tag" +
          " (depth " + depth + ")");
    }
    // Closing flushes the writer's pending output into buf before the bytes are taken.
    w.close();
    byte[] out = buf.toByteArray();
    w = null;
    return out;
  }

  /** Drops an in-progress capture, closing the writer and ignoring close failures. */
  void abortCapture() {
    copying = false;
    if (w != null) {
      try {
        w.close();
      } catch (XMLStreamException ignored) {
      }
      w = null;
    }
  }

  // ---- the advancing methods: delegate, maintain scope stacks, emit/copy events ----

  @Override
  public int next() throws XMLStreamException {
    int ev = super.next();
    // Injected attributes belong only to the start element they were computed for; every other
    // event reports none.
    injectCount = 0;
    if (ev == XMLStreamReader.START_ELEMENT) startElement();
    // startElement runs first so a running capture writes the attributes injected for this tag;
    // the scope stacks are popped only after the end tag is copied.
    if (copying) copy(ev);
    if (ev == XMLStreamReader.END_ELEMENT) endElement();
    return ev;
  }

  private void startElement() {
    String ln = raw.getLocalName();
    boolean withId = sets.withId.contains(ln);
    boolean withVersion = sets.withVersion.contains(ln);
    // Frame defaults only matter when at least one is set.
    boolean dmo = (dataSourceRef != null ||
        responsibilitySetRef != null) && sets.dataManagedObjects.contains(ln);
    boolean srs = locationSystem != null &&
        (sets.srsName.contains(ln) || LOCATION.equals(ln));
    // The scratch own* fields are left stale here, but nothing below reads them on this path.
    if (!withId && !withVersion && !dmo && !srs) return;
    scanAttrs(withId, withVersion, dmo, srs);
    if (withId) {
      String id = ownId;
      if (id == null) {
        String[] top = lastIdStack.peek();
        if (top != null && top[1] != null) {
          // The inherited id is the nearest enclosing withId element's id with that
          // element's name replaced by this element's name.
          id = top[1].replace(top[0], ln);
          // GML elements get no injected id attribute.
          if (!GML_NS.equals(raw.getNamespaceURI())) inject(ID, id);
        }
      }
      // Pushed even when the id is null or not injected, so the pop in endElement stays balanced;
      // a null id stops inheritance for descendants.
      lastIdStack.push(new String[]{ln, id});
    }
    if (withVersion) {
      String version = ownVersion;
      if (version == null) {
        // A withId element inherits the enclosing version; otherwise "any".
        version = (withId && !lastVersionStack.isEmpty()) ?
            lastVersionStack.peek() : ANY;
        inject(VERSION, version);
      }
      // Always pushed, for the same balance with endElement.
      lastVersionStack.push(version);
    }
    // Frames themselves never receive the frame-level defaults.
    if (dmo && !sets.frames.contains(ln)) {
      if (dataSourceRef != null && ownDataSourceRef == null) inject(DATA_SOURCE_REF, dataSourceRef);
      if (responsibilitySetRef != null && ownResponsibilitySetRef == null)
        inject(RESPONSIBILITY_SET_REF, responsibilitySetRef);
    }
    if (srs) {
      // A Location's own srsName overrides locationSystem for srsName elements inside it until its
      // end tag clears it.
      if (LOCATION.equals(ln) && ownSrsName != null) locationSrsName = ownSrsName;
      if (ownSrsName == null) inject(SRS_NAME,
          (sets.srsName.contains(ln) && locationSrsName != null) ?
              locationSrsName : locationSystem);
    }
  }

  private void endElement() {
    String ln = raw.getLocalName();
    // The start tag pushed exactly when the same set matched, so this pop removes that entry; the
    // empty check only guards unbalanced input.
    if (sets.withId.contains(ln) && !lastIdStack.isEmpty()) lastIdStack.pop();
    if (sets.withVersion.contains(ln) && !lastVersionStack.isEmpty()) lastVersionStack.pop();
    if (LOCATION.equals(ln)) locationSrsName = null;
  }

  private void scanAttrs(boolean withId, boolean withVersion, boolean dmo, boolean srs) {
    // Only the categories flagged by the caller are recorded; all others stay null.
    ownId = ownVersion = ownDataSourceRef = ownResponsibilitySetRef = ownSrsName = null;
    int n = raw.getAttributeCount();
    for (int i = 0; i < n; i++) {
      String ns = raw.getAttributeNamespace(i);
      // only unqualified attributes are considered
      if (ns != null && !ns.isEmpty()) continue;
      String name = raw.getAttributeLocalName(i);
      if (withId && ID.equals(name)) ownId = raw.getAttributeValue(i);
      else if (withVersion && VERSION.equals(name)) ownVersion = raw.getAttributeValue(i);
      else if (dmo && DATA_SOURCE_REF.equals(name)) ownDataSourceRef = raw.getAttributeValue(i);
      else if (dmo && RESPONSIBILITY_SET_REF.equals(name))
        ownResponsibilitySetRef = raw.getAttributeValue(i);
      else if (srs && SRS_NAME.equals(name)) ownSrsName = raw.getAttributeValue(i);
    }
  }

  private void inject(String name, String value) {
    // No bounds check: MAX_INJECT covers the one-per-category limit.
    injectName[injectCount] = name;
    injectValue[injectCount] = value;
    injectCount++;
  }

  private void writeInjected() throws XMLStreamException {
    for (int i = 0; i < injectCount; i++)
      w.writeAttribute(injectName[i], injectValue[i]);
  }

  // ---- the copy switch: every event except END_DOCUMENT is copied ----

  private void copy(int ev) throws XMLStreamException {
    switch (ev) {
      case XMLStreamReader.START_ELEMENT -> {
        depth++;
        w.copyEventFromReader(raw, true);
        writeInjected();
      }
      case XMLStreamReader.END_ELEMENT -> {
        w.copyEventFromReader(raw, true);
        // The balancing end tag closes the capture; later events are not copied.
        if (--depth == 0) copying = false;
      }
      // END_DOCUMENT is not copied, so a capture never writes a document end.
      case XMLStreamReader.END_DOCUMENT ->
          {}
      default -> w.copyEventFromReader(raw, true);
    }
  }

  // ---- element-text helpers, reimplemented on top of next() so that events they
  // consume are captured too ----

  @Override
  public String getElementText() throws XMLStreamException {
    if (getEventType() != XMLStreamReader.START_ELEMENT)
      throw new XMLStreamException("getElementText: not on START_ELEMENT");
    StringBuilder sb = new StringBuilder();
    // Driving next() keeps the capture fed and the scope stacks in step, which delegating to the
    // source would bypass.
    for (int ev = next(); ev != XMLStreamReader.END_ELEMENT; ev = next()) {
      switch (ev) {
        case XMLStreamReader.CHARACTERS, XMLStreamReader.SPACE, XMLStreamReader.CDATA,
            XMLStreamReader.ENTITY_REFERENCE ->
            sb.append(getText());
        case XMLStreamReader.COMMENT, XMLStreamReader.PROCESSING_INSTRUCTION ->
            {} // skipped
        case XMLStreamReader.END_DOCUMENT ->
            throw new XMLStreamException("getElementText: unexpected end of document");
        // A nested START_ELEMENT lands here, so a child element fails the call.
        default ->
            throw new XMLStreamException("getElementText: element has mixed content");
      }
    }
    return sb.toString();
  }

  @Override
  public int nextTag() throws XMLStreamException {
    int ev = next();
    // Whitespace-only CHARACTERS and CDATA count as ignorable, like SPACE.
    while ((ev == XMLStreamReader.CHARACTERS && isWhiteSpace()) ||
        (ev == XMLStreamReader.CDATA && isWhiteSpace()) ||
        ev == XMLStreamReader.SPACE ||
        ev == XMLStreamReader.COMMENT ||
        ev == XMLStreamReader.PROCESSING_INSTRUCTION) ev = next();
    if (ev != XMLStreamReader.START_ELEMENT && ev != XMLStreamReader.END_ELEMENT)
      throw new XMLStreamException("nextTag: expected start or end tag", getLocation());
    return ev;
  }

  // ---- injected attributes follow the source's own attributes ----

  private int injectedIndex(int index) {
    int base = super.getAttributeCount();
    // Injected attributes take indices after the source's own; with 3 own and 2 injected, indices
    // 3 and 4 map to slots 0 and 1.
    return (index >= base && index < base + injectCount) ? index - base : -1;
  }

  @Override
  public int getAttributeCount() {
    return super.getAttributeCount() + injectCount;
  }

  @Override
  public String getAttributeValue(int index) {
    int i = injectedIndex(index);
    return i < 0 ? super.getAttributeValue(index) : injectValue[i];
  }

  @Override
  public String getAttributeLocalName(int index) {
    int i = injectedIndex(index);
    return i < 0 ? super.getAttributeLocalName(index) : injectName[i];
  }

  @Override
  public String getAttributeNamespace(int index) {
    return injectedIndex(index) < 0 ? super.getAttributeNamespace(index) : null;
  }

  @Override
  public String getAttributePrefix(int index) {
    return injectedIndex(index) < 0 ? super.getAttributePrefix(index) : "";
  }

  @Override
  public QName getAttributeName(int index) {
    int i = injectedIndex(index);
    return i < 0 ? super.getAttributeName(index) : new QName(injectName[i]);
  }

  @Override
  public String getAttributeType(int index) {
    return injectedIndex(index) < 0 ? super.getAttributeType(index) : "CDATA";
  }

  @Override
  public boolean isAttributeSpecified(int index) {
    // Injected attributes are reported as specified, never defaulted.
    return injectedIndex(index) >= 0 || super.isAttributeSpecified(index);
  }

  @Override
  public String getAttributeValue(String namespaceURI, String localName) {
    // Injected names resolve here; anything else goes to the source's own lookup.
    if (injectCount > 0 && (namespaceURI == null || namespaceURI.isEmpty())) {
      for (int i = 0; i < injectCount; i++)
        if (injectName[i].equals(localName)) return injectValue[i];
    }
    return super.getAttributeValue(namespaceURI, localName);
  }
}
