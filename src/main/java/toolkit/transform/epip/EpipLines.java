package toolkit.transform.epip;

import jakarta.xml.bind.JAXBElement;

import java.util.Iterator;

import noi.netex.model.Line;
import noi.netex.model.ObjectFactory;
import noi.netex.model.TransportOrganisationRefStructure;
import noi.netex.model.TransportOrganisationRefs_RelStructure;

import toolkit.store.Store;
import toolkit.store.Txn;

/// <Line> for the EPIP profile.
///
/// The `BrandingRef`, `TypeOfServiceRef` and `TypeOfProductCategoryRef` of every `Line` are dropped.
/// A `Line` that carries both an `OperatorRef` and an `AuthorityRef` loses its `OperatorRef`: it is moved
/// to the front of `AdditionalOperators`, so nothing from the bundle is lost.
public final class EpipLines {
    private static final ObjectFactory FACTORY = new ObjectFactory();

    private EpipLines() {}

    public static Iterator<Object> epipLineGenerator(
            Store dbRead, Txn txnRead, GeneratorDefaults generatorDefaults) {
        // The iterator is lazy. Each Line is changed only when it is pulled with next(), so a
        // consumer that stops early leaves the remaining Lines as they are.
        var lines = dbRead.iterOnlyObjects(txnRead, Line.class).iterator();
        return new Iterator<>() {
            public boolean hasNext() { return lines.hasNext(); }
            public Object next() {
                var line = (Line) lines.next();
                process(line);
                return line;
            }
        };
    }

    private static void process(Line line) {
        line.setBrandingRef(null);
        line.setTypeOfServiceRef(null);
        line.setTypeOfProductCategoryRef(null);
        // Both refs must be present. A Line with only one of them keeps it, and its three dropped
        // refs stay cleared.
        if (line.getOperatorRef() == null || line.getAuthorityRef() == null) return;
        // The OperatorRef is read and wrapped before setOperatorRef(null) clears it. Reversing the two
        // lines would lose it.
        demoteAdditionalOperator(line, FACTORY.createOperatorRef(line.getOperatorRef()));
        line.setOperatorRef(null);
    }

    private static void demoteAdditionalOperator(Line line, JAXBElement<? extends TransportOrganisationRefStructure> ref) {
        var ao = line.getAdditionalOperators();
        // An AdditionalOperators with an empty list is replaced, the same as a missing one, so the
        // result always holds exactly the demoted ref.
        if (ao == null || ao.getTransportOrganisationRef().isEmpty()) {
            var fresh = new TransportOrganisationRefs_RelStructure();
            fresh.getTransportOrganisationRef().add(ref);
            line.setAdditionalOperators(fresh);
        } else {
            // Index 0 puts the demoted operator ahead of every operator already listed.
            ao.getTransportOrganisationRef().add(0, ref);
        }
    }
}
