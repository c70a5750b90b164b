package toolkit.transform.epip;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;
import java.util.TreeSet;
import java.util.function.BiPredicate;
import java.util.function.Predicate;

import noi.netex.model.Level;
import noi.netex.model.LevelInStructure_VersionStructure;
import noi.netex.model.LevelRefStructure;
import noi.netex.model.Levels_RelStructure;
import noi.netex.model.SiteComponent_VersionStructure;
import noi.netex.model.SitePathLink_VersionStructure;
import noi.netex.model.SiteStructure_VersionStructure;
import noi.netex.model.Site_VersionStructure;
import noi.netex.model.StopPlace;
import noi.netex.model.VersionOfObjectRefStructure;
import noi.netex.sites.PathLinkEnds;

import toolkit.codec.FragmentCodec;
import toolkit.model.RecursiveAttributes;
import toolkit.store.RawRow;
import toolkit.store.Store;
import toolkit.store.Txn;
import toolkit.util.Log;

/// Strips `<LevelRef>` elements that point at nothing.
///
/// A reference is an orphan when it does not name a `<Level>` defined inline in the Site it belongs to.
/// Orphans are removed; `<Level>` definitions are never touched.
public final class EpipSanitize {
    private EpipSanitize() {}

    /// Sabotage seam for the soundness guard: replaces the orphan test used by the strip pass, so that a
    /// wrong predicate can be shown to abort the whole pass before anything is accepted.
    private static BiPredicate<Set<String>, String> orphanTest = null;

    public static void setOrphanTest(BiPredicate<Set<String>, String> hook) {
        orphanTest = hook;
    }

    /// Second, independent sabotage seam: routes the traversal around selected objects as if the
    /// recursion could not see them. A traversal that stops early finds a strict subset of what is there, and
    /// a count built from it still balances — `cleared + intact == refs seen` holds inside the pass either way.
    /// This seam corrupts the *reach*, which the orphan-test seam cannot.
    private static Predicate<Object> reachBlind = null;

    /**
     * Passing null restores full reach. The hook is static and shared by every survey and strip
     * that runs after it is set.
     */
    public static void setReachBlindSpot(Predicate<Object> hook) {
        reachBlind = hook;
    }

    private static boolean blind(Object n) {
        // The field is read once, so the null check and the call use the same hook.
        var h = reachBlind;
        return h != null && h.test(n);
    }

    /// The full G1–G8 column set, carried on the result so a caller can inspect any of them.
    ///
    /// "The store" below means the bytes `FragmentCodec` decodes from the raw rows. G7 is not satisfied by
    /// a traversal reporting zero, because the traversal is the code that could be wrong.
    public record LevelRefResult(
            long sites,
            long sitesTouched,
            long refs,
            long cleared,
            long intact,
            long levelsBefore,
            long levelsAfter,
            long refsAfter,
            long orphansAfter,
            long targetsStopPlace,
            long targetsOtherSite,
            long g6Collisions,
            long otherSiteCollisions,
            long storeRefsBefore,
            long storeRefsAfter,
            long storeRefsOutside,
            long nestedSites
    ) {
        @Override
        public String toString() {
            return String.format(
                    "sites=%d touched=%d refs=%d cleared=%d intact=%d <Level> %d -> %d refs after %d (orphan %d) cleared targets: StopPlace %d (G6 collisions %d), other Sites %d (Levels elsewhere %d) store bytes: %d -> %d (outside Sites %d, nested Sites %d)",
                    sites, sitesTouched, refs, cleared, intact,
                    levelsBefore, levelsAfter, refsAfter, orphansAfter,
                    targetsStopPlace, g6Collisions, targetsOtherSite, otherSiteCollisions,
                    storeRefsBefore, storeRefsAfter, storeRefsOutside, nestedSites);
        }
    }

    /// Everything the repair would change, counted, written nowhere.
    public record LevelRefInspection(
            long sites,
            long refs,
            long orphans,
            long levels,
            long storeRefs,
            long storeRefsOutside,
            long nestedSites
    ) {
        @Override
        public String toString() {
            // The last pair repeats refs and storeRefs. storeRefs counts rows outside Site classes
            // too, so any outside tags keep the reach below full even when the walk is complete.
            return String.format(
                    "sites=%d refs=%d would-clear=%d <Level>=%d | store bytes: %d (outside Sites %d, nested Sites %d) | traversal reach %d/%d",
                    sites, refs, orphans, levels,
                    storeRefs, storeRefsOutside, nestedSites,
                    refs, storeRefs);
        }
    }

    /// Same survey the repair runs, with nothing written. Instead of failing, it reports the traversal
    /// reach as `refs/storeRefs`.
    public static LevelRefInspection inspectLevelRefs(Store db, Txn txn) {
        List<Class<?>> siteClasses = siteClasses(db, txn);
        var s = survey(db, txn, siteClasses);
        // sitesOnly false counts rows outside the Site classes as well, so bytes[1] can be
        // non-zero here.
        long[] bytes = storedLevelRefs(db, txn, siteClasses, false);
        return new LevelRefInspection(s.sites, s.refs, s.orphans, s.levels,
                bytes[0], bytes[1], s.nestedSites);
    }

    /**
     * Static, shared by all callers. It is overwritten on each pass before the guards run, so a
     * pass that throws still leaves its counts here.
     */
    private static LevelRefResult last = null;

    /// The result of the most recent pass.
    public static LevelRefResult lastLevelRefResult() {
        return last;
    }

    /// Pass one counts only — an independent walk that writes nothing. Pass two is the strip, and a survey
    /// after it re-counts the store. The guards compare the three; any disagreement throws.
    ///
    /// The invariants are exact identities, not inequalities. A pass that preserves them by never doing
    /// anything is indistinguishable from no pass; `touched` is what makes that visible, and `levels` is
    /// what makes it impossible to satisfy them by quietly deleting definitions instead of references.
    public static LevelRefResult stripOrphanLevelRefs(Store db, Txn txn) {
        List<Class<?>> siteClasses = siteClasses(db, txn);

        // The persisted bytes are measured independently of the bean traversal: this is what the store
        // contains, counted without the walker.
        long[] bytesBefore = storedLevelRefs(db, txn, siteClasses, false);

        var before = survey(db, txn, siteClasses);
        var strip = new Strip(db, txn, siteClasses);
        // Only the Sites the strip actually changed are handed back to the store.
        db.insertAnyObjects(txn, strip);
        var after = survey(db, txn, siteClasses);

        // Measured only after the strip has written, so the residue is a property of the pass and not of
        // the input.
        long[] bytesAfter = storedLevelRefs(db, txn, siteClasses, true);

        // A cleared target is never one of its own Site's ids. A hit in levelIds therefore means a
        // Level defined in another Site or standalone in the store.
        long g6 = intersectionSize(before.targetsStopPlace, before.levelIds);
        long otherCollisions = intersectionSize(before.targetsOtherSite, before.levelIds);

        var r = new LevelRefResult(
                before.sites, strip.touched, before.refs, strip.cleared, strip.intact,
                before.levels, after.levels, after.refs, after.orphans,
                before.targetsStopPlace.size(), before.targetsOtherSite.size(), g6, otherCollisions,
                bytesBefore[0], bytesAfter[0], bytesBefore[1], before.nestedSites);
        // Set before the guards, so lastLevelRefResult() also reports a pass that throws.
        last = r;

        var fail = new ArrayList<String>();
        // Inoperative-pass guard. The strip must have *seen* what the independent pre-pass saw; otherwise
        // the two passes did not read the same store and every conservation identity below is about rows
        // one of them never met.
        if (strip.refs != before.refs) {
            fail.add("INOPERATIVE: the strip pass saw " + strip.refs + " LevelRef(s) where the independent"
                    + " pre-pass saw " + before.refs + " \u2014 the two passes did not read the same store");
        }
        if (strip.cleared + strip.intact != strip.refs) {
            fail.add("G1 conservation: cleared " + strip.cleared + " + intact " + strip.intact
                    + " != " + strip.refs + " refs seen");
        }
        if (after.levels != before.levels) {
            fail.add("G2 <Level> count moved: " + before.levels + " -> " + after.levels
                    + "; this pass removes references, never definitions");
        }
        // Idempotence: if a second survey over the output still finds orphans, the first pass left a
        // dangling reference behind.
        if (after.orphans != 0) {
            fail.add("G3 soundness: " + after.orphans + " orphaned LevelRef(s) survive the pass");
        }
        // Independent per-Site counts, gathered before any strip ran. Without these the invariants above
        // are all true of a pass that cleared the right NUMBER of the wrong OBJECTS.
        if (strip.cleared != before.orphans) {
            fail.add("G4 cleared: the pass cleared " + strip.cleared
                    + " ref(s) where the independent pre-pass counted " + before.orphans + " orphan(s)");
        }
        if (strip.intact != before.refs - before.orphans) {
            fail.add("G4 intact: the pass left " + strip.intact + " ref(s) in place where the independent"
                    + " pre-pass expected " + (before.refs - before.orphans));
        }
        // Both maps hold only Sites with at least one orphan or clear. Matching key sets are part
        // of the agreement.
        var diffs = perSiteDiff(before.perSite, strip.perSite);
        if (!diffs.isEmpty()) {
            fail.add("G4 per Site: " + diffs.size() + " Site(s) where the pass and the pre-pass disagree on"
                    + " (refs, cleared, intact). First: " + diffs.get(0));
        }
        // The same conservation identity, re-derived from the store instead of the pass's own ledger.
        if (after.refs != strip.intact) {
            fail.add("G5 second pass: the store holds " + after.refs + " LevelRef(s) after the pass,"
                    + " where " + strip.intact + " were left intact");
        }
        // The orphan test is per Site. A cleared target that is a <Level> defined elsewhere in the store
        // would still resolve at document scope, which no guard above can see.
        if (g6 != 0) {
            fail.add("G6 StopPlace scope: " + g6 + " cleared target(s) ARE a <Level> defined elsewhere in the"
                    + " store, so a per-Site predicate is NOT a per-document one here \u2014 refusing to strip a"
                    + " reference that would resolve in the export. First: "
                    + firstIntersecting(before.targetsStopPlace, before.levelIds));
        }
        // The store's own fragment bytes, not the walker's view of them. The traversal is part of the
        // system under test: a guard that compares it to itself cannot name a problem.
        if (bytesBefore[1] != 0) {
            fail.add("G7 scope: " + bytesBefore[1] + " <LevelRef> live in a class map that is not a"
                    + " Site_VersionStructure, so this pass \u2014 which iterates Site classes \u2014 cannot reach"
                    + " them. Widen siteClasses(), or explain the exemption here");
        }
        // Raw tag count against bean count. Both include refs inside Sites, so a gap means the
        // walk missed some.
        if (bytesBefore[0] != strip.refs) {
            fail.add("G7 reach: the store's own fragment bytes hold " + bytesBefore[0] + " <LevelRef>,"
                    + " the bean traversal reached " + strip.refs + " \u2014 the pass is looking at less"
                    + " than the store contains, and every other guard here is scoped to the part it does look at");
        }
        if (bytesAfter[0] != strip.intact) {
            fail.add("G7 residue: the store's fragment bytes hold " + bytesAfter[0] + " <LevelRef>"
                    + " after the pass, where " + strip.intact + " were left intact");
        }
        // A Site found inside another Site makes `own(s)` ambiguous, so the pass stops rather than
        // stripping at a scope nobody chose.
        if (before.nestedSites != 0) {
            fail.add("G8 nesting: " + before.nestedSites + " Site(s) found INSIDE another Site. own(s) is then"
                    + " ambiguous and the per-Site predicate is not well defined; decide the scope"
                    + " before stripping anything");
        }
        // Fail closed and name every conservation delta.
        if (!fail.isEmpty()) {
            throw new IllegalStateException("[epip-levelref] GUARD: " + String.join(" | ", fail)
                    + ". Refusing to write. " + r);
        }
        Log.info("[epip-levelref] %s", r);
        return r;
    }

    /// The orphan predicate. `true` means the reference is dropped: it is null or does not name one of
    /// the Site's own `<Level>` ids.
    private static boolean isOrphan(Set<String> ownLevelIds, String ref) {
        // A null ref is always an orphan, whatever the Site defines.
        return ref == null || !ownLevelIds.contains(ref);
    }

    /// Every class the store holds that is a `Site_VersionStructure`. Discovered, not configured.
    private static List<Class<?>> siteClasses(Store db, Txn txn) {
        var out = new ArrayList<Class<?>>();
        for (Class<?> c : db.dbNames(txn)) {
            if (Site_VersionStructure.class.isAssignableFrom(c)) out.add(c);
        }
        return out;
    }

    /// `own(s)`: the `<Level>` ids this Site carries inline. Returns how many `<Level>` elements it holds.
    private static int ownLevelIds(Site_VersionStructure site, Set<String> out) {
        // A Site without Levels defines no ids, so every one of its refs is an orphan. A Level
        // with a null id is counted but adds no id.
        if (site.getLevels() == null) return 0;
        int levels = 0;
        for (Object e : site.getLevels().getLevelRefOrLevel()) {
            if (e instanceof Level l) {
                levels++;
                if (l.getId() != null) out.add(l.getId());
            }
        }
        return levels;
    }

    /// Every `<LevelRef>` reachable from a Site, and how many Site nodes the walk met.
    private record SiteScan(List<String> refs, long nestedSites) {}

    private static SiteScan siteRefs(Site_VersionStructure site) {
        var refs = new ArrayList<String>();
        long[] nested = {0};
        RecursiveAttributes.walk(site, new RecursiveAttributes.Visitor() {
            @Override
            public void reference(VersionOfObjectRefStructure ref) {
                // Not collected here: level references are read from the objects that hold them in `node`.
            }

            @Override
            public void node(Object current) {
                // Counted before the blind check, so a blinded Site node still counts toward
                // nesting.
                if (current instanceof Site_VersionStructure) nested[0]++;
                if (blind(current)) return;
                // This else-if chain must match the one in Strip, branch for branch. Otherwise the
                // survey and the strip count different refs and G4 fails.
                if (current instanceof SiteComponent_VersionStructure sc) {
                    // A present LevelRef with a null ref value is still collected, as null, and
                    // later counts as an orphan with no target.
                    if (sc.getLevelRef() != null) refs.add(sc.getLevelRef().getRef());
                } else if (current instanceof SitePathLink_VersionStructure pl) {
                    if (pl.getLevelRef() != null) refs.add(pl.getLevelRef().getRef());
                } else if (PathLinkEnds.isEnd(current)) {
                    var r = PathLinkEnds.levelRef(current);
                    if (r != null) refs.add(r.getRef());
                } else if (current instanceof Levels_RelStructure lv) {
                    for (Object e : lv.getLevelRefOrLevel()) {
                        if (e instanceof LevelRefStructure r) refs.add(r.getRef());
                    }
                } else if (current instanceof SiteStructure_VersionStructure ss
                        && ss.getLevelsInStructure() != null) {
                    for (LevelInStructure_VersionStructure lis
                            : ss.getLevelsInStructure().getLevelInStructure()) {
                        if (lis.getLevelRef() != null) refs.add(lis.getLevelRef().getRef());
                    }
                }
            }
        });
        return new SiteScan(refs, nested[0]);
    }

    /// Every `<LevelRef>` element in the rows' own decompressed bytes, with no bean in between.
    ///
    /// Returns `[total, outsideSites]`. With `sitesOnly` only the Site classes are scanned, so the
    /// outside count is then zero.
    private static long[] storedLevelRefs(Store db, Txn txn,
            List<Class<?>> siteClasses, boolean sitesOnly) {
        var codec = new FragmentCodec();
        long total = 0, outside = 0;
        for (Class<?> c : db.dbNames(txn)) {
            boolean isSite = siteClasses.contains(c);
            if (sitesOnly && !isSite) continue;
            long here = 0;
            for (RawRow row : db.iterRawObjects(txn, c)) {
                here += countLevelRefElements(codec.decompress(row.blob()));
            }
            total += here;
            if (!isSite) outside += here;
        }
        return new long[]{total, outside};
    }

    /**
     * ASCII bytes with no namespace prefix. A prefixed tag such as `<n:LevelRef` does not match.
     */
    private static final byte[] LEVELREF_NAME = {'L','e','v','e','l','R','e','f'};

    /// Counts `<LevelRef` open tags followed by whitespace, `/` or `>`, scanning bytes rather than a String.
    /// Counts elements, not text: `<LevelRefStructure` and other longer names do not match.
    public static long countLevelRefElements(byte[] x) {
        long n = 0;
        // This leaves room for '<', the eight name bytes and one following byte. For a 10-byte
        // array end is 0, and i = 0 reads x[9]. Arrays under 10 bytes count 0.
        int end = x.length - LEVELREF_NAME.length - 2;
        for (int i = 0; i <= end; i++) {
            if (x[i] != '<') continue;
            boolean match = true;
            for (int j = 0; j < LEVELREF_NAME.length; j++) {
                if (x[i + 1 + j] != LEVELREF_NAME[j]) { match = false; break; }
            }
            if (!match) continue;
            byte follow = x[i + 1 + LEVELREF_NAME.length];
            // The following byte must end the name. `<LevelRefs` is rejected, and closing tags
            // never match because they start `</`.
            if (follow == ' ' || follow == '\t' || follow == '\n' || follow == '\r'
                    || follow == '/' || follow == '>') n++;
        }
        return n;
    }

    /// What the database holds, collected in a read pass of its own, because a conservation identity
    /// computed from the repair's own ledger is an assertion of consistency rather than of correctness.
    private static final class Survey {
        long sites;
        long refs;
        long orphans;
        long levels;
        long nestedSites;
        final Map<String, long[]> perSite = new HashMap<>();
        /**
         * Insertion order makes firstIntersecting report the earliest target met. Sets hold
         * distinct ids, so size() counts distinct targets, not references.
         */
        final Set<String> targetsStopPlace = new LinkedHashSet<>();
        final Set<String> targetsOtherSite = new LinkedHashSet<>();
        final Set<String> levelIds = new HashSet<>();
    }

    /// Read-only count over every Site class, plus the standalone `<Level>` objects in the store.
    private static Survey survey(Store db, Txn txn, List<Class<?>> siteClasses) {
        var s = new Survey();
        for (Class<?> c : siteClasses) {
            for (var o : db.iterOnlyObjects(txn, c)) {
                var site = (Site_VersionStructure) o;
                s.sites++;
                // A fresh set for each Site, because own(s) must not leak ids from one Site to the
                // next.
                var own = new HashSet<String>();
                s.levels += ownLevelIds(site, own);
                s.levelIds.addAll(own);
                var scan = siteRefs(site);
                s.nestedSites += scan.nestedSites();
                var refs = scan.refs();
                long orphansHere = 0;
                for (var ref : refs) {
                    // A null ref counts as an orphan but names no target.
                    if (!isOrphan(own, ref)) continue;
                    orphansHere++;
                    if (ref == null) continue;
                    (site instanceof StopPlace ? s.targetsStopPlace : s.targetsOtherSite).add(ref);
                }
                s.refs += refs.size();
                s.orphans += orphansHere;
                // Only Sites with orphans get an entry. This mirrors Strip, which records a Site
                // only when clearedHere > 0.
                if (orphansHere > 0) {
                    bump(s.perSite, siteKey(c, site), refs.size(), orphansHere);
                }
            }
        }
        // What else a target could resolve against: a bare <Level> elsewhere in the store.
        if (db.dbNames(txn).contains(Level.class)) {
            for (var o : db.iterOnlyObjects(txn, Level.class)) {
                s.levels++;
                if (((Level) o).getId() != null) s.levelIds.add(((Level) o).getId());
            }
        }
        return s;
    }

    /// Walks every Site of every Site class, removes its orphan `<LevelRef>`s and yields the Site itself
    /// only when a reference was actually removed.
    private static final class Strip implements Iterator<Object> {
        private final Store db;
        private final Txn txn;
        private final List<Class<?>> classes;
        /**
         * -1 so the first advance in pump() selects index 0.
         */
        private int classIdx = -1;
        private Class<?> clazz;
        private Iterator<Object> sites = Collections.emptyIterator();
        private Object ready;
        long refs;
        long cleared;
        long intact;
        long touched;
        final Map<String, long[]> perSite = new HashMap<>();

        Strip(Store db, Txn txn, List<Class<?>> classes) {
            this.db = db;
            this.txn = txn;
            this.classes = classes;
        }

        private void pump() {
            // The loop runs until a changed Site is ready or every class is exhausted. Unchanged
            // Sites are consumed here and never yielded.
            while (ready == null) {
                if (!sites.hasNext()) {
                    if (++classIdx >= classes.size()) return;
                    clazz = classes.get(classIdx);
                    sites = db.iterOnlyObjects(txn, clazz).iterator();
                    continue;
                }
                var site = (Site_VersionStructure) sites.next();
                var own = new HashSet<String>();
                // Only the ids matter here. The count is taken by the survey.
                ownLevelIds(site, own);
                // One recursion counts and removes together, so this pass cannot disagree with itself
                // about what it read.
                long[] here = {0, 0};
                RecursiveAttributes.walk(site, new RecursiveAttributes.Visitor() {
                    @Override
                    public void reference(VersionOfObjectRefStructure ref) {
                        // Nothing to remove here: level references are handled on the objects that hold them.
                    }

                    @Override
                    public void node(Object current) {
                        if (blind(current)) return;
                        if (current instanceof SiteComponent_VersionStructure sc) {
                            if (sc.getLevelRef() == null) return;
                            here[0]++;
                            if (!orphan(own, sc.getLevelRef().getRef())) return;
                            sc.setLevelRef(null);
                            here[1]++;
                        } else if (current instanceof SitePathLink_VersionStructure pl) {
                            if (pl.getLevelRef() == null) return;
                            here[0]++;
                            if (!orphan(own, pl.getLevelRef().getRef())) return;
                            pl.setLevelRef(null);
                            here[1]++;
                        } else if (PathLinkEnds.isEnd(current)) {
                            var r = PathLinkEnds.levelRef(current);
                            if (r == null) return;
                            here[0]++;
                            if (!orphan(own, r.getRef())) return;
                            PathLinkEnds.clearLevelRef(current);
                            here[1]++;
                        } else if (current instanceof Levels_RelStructure lv) {
                            // Removal goes through the iterator so the list can be edited while it
                            // is being walked.
                            var it = lv.getLevelRefOrLevel().iterator();
                            while (it.hasNext()) {
                                var e = it.next();
                                if (!(e instanceof LevelRefStructure r)) continue;
                                here[0]++;
                                if (!orphan(own, r.getRef())) continue;
                                it.remove();
                                here[1]++;
                            }
                        } else if (current instanceof SiteStructure_VersionStructure ss) {
                            if (ss.getLevelsInStructure() == null) return;
                            var it = ss.getLevelsInStructure().getLevelInStructure().iterator();
                            while (it.hasNext()) {
                                var r = it.next().getLevelRef();
                                if (r == null) continue;
                                here[0]++;
                                if (!orphan(own, r.getRef())) continue;
                                // This removes the whole LevelInStructure entry, not just its ref.
                                it.remove();
                                here[1]++;
                            }
                            // An emptied wrapper is dropped rather than written out empty.
                            if (ss.getLevelsInStructure().getLevelInStructure().isEmpty()) {
                                ss.setLevelsInStructure(null);
                            }
                        }
                    }
                });
                long refsHere = here[0], clearedHere = here[1];
                // An emptied <Levels> holds null rather than an empty collection.
                if (site.getLevels() != null && site.getLevels().getLevelRefOrLevel().isEmpty()) {
                    site.setLevels(null);
                }
                refs += refsHere;
                cleared += clearedHere;
                // For example, 5 refs with 2 cleared add 3 to intact. The G1 identity holds by
                // construction.
                intact += refsHere - clearedHere;
                // Only a Site that actually changed is written back.
                if (clearedHere > 0) {
                    touched++;
                    bump(perSite, siteKey(clazz, site), refsHere, clearedHere);
                    ready = site;
                }
            }
        }

        /// The orphan test of the strip side, overridable through the sabotage seam.
        private boolean orphan(Set<String> own, String ref) {
            // The hook is read once, so the null check and the call see the same value.
            var h = orphanTest;
            return h != null ? h.test(own, ref) : isOrphan(own, ref);
        }

        public boolean hasNext() {
            pump();
            return ready != null;
        }

        public Object next() {
            if (!hasNext()) throw new NoSuchElementException();
            var out = ready;
            // Clearing ready lets the next pump() advance past this Site.
            ready = null;
            return out;
        }
    }

    /// Ids are not unique across Sites, and two versions of one are not the same Site.
    private static String siteKey(Class<?> clazz, Site_VersionStructure site) {
        // The key has the form "StopPlace|<id>|<version>". A null id or version is rendered as
        // "null".
        return clazz.getSimpleName() + "|" + site.getId() + "|" + site.getVersion();
    }

    private static void bump(Map<String, long[]> m, String key, long refs, long cleared) {
        // The slots are [refs, cleared, intact]. Two Sites with the same class, id and version add
        // into one entry.
        var v = m.computeIfAbsent(key, k -> new long[3]);
        v[0] += refs;
        v[1] += cleared;
        v[2] += refs - cleared;
    }

    /// Every Site whose (refs, cleared, intact) differs between the two maps. Absence on either side is a
    /// disagreement as much as different numbers.
    private static List<String> perSiteDiff(Map<String, long[]> expected,
            Map<String, long[]> actual) {
        var out = new ArrayList<String>();
        // Sorted so the first reported disagreement is the same on every run.
        for (String k : new TreeSet<>(union(expected.keySet(), actual.keySet()))) {
            var e = expected.get(k);
            var a = actual.get(k);
            if (e == null || a == null
                    || e[0] != a[0] || e[1] != a[1] || e[2] != a[2]) {
                out.add(k + " expected " + render(e) + " actual " + render(a));
            }
        }
        return out;
    }

    private static Set<String> union(Set<String> a, Set<String> b) {
        var out = new LinkedHashSet<>(a);
        out.addAll(b);
        return out;
    }

    private static String render(long[] v) {
        // A missing entry is shown as all zeros, which is what absence means in the per-Site maps.
        return v == null ? "(refs 0, cleared 0, intact 0)"
                : "(refs " + v[0] + ", cleared " + v[1] + ", intact " + v[2] + ")";
    }

    private static long intersectionSize(Set<String> a, Set<String> b) {
        long n = 0;
        for (var s : a) if (b.contains(s)) n++;
        return n;
    }

    private static String firstIntersecting(Set<String> a, Set<String> b) {
        for (var s : a) if (b.contains(s)) return s;
        return "(none)";
    }
}
