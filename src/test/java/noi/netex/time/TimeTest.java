package noi.netex.time;

import java.io.StringReader;
import java.io.StringWriter;
import java.time.Duration;
import java.time.LocalTime;

import jakarta.xml.bind.JAXBContext;
import jakarta.xml.bind.Marshaller;

import noi.netex.model.ServiceJourney;
import toolkit.test.Check;

public final class TimeTest {

    private TimeTest() {}

    /** Time, dateTime and duration values come back from JAXB in their source lexical form. */
    public static void testLosslessRoundTrip() throws Exception {
        String xml = "<ServiceJourney xmlns=\"http://www.netex.org.uk/netex\" id=\"x:ServiceJourney:1\" version=\"1\""
                + " created=\"2026-01-01T08:00:00+01:00\"><DepartureTime>25:10:00</DepartureTime>"
                + "<JourneyDuration>PT1M30.5S</JourneyDuration></ServiceJourney>";
        JAXBContext ctx = JAXBContext.newInstance(ServiceJourney.class);
        ServiceJourney sj = ctx.createUnmarshaller()
                .unmarshal(new javax.xml.transform.stream.StreamSource(new StringReader(xml)), ServiceJourney.class).getValue();
        Check.equals(25, sj.getDepartureTime().getHour(), "hour 25 kept");
        Check.equals(Duration.ofMillis(90_500), sj.getJourneyDuration().toDuration(), "sub-second duration");
        StringWriter out = new StringWriter();
        Marshaller m = ctx.createMarshaller();
        m.marshal(new jakarta.xml.bind.JAXBElement<>(new javax.xml.namespace.QName("http://www.netex.org.uk/netex", "ServiceJourney"),
                ServiceJourney.class, sj), out);
        for (String lexical : new String[] {"25:10:00", "PT1M30.5S", "2026-01-01T08:00:00+01:00"}) {
            Check.that(out.toString().contains(lexical), "marshalled back as written: " + lexical);
        }
    }

    /** Hours 24..47 order after 23:59:59; an unparsable value is tallied and answers null. */
    public static void testHour24AndUnparsed() {
        XmlTime late = XmlTime.parse("24:30:00");
        Check.that(late.isXsdValid() && late.compareTo(XmlTime.from(LocalTime.of(23, 59, 59))) > 0, "24:30 after 23:59:59");
        Check.equals(LocalTime.of(0, 30), late.toLocalTime(), "clock reading of 24:30");
        long before = UnparsedTally.total();
        XmlTime bad = XmlTime.parse("8h15");
        Check.that(!bad.isXsdValid(), "raw text is not valid");
        Check.isNull(bad.toLocalTime(), "unparsed time");
        Check.equals("8h15", bad.toXmlFormat(), "raw text kept");
        Check.isNull(XmlDuration.parse("soon").toDuration(), "unparsed duration");
        Check.isNull(XmlDateTime.parse("2026-13-01T00:00:00").toLocalDateTime(), "unparsed dateTime");
        Check.equals(before + 3, UnparsedTally.total(), "each unparsed value tallied");
        Check.that(UnparsedTally.summary().contains("XmlTime"), "summary names the type");
    }
}
