package noi.netex.time;

import jakarta.xml.bind.annotation.adapters.XmlAdapter;

/** Binds xs:time to {@link XmlTime}, keeping the lexical form both ways. */
public final class XmlTimeAdapter extends XmlAdapter<String, XmlTime> {

    @Override
    public XmlTime unmarshal(String text) {
        return XmlTime.parse(text);
    }

    @Override
    public String marshal(XmlTime value) {
        return value == null ? null : value.toXmlFormat();
    }
}
