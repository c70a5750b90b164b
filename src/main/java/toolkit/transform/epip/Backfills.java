package toolkit.transform.epip;

import jakarta.xml.bind.JAXBElement;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import noi.netex.model.FlexibleLine;
import noi.netex.model.Line;
import noi.netex.model.LineRefStructure;
import noi.netex.model.OperatorRefStructure;
import noi.netex.model.Quay;
import noi.netex.model.Route;
import noi.netex.model.RouteView;
import noi.netex.model.ServiceJourney;
import noi.netex.model.ServiceJourneyPattern;
import noi.netex.model.ServiceJourneyPatternRefStructure;
import noi.netex.model.StopPlace;
import noi.netex.model.VehicleType;
import noi.netex.text.Mls;

import toolkit.harness.Ensemble;
import toolkit.store.Store;
import toolkit.store.Txn;

/**
 * Backfills {@code ServiceJourney/OperatorRef} for timetable feeds that leave it out.
 *
 * <p>Every {@code ServiceJourney} without an {@code OperatorRef} gets one resolved through the
 * {@code ServiceJourney -> Line -> Operator} chain, with fallbacks for journeys that do not
 * reference a line directly:
 *
 * <ul>
 *   <li>{@code ServiceJourney.routeRef -> Route.lineRef},</li>
 *   <li>or {@code ServiceJourney.journeyPatternRef -> ServiceJourneyPattern.routeRef -> Route.lineRef}
 *       (or the pattern's {@code RouteView.lineRef}).</li>
 * </ul>
 */
public final class Backfills {

    private Backfills() {
    }

    /**
     * The lookup maps are built once, when this method is called, not when the returned operation
     * runs. Line, Route or pattern changes made after that are not seen by the operation.
     */
    public static Ensemble.Operation serviceJourneyOperatorOp(Store dbRead, Txn txn) {
        // Build the line -> operator and route -> operator maps once (full scans), so the
        // per-object step stays a cheap lookup.
        Map<String, OperatorRefStructure> lineOperatorRef = new HashMap<>();
        for (Object o : dbRead.iterOnlyObjects(txn, Line.class)) {
            Line line = (Line) o;
            // A line without an OperatorRef is stored as null, so journeys on it stay unfilled. A
            // FlexibleLine with the same id as a Line replaces it, because it is put later.
            lineOperatorRef.put(line.getId(), line.getOperatorRef());
        }
        for (Object o : dbRead.iterOnlyObjects(txn, FlexibleLine.class)) {
            FlexibleLine fl = (FlexibleLine) o;
            lineOperatorRef.put(fl.getId(), fl.getOperatorRef());
        }

        Map<String, OperatorRefStructure> routeOperatorRef = new HashMap<>();
        for (Object o : dbRead.iterOnlyObjects(txn, Route.class)) {
            Route route = (Route) o;
            if (route.getLineRef() != null) {
                OperatorRefStructure op = lineOperatorRef.get(route.getLineRef().getValue().getRef());
                if (op != null) {
                    routeOperatorRef.put(route.getId(), op);
                }
            }
        }

        Map<String, OperatorRefStructure> sjpOperatorRef = new HashMap<>();
        for (Object o : dbRead.iterOnlyObjects(txn, ServiceJourneyPattern.class)) {
            ServiceJourneyPattern sjp = (ServiceJourneyPattern) o;
            OperatorRefStructure op = null;
            // A pattern's routeRef wins over its RouteView. When the route resolves to no
            // operator, the view's lineRef is not tried.
            if (sjp.getRouteRef() != null) {
                op = routeOperatorRef.get(sjp.getRouteRef().getRef());
            } else if (sjp.getRouteView() != null) {
                RouteView view = sjp.getRouteView();
                if (view.getLineRef() != null) {
                    op = lineOperatorRef.get(view.getLineRef().getValue().getRef());
                }
            }
            if (op != null) {
                sjpOperatorRef.put(sjp.getId(), op);
            }
        }

        // Pass 2 (mutating): backfill each ServiceJourney through the resolved maps.
        return obj -> {
            ServiceJourney sj = (ServiceJourney) obj;
            Object before = sj.getOperatorRef() != null ? sj.getOperatorRef() : sj.getOperatorView();
            if (sj.getOperatorRef() == null) {
                OperatorRefStructure op = null;
                JAXBElement<? extends LineRefStructure> lineRef = sj.getLineRef();
                // Sources are tried in the order lineRef, routeRef, journey pattern. Only the
                // first one present is used, even if it resolves to no operator.
                if (lineRef != null) {
                    op = lineOperatorRef.get(lineRef.getValue().getRef());
                } else if (sj.getRouteRef() != null) {
                    op = routeOperatorRef.get(sj.getRouteRef().getRef());
                } else if (sj.getJourneyPatternRef() != null) {
                    Object pattValue = sj.getJourneyPatternRef().getValue();
                    // A journeyPatternRef holding any other ref type leaves the journey unfilled.
                    if (pattValue instanceof ServiceJourneyPatternRefStructure jpRef) {
                        op = sjpOperatorRef.get(jpRef.getRef());
                    }
                }
                if (op != null) {
                    sj.setOperatorRef(op);
                    // The operator view is cleared so the backfilled ref is the only operator left
                    // on the journey.
                    sj.setOperatorView(null);
                }
            }
            Object after = sj.getOperatorRef() != null ? sj.getOperatorRef() : sj.getOperatorView();
            // This is an identity comparison. It is true only when a different operator object now
            // takes effect. Journeys that already had a ref, or had none resolvable, report no
            // change.
            return after != before;
        };
    }

    private static final Pattern WORDS = Pattern.compile("[A-Za-z0-9]+");

    /**
     * Abbreviates {@code text} by taking the first letter of every word, capped at {@code maxLen}.
     */
    public static String abbreviateInitials(String text, int maxLen) {
        StringBuilder initials = new StringBuilder();
        Matcher m = WORDS.matcher(text);
        // Any run of characters outside A-Z, a-z and 0-9 separates words and is dropped, so
        // accented letters split words too. Text with no words gives an empty string.
        while (m.find()) {
            initials.append(m.group().charAt(0));
        }
        // Example: "Light Rail Vehicle" with maxLen 2 gives "LR". Case is kept here.
        return initials.length() > maxLen ? initials.substring(0, maxLen) : initials.toString();
    }

    /**
     * Abbreviates {@code text} to the first letter of the first word, then fills in the remaining
     * letters of each word in turn up to {@code maxLen}, upper-cased.
     */
    public static String abbreviateHybrid(String text, int maxLen) {
        List<String> words = new ArrayList<>();
        Matcher m = WORDS.matcher(text);
        while (m.find()) {
            words.add(m.group());
        }
        if (words.isEmpty()) {
            return "";
        }

        // Only the first word contributes its first letter; every word then adds from its second
        // letter on. Example: "Tram car" with maxLen 5 gives T+ram+a = "TRAMA". When the words run
        // out first, the result is shorter than maxLen.
        StringBuilder abb = new StringBuilder().append(words.get(0).charAt(0));
        for (String w : words) {
            for (int i = 1; i < w.length(); i++) {
                abb.append(w.charAt(i));
                if (abb.length() >= maxLen) {
                    return upper(abb.toString());
                }
            }
        }
        return upper(abb.toString());
    }

    /**
     * Shortens {@code text} to {@code maxLen}, upper-cased — unchanged if already short enough,
     * otherwise by initials, or a hybrid if that still leaves it too short.
     */
    public static String makeAbbreviation(String text, int maxLen) {
        // Stripped first so surrounding whitespace neither counts towards maxLen nor ends up in
        // the result.
        text = text.strip();
        if (text.length() <= maxLen) {
            return upper(text);
        }
        String abb = abbreviateInitials(text, maxLen);
        // Initials fall short when there are fewer words than maxLen. Example: "Articulated Bus"
        // with maxLen 5 gives initials "AB", so the hybrid is used and gives "ARTIC".
        if (abb.length() < maxLen) {
            abb = abbreviateHybrid(text, maxLen);
        }
        return upper(abb);
    }

    private static String upper(String s) {
        return s.toUpperCase(Locale.ROOT);
    }

    /** Sets a {@code VehicleType}'s {@code shortName} to an abbreviation of its name, if it has one. */
    public static boolean vehicleTypeShortNameOp(Object obj) {
        VehicleType vt = (VehicleType) obj;
        // An existing shortName is overwritten whenever name text is present, and true is returned
        // even if the value is the same.
        if (Mls.text(vt.getName()) != null) {
            vt.setShortName(Mls.of(makeAbbreviation(Mls.text(vt.getName()), 5)));
            return true;
        }
        return false;
    }

    /**
     * Copies the {@code StopPlace} name onto each nameless {@code Quay} in {@code StopPlace/quays}.
     */
    public static boolean quayNameOp(Object obj) {
        StopPlace sp = (StopPlace) obj;
        boolean changed = false;
        if (sp.getQuays() != null) {
            for (JAXBElement<?> el : sp.getQuays().getQuayRefOrQuay()) {
                // quays holds both references and inline Quays. Only inline Quays without a name
                // are filled, and named ones are kept.
                if (el.getValue() instanceof Quay quay && quay.getName() == null) {
                    quay.setName(sp.getName());
                    changed = true;
                }
            }
        }
        return changed;
    }

}
