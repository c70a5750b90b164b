package noi.netex.time;

import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.time.LocalTime;

import noi.netex.model.ServiceJourney;
import toolkit.codec.FragmentCodec;
import toolkit.test.Check;

public final class TimeTest {

    private TimeTest() {}

    /** Time, dateTime and duration values come back from JAXB in their source lexical form. */
    public static void testLosslessRoundTrip() {
        String xml = "<ServiceJourney xmlns=\"http://www.netex.org.uk/netex\" id=\"x:ServiceJourney:1\" version=\"1\""
                + " created=\"2026-01-01T08:00:00+01:00\"><DepartureTime>25:10:00</DepartureTime>"
                + "<JourneyDuration>PT1M30.5S</JourneyDuration></ServiceJourney>";
        FragmentCodec codec = new FragmentCodec();
        ServiceJourney sj = codec.decode(codec.encodeRaw(xml.getBytes(StandardCharsets.UTF_8)), ServiceJourney.class);
        Check.equals(25, sj.getDepartureTime().getHour(), "hour 25 kept");
        Check.equals(Duration.ofMillis(90_500), sj.getJourneyDuration().toDuration(), "sub-second duration");
        String out = new String(codec.marshalFragment(sj), StandardCharsets.UTF_8);
        for (String lexical : new String[] {"25:10:00", "PT1M30.5S", "2026-01-01T08:00:00+01:00"}) {
            Check.that(out.contains(lexical), "marshalled back as written: " + lexical);
        }
    }

    /** Hour 24 reads as the next day's clock; an unparsable value is tallied and answers null. */
    public static void testHour24AndUnparsed() {
        Check.equals(LocalTime.of(0, 30), XmlTime.parse("24:30:00").toLocalTime(), "clock reading of 24:30");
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
