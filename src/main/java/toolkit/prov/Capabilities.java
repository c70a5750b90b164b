package toolkit.prov;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import toolkit.util.Conf;

/**
 * The registered set of <b>steps where this toolkit differs from the canonical
 * NeTEx marshalling</b>, each with a stable name and a description.
 *
 * <p>The set is fixed at compile time. {@link #current()} removes from it only
 * what {@link Conf#withheldCaps()} withholds; configuration may take a
 * capability away, never add one.
 */
public final class Capabilities {

    /**
     * Static holder; not instantiable.
     */
    private Capabilities() {}

    /** A capability - the stable name and what passing it means. */
    public record Cap(String name, String what) {}

    /** The capability set, declaration order preserved. */
    public static final List<Cap> ALL = List.of(
        new Cap("denorm-depth",
                "reference denormalisation applied at EVERY depth of a captured fragment, not only at its root"),
        new Cap("srsname-depth",
                "srsName injected at depth as well as at the fragment root"),
        new Cap("schema-defaults",
                "omit-empty / omit-default marshal rule: schema-default attributes and empty <DaysOfWeek/> are not materialised"),
        new Cap("adapters-lossless",
                "xs:time / xs:date / xs:dateTime / xs:duration / xs:normalizedString retain their source lexical form (offsets, hour 24..47, sub-second durations)"),
        new Cap("no-remarshal-resolve",
                "resolve() patches reference attributes in place instead of re-marshalling the whole stored blob, so no adapter loss is baked into storage"),
        new Cap("no-invent-nameofrefclass",
                "RefPatcher never ADDS a nameOfRefClass attribute to a reference whose source fragment did not carry one"),
        new Cap("hour24-semantics",
                "an xs:time with hour >= 24 keeps its wall-clock reading instead of being folded to 00, so it orders after 23:59:59"),
        new Cap("embed-scope-siteentrance",
                "the embedding-index allowlist also lists the DECLARED-TYPE simple names, so <Entrance> -> SiteEntrance_VersionStructure is indexed"),
        new Cap("enum-collapse",
                "xs:collapse applied to enum-valued element text before the JAXB RI parses it, so <TransportMode>bus </TransportMode> binds instead of silently binding null"),
        new Cap("dedup-definition-days",
                "where two versions of one duplicate-id Line place the same journey definition (line, stop sequence, passing times) on the same day, exactly one keeps it"),
        new Cap("strip-orphan-levelrefs",
                "a LevelRef whose target is not a Level its own Site defines is cleared in the EPIP transform, on both shapes — any SiteComponent's levelRef and a <LevelRef> held directly in a Site's <levels> — so the export stops emitting references EPIP's Level_KeyRef requires to resolve in the same document"),
        new Cap("netex-2.0-model",
                "the model is generated from the NeTEx 2.0.0 schemas. Two consequences a store carries: the class table enumerates 1,544 registrable classes against 1,421, and _class_idx is written once at creation, so a 1.15.2-built store cannot be a clone source for a 2.0 chain; and 2.0 redefines MultilingualString as a mixed type, so an empty one marshals <Description/> rather than <Description></Description>"));

    /** Every capability this build carries, minus those withheld by configuration. */
    public static Set<String> current() {
        // Withheld names absent from ALL have no effect. Configuration can only remove entries.
        Set<String> withheld = Conf.withheldCaps();
        Set<String> s = new LinkedHashSet<>();
        // LinkedHashSet keeps ALL's declaration order in the result.
        for (Cap c : ALL) if (!withheld.contains(c.name())) s.add(c.name());
        // A view over a set built per call, so later configuration changes need a new call.
        return Collections.unmodifiableSet(s);
    }

    /** Every capability the code declares, withheld or not. */
    public static Set<String> declared() {
        // Ignores configuration, so it can differ from current() by the withheld names.
        Set<String> s = new LinkedHashSet<>();
        for (Cap c : ALL) s.add(c.name());
        return Collections.unmodifiableSet(s);
    }

    /** What a capability means, or null for a name not declared here. */
    public static String describe(String name) {
        // Linear scan over the fixed list. A null name matches nothing and returns null.
        for (Cap c : ALL) if (c.name().equals(name)) return c.what();
        return null;
    }

    /** Names sorted, for display. */
    public static List<String> sorted(Set<String> caps) {
        // Copies first, so unmodifiable sets such as current()'s are accepted and the caller's set
        // is untouched.
        List<String> l = new ArrayList<>(caps);
        Collections.sort(l);
        return l;
    }
}
