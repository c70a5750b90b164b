package toolkit.transform.epip;

import java.math.BigInteger;
import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import javax.xml.datatype.XMLGregorianCalendar;

import noi.netex.model.AvailabilityCondition;
import noi.netex.model.DayOfWeekEnumeration;
import noi.netex.model.DayType;
import noi.netex.model.DayTypeAssignment;
import noi.netex.model.DayTypeRefStructure;
import noi.netex.model.ObjectFactory;
import noi.netex.model.OperatingDay;
import noi.netex.model.OperatingPeriod;
import noi.netex.model.OperatingPeriodRefStructure;
import noi.netex.model.OperatingPeriod_VersionStructure;
import noi.netex.model.PropertyOfDay;
import noi.netex.model.UicOperatingPeriod;
import noi.netex.time.XmlDateTime;

import toolkit.model.NetexUtils;
import toolkit.store.Store;
import toolkit.store.Txn;
import toolkit.util.Log;

/**
 * The EPIP calendar: every journey's calendar becomes DayTypes whose DayTypeAssignments point at
 * {@code UicOperatingPeriod}s (FromDate, ToDate, ValidDayBits).
 *
 * <ul>
 *   <li>Each {@code AvailabilityCondition} with a FromDate and ToDate gives a DayType, a
 *       UicOperatingPeriod (its projection) and a DayTypeAssignment joining them, each with the id
 *       {@code getId(codespace, Class, availabilityConditionId)}, so {@link EpipJourneys} can name
 *       the DayType of a journey's AvailabilityCondition on its own.</li>
 *   <li>A DayType assigned by Date, OperatingDay or a non-UIC OperatingPeriod (the latter read
 *       through the DayType's DaysOfWeek) has its days folded into one UicOperatingPeriod, id
 *       {@code getId(codespace, UicOperatingPeriod, dayTypeId)}, and each of its assignments is
 *       rewritten to point at that period (unavailable days are left out of the bits). A DayType
 *       assigned only to UicOperatingPeriods is left as it is.</li>
 * </ul>
 */
public final class EpipCalendar {
    private static final ObjectFactory FACTORY = new ObjectFactory();

    private EpipCalendar() {}

    public static Iterator<Object> epipServiceCalendar(Store db, Txn txn, GeneratorDefaults gd) {
        List<Object> out = new ArrayList<>();
        int fromConditions = 0;
        for (Object o : db.iterOnlyObjects(txn, AvailabilityCondition.class)) {
            AvailabilityCondition ac = (AvailabilityCondition) o;
            LocalDate from = date(ac.getFromDate());
            LocalDate to = date(ac.getToDate());
            // Without both ends there is no period to give the bits a start.
            if (from == null || to == null || to.isBefore(from)) continue;
            UicOperatingPeriod op = NetexUtils.project(ac, UicOperatingPeriod.class);
            op.setId(NetexUtils.getId(gd.codespace(), UicOperatingPeriod.class, ac.getId()));
            op.setVersion(gd.version());
            op.setValidityConditions(null);
            op.getValidBetween().clear();
            if (op.getValidDayBits() == null) {
                // A condition with dates only is valid on every day between them.
                op.setValidDayBits("1".repeat((int) (to.toEpochDay() - from.toEpochDay() + 1)));
            }
            DayType dt = new DayType();
            dt.setId(NetexUtils.getId(gd.codespace(), DayType.class, ac.getId()));
            dt.setVersion(gd.version());
            dt.setName(ac.getName());
            DayTypeAssignment dta = new DayTypeAssignment();
            dta.setId(NetexUtils.getId(gd.codespace(), DayTypeAssignment.class, ac.getId()));
            dta.setVersion(gd.version());
            dta.setOrder(BigInteger.ONE);
            pointAt(dta, dt, op);
            out.add(dt);
            out.add(op);
            out.add(dta);
            fromConditions++;
        }

        // The days DayTypes are assigned, folded into one UicOperatingPeriod per DayType.
        Map<String, DayType> dayTypes = new HashMap<>();
        for (Object o : db.iterOnlyObjects(txn, DayType.class)) dayTypes.put(((DayType) o).getId(), (DayType) o);
        Map<String, LocalDate> operatingDays = new HashMap<>();
        for (Object o : db.iterOnlyObjects(txn, OperatingDay.class)) {
            OperatingDay od = (OperatingDay) o;
            operatingDays.put(od.getId(), date(od.getCalendarDate()));
        }
        Map<String, OperatingPeriod_VersionStructure> periods = new HashMap<>();
        for (Object o : db.iterOnlyObjects(txn, OperatingPeriod.class)) periods.put(((OperatingPeriod) o).getId(), (OperatingPeriod) o);
        for (Object o : db.iterOnlyObjects(txn, UicOperatingPeriod.class)) periods.put(((UicOperatingPeriod) o).getId(), (UicOperatingPeriod) o);
        Map<String, List<DayTypeAssignment>> byDayType = new LinkedHashMap<>();
        for (Object o : db.iterOnlyObjects(txn, DayTypeAssignment.class)) {
            DayTypeAssignment dta = (DayTypeAssignment) o;
            if (dta.getDayTypeRef() == null) continue;
            byDayType.computeIfAbsent(dta.getDayTypeRef().getValue().getRef(), k -> new ArrayList<>()).add(dta);
        }

        int folded = 0;
        for (Map.Entry<String, List<DayTypeAssignment>> e : byDayType.entrySet()) {
            List<DayTypeAssignment> dtas = e.getValue();
            if (dtas.stream().allMatch(d -> d.getDate() == null && d.getOperatingDayRef() == null
                    && d.getOperatingPeriodRef() != null
                    && periods.get(d.getOperatingPeriodRef().getValue().getRef()) instanceof UicOperatingPeriod)) {
                continue;
            }
            Set<DayOfWeek> weekdays = daysOfWeek(dayTypes.get(e.getKey()));
            TreeSet<LocalDate> days = new TreeSet<>();
            // Available days first, then the unavailable ones are taken out.
            for (DayTypeAssignment d : dtas) {
                if (!Boolean.FALSE.equals(d.isIsAvailable())) days.addAll(days(d, operatingDays, periods, weekdays));
            }
            for (DayTypeAssignment d : dtas) {
                if (Boolean.FALSE.equals(d.isIsAvailable())) days.removeAll(days(d, operatingDays, periods, weekdays));
            }
            if (days.isEmpty()) {
                Log.warn("[epip] calendar: DayType %s is assigned no day; its assignments are left as they are", e.getKey());
                continue;
            }
            UicOperatingPeriod op = new UicOperatingPeriod();
            op.setId(NetexUtils.getId(gd.codespace(), UicOperatingPeriod.class, e.getKey()));
            op.setVersion(gd.version());
            op.setFromDate(XmlDateTime.parse(days.first() + "T00:00:00"));
            op.setToDate(XmlDateTime.parse(days.last() + "T00:00:00"));
            StringBuilder bits = new StringBuilder();
            for (LocalDate d = days.first(); !d.isAfter(days.last()); d = d.plusDays(1)) bits.append(days.contains(d) ? '1' : '0');
            op.setValidDayBits(bits.toString());
            out.add(op);
            for (DayTypeAssignment d : dtas) {
                // Each assignment keeps its DayTypeRef and now names only the folded period.
                d.setDate(null);
                d.setOperatingDayRef(null);
                d.setIsAvailable(null);
                d.setOperatingPeriodRef(uicRef(op));
                out.add(d);
            }
            folded++;
        }
        Log.info("[epip] calendar: %,d AvailabilityConditions and %,d DayTypes as UicOperatingPeriods",
                fromConditions, folded);
        return out.iterator();
    }

    /** Point an assignment at a DayType and a UicOperatingPeriod. */
    private static void pointAt(DayTypeAssignment dta, DayType dt, UicOperatingPeriod op) {
        dta.setDayTypeRef(FACTORY.createDayTypeRef(NetexUtils.getRef(dt, DayTypeRefStructure.class)));
        dta.setOperatingPeriodRef(uicRef(op));
    }

    /** A UicOperatingPeriodRef; it names its class, since an OperatingPeriodRefStructure alone reads as an OperatingPeriod. */
    private static jakarta.xml.bind.JAXBElement<OperatingPeriodRefStructure> uicRef(UicOperatingPeriod op) {
        return FACTORY.createUicOperatingPeriodRef(NetexUtils.getRef(op, OperatingPeriodRefStructure.class));
    }

    /** The days one assignment names: its Date, its OperatingDay, or its period's days on the given weekdays. */
    private static List<LocalDate> days(DayTypeAssignment d, Map<String, LocalDate> operatingDays,
            Map<String, OperatingPeriod_VersionStructure> periods, Set<DayOfWeek> weekdays) {
        List<LocalDate> out = new ArrayList<>();
        if (d.getDate() != null) out.add(date(d.getDate()));
        if (d.getOperatingDayRef() != null && operatingDays.get(d.getOperatingDayRef().getRef()) != null) {
            out.add(operatingDays.get(d.getOperatingDayRef().getRef()));
        }
        OperatingPeriod_VersionStructure p = d.getOperatingPeriodRef() == null ? null
                : periods.get(d.getOperatingPeriodRef().getValue().getRef());
        if (p != null) {
            LocalDate from = p.getFromDate() != null ? date(p.getFromDate())
                    : p.getFromOperatingDayRef() != null ? operatingDays.get(p.getFromOperatingDayRef().getRef()) : null;
            LocalDate to = p.getToDate() != null ? date(p.getToDate())
                    : p.getToOperatingDayRef() != null ? operatingDays.get(p.getToOperatingDayRef().getRef()) : null;
            String bits = p instanceof UicOperatingPeriod u ? u.getValidDayBits() : null;
            if (from != null && bits != null) {
                // A UIC period's bits count days from its FromDate.
                for (int i = 0; i < bits.length(); i++) if (bits.charAt(i) == '1') out.add(from.plusDays(i));
            } else if (from != null && to != null) {
                for (LocalDate x = from; !x.isAfter(to); x = x.plusDays(1)) if (weekdays.contains(x.getDayOfWeek())) out.add(x);
            }
        }
        return out;
    }

    /** The weekdays a DayType's properties name; every day when they name none. */
    private static Set<DayOfWeek> daysOfWeek(DayType dt) {
        Set<DayOfWeek> s = EnumSet.noneOf(DayOfWeek.class);
        boolean named = false;
        if (dt != null && dt.getProperties() != null) {
            for (PropertyOfDay p : dt.getProperties().getPropertyOfDay()) {
                for (DayOfWeekEnumeration d : p.getDaysOfWeek()) {
                    named = true;
                    switch (d) {
                        case EVERYDAY -> s.addAll(EnumSet.allOf(DayOfWeek.class));
                        case WEEKDAYS -> s.addAll(EnumSet.range(DayOfWeek.MONDAY, DayOfWeek.FRIDAY));
                        case WEEKEND -> s.addAll(EnumSet.of(DayOfWeek.SATURDAY, DayOfWeek.SUNDAY));
                        case NONE -> { }
                        default -> s.add(DayOfWeek.valueOf(d.name()));
                    }
                }
            }
        }
        return named ? s : EnumSet.allOf(DayOfWeek.class);
    }

    private static LocalDate date(XmlDateTime t) {
        LocalDateTime l = t == null ? null : t.toLocalDateTime();
        return l == null ? null : l.toLocalDate();
    }

    private static LocalDate date(XMLGregorianCalendar c) {
        return c == null ? null : LocalDate.of(c.getYear(), c.getMonth(), c.getDay());
    }
}
