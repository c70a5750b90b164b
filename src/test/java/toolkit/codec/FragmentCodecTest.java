/*
 * Exercises FragmentCodec and FragmentPeek on small fragments. A built ServiceJourney is
 * marshalled, encoded and decoded back, hand-written XML with a bad number is decoded, and raw
 * Site tags are probed for a root type attribute. BindEvents is read before and compared after, so
 * counts left by earlier tests do not matter.
 */
package toolkit.codec;

import java.nio.charset.StandardCharsets;

import noi.netex.model.ModificationEnumeration;
import noi.netex.model.OperatorRefStructure;
import noi.netex.model.PropertyOfDay;
import noi.netex.model.ServiceJourney;
import toolkit.test.Check;

public final class FragmentCodecTest {

    private FragmentCodecTest() {}

    /**
     * The default namespace declaration, spliced into hand-written root tags so they bind to the
     * model's elements.
     */
    private static final String NS = " xmlns=\"http://www.netex.org.uk/netex\"";

    /** A journey survives marshal/encode/decode with its values and no default attribute; no empty DaysOfWeek. */
    public static void testRoundTripOmitsDefaults() {
        FragmentCodec codec = new FragmentCodec();
        ServiceJourney sj = new ServiceJourney().withId("X:ServiceJourney:1").withVersion("1")
                .withModification(ModificationEnumeration.NEW)
                .withOperatorRef(new OperatorRefStructure().withRef("X:Operator:1"));
        String xml = new String(codec.marshalFragment(sj), StandardCharsets.UTF_8);
        Check.that(xml.startsWith("<ServiceJourney "), xml);
        // The modification value NEW is set explicitly, yet the tag must not spell out a
        // modification attribute. Writing it fails the check as a materialised schema default.
        Check.that(!xml.contains("modification="), "schema default materialised: " + xml);
        ServiceJourney back = codec.decode(codec.encode(sj), ServiceJourney.class);
        Check.equals("X:ServiceJourney:1", back.getId(), "id");
        Check.equals("X:Operator:1", back.getOperatorRef().getRef(), "ref");
        PropertyOfDay pod = new PropertyOfDay();
        // Calling the list getter alone may create an empty list. The marshalled PropertyOfDay
        // must still carry no DaysOfWeek element.
        pod.getDaysOfWeek();
        String p = new String(codec.marshalFragment(pod), StandardCharsets.UTF_8);
        Check.that(!p.contains("DaysOfWeek"), "empty DaysOfWeek materialised: " + p);
    }

    /** A number that does not parse is a bind event, left empty; the rest still binds. */
    public static void testBadNumberIsBindEvent() {
        FragmentCodec codec = new FragmentCodec();
        long before = BindEvents.total();
        // zz cannot parse as the day offset. PublicCode comes after it, which shows that binding
        // goes on past the failure.
        String xml = "<ServiceJourney" + NS + " id=\"a\" version=\"1\"><DepartureDayOffset>zz</DepartureDayOffset>"
                + "<PublicCode>7</PublicCode></ServiceJourney>";
        ServiceJourney sj = codec.decode(codec.encodeRaw(xml.getBytes(StandardCharsets.UTF_8)), ServiceJourney.class);
        Check.equals(before + 1, BindEvents.total(), "bind events");
        Check.isNull(sj.getDepartureDayOffset(), "offset");
        Check.equals("7", sj.getPublicCode(), "public code");
    }

    /** Only an xsi:type on the root counts, whatever prefix binds the XSI namespace. */
    public static void testPeekRootTypeAttribute() {
        String xsi = "=\"http://www.w3.org/2001/XMLSchema-instance\"";
        // The quoted id holds a '>', so the peek must read past it to reach the type attribute on
        // the root. The XSI namespace is bound to prefix i here, not xsi.
        Check.that(FragmentPeek.rootHasTypeAttribute(
                ("<Site xmlns:i" + xsi + " id=\"a>b\" i:type=\"StopPlace\"/>").getBytes()), "prefixed type");
        // The root's plain type attribute is outside the XSI namespace, and the xsi:type sits on a
        // child Quay, so neither one counts.
        Check.that(!FragmentPeek.rootHasTypeAttribute(
                ("<Site type=\"x\"><Quay xmlns:xsi" + xsi + " xsi:type=\"Q\"/></Site>").getBytes()), "child type");
    }
}
