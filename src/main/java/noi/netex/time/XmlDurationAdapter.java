package noi.netex.time;

import jakarta.xml.bind.annotation.adapters.XmlAdapter;

/** Binds xs:duration to {@link XmlDuration}, keeping the lexical form both ways. */
public final class XmlDurationAdapter extends XmlAdapter<String, XmlDuration> {

    @Override
    public XmlDuration unmarshal(String text) {
        return XmlDuration.parse(text);
    }

    @Override
    public String marshal(XmlDuration value) {
        return value == null ? null : value.toXmlFormat();
    }
}
