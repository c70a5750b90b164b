package toolkit.model;

import java.util.ArrayList;
import java.util.List;

import noi.netex.model.LevelRefStructure;
import noi.netex.model.ObjectFactory;
import noi.netex.model.Quay;
import noi.netex.model.QuayRefStructure;
import noi.netex.model.Quays_RelStructure;
import noi.netex.model.SiteRefStructure;
import noi.netex.model.StopPlace;
import noi.netex.model.VersionOfObjectRefStructure;
import toolkit.test.Check;

public final class RecursiveAttributesTest {

    private RecursiveAttributesTest() {}

    /**
     * The walk reaches refs inside a list of JAXBElements, never visits the root, survives the
     * visitor editing that list, and lists refs in document order (superclass fields first).
     */
    public static void testWalkReachesRefsInJaxbListNotRoot() {
        ObjectFactory f = new ObjectFactory();
        Quay q = new Quay().withId("Q1").withLevelRef(new LevelRefStructure().withRef("L1"));
        StopPlace sp = new StopPlace().withId("S").withParentSiteRef(new SiteRefStructure().withRef("P"))
                .withQuays(new Quays_RelStructure().withQuayRefOrQuay(
                        f.createQuay(q), f.createQuayRef(new QuayRefStructure().withRef("Q2"))));
        List<Object> nodes = new ArrayList<>();
        List<String> refs = new ArrayList<>();
        RecursiveAttributes.walk(sp, new RecursiveAttributes.Visitor() {
            @Override
            public void node(Object current) {
                nodes.add(current);
                // The visitor drops the quay from the list being walked; the walk goes on.
                if (current == q) sp.getQuays().getQuayRefOrQuay().remove(0);
            }

            @Override
            public void reference(VersionOfObjectRefStructure ref) {
                refs.add(ref.getRef());
            }
        });
        Check.that(!nodes.contains(sp), "root visited");
        Check.that(nodes.contains(q), "quay not reached");
        Check.equals(List.of("P", "L1", "Q2"), refs, "refs met");
        sp.getQuays().getQuayRefOrQuay().add(0, f.createQuay(q));
        Check.equals(List.of(q), RecursiveAttributes.embeddedEntities(sp, c -> c == Quay.class), "embedded");
        Check.equals("StopPlace", RecursiveAttributes.deriveTargetName(noi.netex.model.StopPlaceRefStructure.class), "name");
    }
}
