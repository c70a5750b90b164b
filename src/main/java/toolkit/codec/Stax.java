package toolkit.codec;

import com.ctc.wstx.stax.WstxInputFactory;
import com.fasterxml.aalto.stax.InputFactoryImpl;

import javax.xml.stream.XMLInputFactory;

/**
 * The two StAX input factories, configured in one place so every parse uses the same
 * settings.
 */
public final class Stax {
    /**
     * Static factory methods only; no instances.
     */
    private Stax() {}

    /**
     * An Aalto factory with DTD support off, so external entities are never loaded.
     */
    public static XMLInputFactory decodeFactory() {
        XMLInputFactory f = new InputFactoryImpl();
        f.setProperty(XMLInputFactory.SUPPORT_DTD, false);
        return f;
    }

    /**
     * The Woodstox factory the patchers use for character offsets. DTD support off as in
     * {@link #decodeFactory()}, and coalescing off.
     */
    public static WstxInputFactory offsetFactory() {
        WstxInputFactory f = new WstxInputFactory();
        f.setProperty(XMLInputFactory.SUPPORT_DTD, Boolean.FALSE);
        // Only start-element offsets are read from this factory's readers. Text events are left as
        // the parser delivers them.
        f.setProperty(XMLInputFactory.IS_COALESCING, Boolean.FALSE);
        return f;
    }
}
