package toolkit.transform.common;

import jakarta.xml.bind.JAXBElement;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import noi.netex.model.Authority;
import noi.netex.model.AuthorityRef;
import noi.netex.model.AuthorityRefStructure;
import noi.netex.model.GroupOfLines;
import noi.netex.model.GroupOfLinesRefStructure;
import noi.netex.model.Line;
import noi.netex.model.MultilingualString;
import noi.netex.model.Network;
import noi.netex.model.ObjectFactory;
import noi.netex.model.Operator;
import noi.netex.model.OperatorRefStructure;
import noi.netex.model.OrganisationTypeEnumeration;
import noi.netex.model.TransportOrganisationRefStructure;
import noi.netex.model.TransportOrganisation_VersionStructure;
import noi.netex.text.Mls;

import toolkit.store.Store;
import toolkit.store.Txn;
import toolkit.util.Log;

/**
 * Backfills a missing {@code authorityRef}:
 *
 * <ol>
 *   <li>Lines without an {@code authorityRef}, and without a
 *       {@code representedByGroupRef} to a group whose Network resolves to an
 *       Authority, are given one; and
 *   <li>Networks whose transport organisation is an {@code operatorRef} get an
 *       {@code authorityRef} instead.
 * </ol>
 *
 * <p>An Authority is found by the codespace prefix of a published Authority id,
 * or by the operator id with {@code :Operator:} turned into
 * {@code :Authority:}. When no published Authority has that id, one is
 * synthesised from the Operator's own name and version.
 */
public final class LineAuthorities {
    private static final ObjectFactory FACTORY = new ObjectFactory();
    /**
     * Matched case-insensitively, so ids spelled ":operator:" or ":OPERATOR:" are found as well.
     */
    private static final Pattern OPERATOR_TOKEN = Pattern.compile(":Operator:", Pattern.CASE_INSENSITIVE);
    private static final Pattern AUTHORITY_TOKEN = Pattern.compile(":Authority:", Pattern.CASE_INSENSITIVE);
    private static final Pattern LINE_TOKEN = Pattern.compile(":Line:", Pattern.CASE_INSENSITIVE);

    private LineAuthorities() {}

    /**
     * Builds the entity changes that give a line an authority and a network an
     * authority where an operator sits. Returns the changed Networks and Lines,
     * followed by the synthesised Authorities.
     */
    public static List<Object> backfillLineAuthorities(Store db, Txn txn) {
        Map<String, String> authByPrefix = new LinkedHashMap<>();
        Set<String> ambiguousPrefix = new HashSet<>();
        Map<String, String> authorityVersion = new LinkedHashMap<>();
        Set<String> published = new HashSet<>();
        for (Object o : db.iterOnlyObjects(txn, Authority.class)) {
            Authority auth = (Authority) o;
            String id = auth.getId();
            // Authorities without an id can never be referenced, so they are neither indexed nor
            // counted as published.
            if (id == null || id.isEmpty()) continue;
            published.add(id);
            authorityVersion.put(id, auth.getVersion());
            String prefix = prefixBefore(id, AUTHORITY_TOKEN);
            if (prefix == null) continue;
            // put returns the previous id for this prefix; a different one means two Authorities
            // share the codespace.
            String seen = authByPrefix.put(prefix, id);
            if (seen != null && !seen.equals(id)) ambiguousPrefix.add(prefix);
        }
        // Ambiguous prefixes are dropped only after the loop, so neither Authority of a shared
        // codespace is ever picked by prefix, whatever their order.
        authByPrefix.keySet().removeAll(ambiguousPrefix);

        Map<String, Operator> operators = new LinkedHashMap<>();
        for (Object o : db.iterOnlyObjects(txn, Operator.class)) {
            Operator op = (Operator) o;
            // A later Operator with the same id replaces the earlier one.
            if (op.getId() != null && !op.getId().isEmpty()) operators.put(op.getId(), op);
        }

        // Authorities with no published counterpart, one per operator referenced.
        Map<String, Authority> synthAuthority = new LinkedHashMap<>();
        List<Object> out = new ArrayList<>();
        // Id of the one that stands in for an Operator we point at.
        Function<String, String> authorityForOperator = opId -> {
            if (opId == null || opId.isEmpty()) return null;
            Matcher token = OPERATOR_TOKEN.matcher(opId);
            if (!token.find()) return null;
            // A published Authority sharing the operator's codespace beats the
            // generated one.
            String existing = authByPrefix.get(opId.substring(0, token.start()));
            if (existing != null) return existing;
            // The case-insensitive match is rewritten to canonical case, e.g. "ABC:operator:7"
            // becomes "ABC:Authority:7".
            String authId = token.replaceFirst(":Authority:");
            if (published.contains(authId)) return authId;
            // Each id is synthesised at most once, however many Networks and Lines point at the
            // same Operator.
            if (!synthAuthority.containsKey(authId)) {
                // Name and version come from the Operator; the id's last
                // segment stands in for a missing name.
                Operator op = operators.get(opId);
                MultilingualString name = op != null
                        ? op.getName() != null ? op.getName() : op.getLegalName()
                        : null;
                Authority a = new Authority();
                a.setId(authId);
                // Without a known Operator the synthesised Authority gets version "1".
                a.setVersion(op != null ? op.getVersion() : "1");
                a.setName(name != null ? name : Mls.of(lastSegment(opId)));
                a.getOrganisationType().add(OrganisationTypeEnumeration.AUTHORITY);
                TransportOrganisation_VersionStructure.Address address =
                        new TransportOrganisation_VersionStructure.Address();
                // For example, "ABC:Authority:7" gives the address id "ABC:Address:7".
                address.setId(AUTHORITY_TOKEN.matcher(authId).replaceFirst(":Address:"));
                address.setVersion(a.getVersion());
                a.setAddress(address);
                synthAuthority.put(authId, a);
                // Recording the version here lets authorityRef give refs to this Authority a
                // matching version.
                authorityVersion.put(authId, a.getVersion());
            }
            return authId;
        };

        long netFixed = 0, lineFixed = 0;

        // 1. Network referencing an Operator -> the Authority standing in for it.
        //    A Network resolving to an Authority also resolves the groups on it.
        Set<String> resolvableGroups = new HashSet<>();
        // Networks must be handled before Lines, because the Line pass relies on resolvableGroups
        // being complete.
        for (Object o : db.iterOnlyObjects(txn, Network.class)) {
            Network net = (Network) o;
            JAXBElement<? extends TransportOrganisationRefStructure> orgEl = net.getTransportOrganisationRef();
            TransportOrganisationRefStructure org = orgEl == null ? null : orgEl.getValue();

            if (org instanceof OperatorRefStructure opRef) {
                String authId = authorityForOperator.apply(opRef.getRef());
                if (authId != null) {
                    AuthorityRef ar = authorityRef(authId, authorityVersion);
                    net.setTransportOrganisationRef(FACTORY.createAuthorityRef(ar));
                    // The check below then sees the new authority ref, so the groups of a
                    // just-repaired Network count as resolvable.
                    org = ar;
                    out.add(net);
                    netFixed++;
                }
            }
            // A Network whose authority ref is empty does not make its groups resolvable.
            if (org instanceof AuthorityRefStructure
                    && org.getRef() != null && !org.getRef().isEmpty()
                    && net.getGroupsOfLines() != null) {
                for (GroupOfLines g : net.getGroupsOfLines().getGroupOfLines()) {
                    if (g.getId() != null && !g.getId().isEmpty()) resolvableGroups.add(g.getId());
                }
            }
        }

        // 2. Line with neither an authority nor a group that resolves -> the
        //    published Authority of its codespace, else the one standing in for
        //    its operator.
        for (Object o : db.iterOnlyObjects(txn, Line.class)) {
            Line line = (Line) o;
            GroupOfLinesRefStructure grp = line.getRepresentedByGroupRef();
            if (line.getAuthorityRef() != null
                    || (grp != null && resolvableGroups.contains(grp.getRef()))) continue;

            // The codespace lookup comes first; the Operator is consulted only when no single
            // published Authority owns the Line's prefix.
            String authId = authByPrefix.get(prefixBefore(line.getId(), LINE_TOKEN));
            if (authId == null && line.getOperatorRef() != null)
                authId = authorityForOperator.apply(line.getOperatorRef().getRef());
            if (authId == null) continue; // no owner to derive an authorityRef from

            // The authority ref takes the place of the group ref on the Line;
            // the group itself stays.
            if (grp != null) line.setRepresentedByGroupRef(null);
            line.setAuthorityRef(authorityRef(authId, authorityVersion));
            out.add(line);
            lineFixed++;
        }

        // Synthesised Authorities go after the changed Networks and Lines.
        out.addAll(synthAuthority.values());

        Log.info("[backfill_line_authorities] gave %d Lines an authorityRef, repaired %d Network org refs"
                        + " (%d Authorities synthesised)",
                lineFixed, netFixed, synthAuthority.size());
        return out;
    }

    private static AuthorityRef authorityRef(String authId, Map<String, String> authorityVersion) {
        AuthorityRef ar = new AuthorityRef();
        ar.setRef(authId);
        // Every id reaching here is in authorityVersion, so the ref carries that Authority's
        // version, which may itself be null.
        ar.setVersion(authorityVersion.get(authId));
        return ar;
    }

    /**
     * The id up to the first {@code :Token:}, or null when there is none or it
     * starts the id.
     */
    private static String prefixBefore(String id, Pattern token) {
        if (id == null || id.isEmpty()) return null;
        Matcher m = token.matcher(id);
        if (!m.find() || m.start() == 0) return null;
        return id.substring(0, m.start());
    }

    /**
     * For example, "ABC:Operator:7" gives "7"; an id without a colon is returned whole.
     */
    private static String lastSegment(String id) {
        int i = id.lastIndexOf(':');
        return i < 0 ? id : id.substring(i + 1);
    }
}
