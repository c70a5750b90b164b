package noi.netex.time;

import jakarta.xml.bind.annotation.adapters.XmlAdapter;

/** Binds xs:dateTime to {@link XmlDateTime}, keeping the lexical form both ways. */
public final class XmlDateTimeAdapter extends XmlAdapter<String, XmlDateTime> {

    @Override
    public XmlDateTime unmarshal(String text) {
        return XmlDateTime.parse(text);
    }

    @Override
    public String marshal(XmlDateTime value) {
        return value == null ? null : value.toXmlFormat();
    }
}
