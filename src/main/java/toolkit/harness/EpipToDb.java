/*
 * Converts a store for EPIP output. `cloneAndTransform` copies the source into a newly created
 * target in one transaction pair, then `inPlace` reopens the target by path for a fixed chain of
 * phases, each run through `InPlace.runInPlace`. The chain ends with a resolve pass and a check
 * that compares unresolved-reference counts taken before and after it. Each phase feeds lazy
 * object iterators to `insertAnyObjects`. `runEnsemble` builds a per-class operation map for
 * `Ensemble.applyOperations`, and within each class the operations run in list order.
 */
package toolkit.harness;

import java.nio.file.Path;
import java.util.Iterator;
import java.util.Map;

import noi.netex.model.EntityStructure;
import noi.netex.model.ServiceCalendar;
import noi.netex.model.ServiceJourney;
import noi.netex.model.ServiceJourneyPattern;
import noi.netex.model.ServiceLink;
import noi.netex.model.StopPlace;
import noi.netex.model.VehicleType;

import toolkit.codec.BindEvents;
import toolkit.geo.Projection;
import toolkit.model.GeoClasses;
import toolkit.model.ModelRegistry;
import toolkit.model.RecursiveAttributes;
import toolkit.store.Store;
import toolkit.store.Txn;
import toolkit.transform.common.LineAuthorities;
import toolkit.transform.epip.Backfills;
import toolkit.transform.epip.Direction;
import toolkit.transform.epip.EpipCalendar;
import toolkit.transform.epip.EpipInterchange;
import toolkit.transform.epip.EpipJourneys;
import toolkit.transform.epip.EpipLines;
import toolkit.transform.epip.EpipLocations;
import toolkit.transform.epip.GeneratorDefaults;
import toolkit.transform.feedfix.AxisOrder;
import toolkit.util.Log;

public final class EpipToDb {
    private EpipToDb() {}

    /** Clone source into a new target store, then run the in-place EPIP phases on the target. */
    public static void cloneAndTransform(Path source, Path target, String format) throws Exception {
        long t0 = System.nanoTime();
        try (var src = toolkit.store.Stores.open(source, true);
             var dst = toolkit.store.Stores.create(target, format);
             var stx = src.roTxn(); var dtx = dst.rwTxn()) {
            // The clone and its commit happen in a single write transaction on the fresh target.
            dst.cloneFrom(src, stx, dtx, null, 0);
            dtx.commit();
        }
        Log.info("[epip] clone %s -> %s done (%.1f s)", source, target, Log.secs(t0));
        // This runs after the try block has closed both stores, so the in-place phases reopen the
        // target by path.
        inPlace(target, GeneratorDefaults.PRODUCTION);
        Log.info("[epip_db_to_db] done (%.1f s)", Log.secs(t0));
        Log.info("[epip] jvm peak rss %d kB", Log.peakRssKb());
        BindEvents.report("epip-db-to-db");
    }

    /** The inPlace phase chain (deembed, generators, repairEnsemble, strip-levelrefs, optional day-offset rewrite, resolve). */
    public static void inPlace(Path database, GeneratorDefaults generatorDefaults) throws Exception {
        // Baseline count before any phase runs.
        long unresolvedBefore = countUnresolved(database);
        // De-embedding runs first, so every later phase sees the calendar-embedded entities as
        // top-level objects.
        InPlace.runInPlace(EpipToDb::deembedServiceCalendarChildren,
                database, "epip-deembed-calendars", false);
        InPlace.runInPlace((db, txn) -> runGenerators(db, txn, generatorDefaults),
                database, "epip-generators", false);
        InPlace.runInPlace((db, txn) -> repairAndEnsemble(db, txn, generatorDefaults),
                database, "epip-repair-ensemble", false);
        InPlace.runInPlace(
                (db, txn) -> toolkit.transform.epip.EpipSanitize.stripOrphanLevelRefs(db, txn),
                database, "epip-strip-levelrefs", false);
        // Optional day-offset rewrite, switched on via DayOffsetRewrite.PROPERTY.
        if (toolkit.transform.feedfix.DayOffsetRewrite.ENABLED) {
            Log.info("[epip] %s=on -- running the day-offset rewrite (re-encodes the feed's "
                    + "after-midnight times; default is off)", toolkit.transform.feedfix.DayOffsetRewrite.PROPERTY);
            InPlace.runInPlace(toolkit.transform.feedfix.DayOffsetRewrite::apply,
                    database, "epip-day-offset-rewrite", false);
        }
        // Resolution runs once, after every phase including the optional rewrite.
        InPlace.resolveOnly(database, "epip-resolve");

        // The increase is clamped at zero. For example, 40 rows before and 55 after require 15,
        // while 40 before and 30 after count as 0.
        long unresolvedAfter = countUnresolved(database);
        Log.info("[epip] unresolved rows %,d -> %,d over the whole transform",
                unresolvedBefore, unresolvedAfter);
        // Only unresolved rows ADDED by the transform count; those inherited from the source are not flagged.
        toolkit.util.Strictness.require(toolkit.util.Strictness.UNRESOLVED_REFS, "unresolvedRefs",
                Math.max(0, unresolvedAfter - unresolvedBefore), "epip",
                "unresolved references were ADDED by the EPIP transform and not wired by phase E");
    }

    private static long countUnresolved(Path database) throws Exception {
        long n = 0;
        // Each count opens its own store and transaction on the path and counts rows by iterating
        // the full scan.
        try (var db = toolkit.store.Stores.open(database, true); var txn = db.roTxn()) {
            for (var ignored : db.scanUnresolved(txn)) n++;
        }
        return n;
    }

    /**
     * Insert every registered entity embedded in a ServiceCalendar as a top-level object,
     * walking the calendars lazily while inserting.
     */
    public static void deembedServiceCalendarChildren(Store db, Txn txn) {
        // The calendar scan starts on the first `hasNext`, so no calendar is read until
        // `insertAnyObjects` pulls.
        Iterator<Object> embedded = new Iterator<>() {
            Iterator<Object> calendars;
            Iterator<EntityStructure> current = java.util.Collections.emptyIterator();

            @Override
            public boolean hasNext() {
                if (calendars == null) {
                    calendars = db.iterOnlyObjects(txn, ServiceCalendar.class).iterator();
                }
                // The loop skips calendars whose registered embedded entities are empty, so
                // `hasNext` never reports an empty inner iterator.
                while (!current.hasNext()) {
                    if (!calendars.hasNext()) {
                        return false;
                    }
                    // Only embedded entities whose class simple name is registered in
                    // `ModelRegistry` are kept.
                    current = RecursiveAttributes.embeddedEntities(
                            calendars.next(), c -> ModelRegistry.isRegistered(c.getSimpleName())).iterator();
                }
                return true;
            }

            @Override
            public Object next() {
                if (!hasNext()) throw new java.util.NoSuchElementException();
                return current.next();
            }
        };
        db.insertAnyObjects(txn, embedded);
    }

    public static void runGenerators(Store db, Txn txn, GeneratorDefaults gd) {
        // Argument evaluation means each generator is built only after the previous generator's
        // output has been inserted into `txn`.
        db.insertAnyObjects(txn, LineAuthorities.backfillLineAuthorities(db, txn));
        db.insertAnyObjects(txn, EpipCalendar.epipServiceCalendar(db, txn, gd));
        db.insertAnyObjects(txn, EpipInterchange.epipServiceJourneyInterchange(db, txn, gd));
        db.insertAnyObjects(txn, EpipLines.epipLineGenerator(db, txn, gd));
        db.insertAnyObjects(txn, EpipLocations.inferLocationsFromQuayOrStopplaceAndApply(db, txn, gd));
        // Journeys are marshalled ahead of the insert.
        db.insertAnyObjects(txn,
                GenParallel.marshalAhead(EpipJourneys.epipServiceJourneyGenerator(db, txn, gd), "journeys"));
    }

    /** repair the interchange points, then run the ensemble transforms. */
    public static void repairAndEnsemble(Store db, Txn txn, GeneratorDefaults gd) {
        // The interchange repair is inserted before `runEnsemble` builds and runs its operations.
        db.insertAnyObjects(txn, EpipInterchange.epipRepairInterchangePoints(db, txn, gd));
        runEnsemble(db, txn, gd);
    }

    public static void runEnsemble(Store db, Txn txn, GeneratorDefaults gd) {
        // initialise the map
        Map<Class<?>, java.util.List<Ensemble.Operation>> ops = new java.util.LinkedHashMap<>();

        // configure the reprojection
        Ensemble.Operation reprojection =
                obj -> Projection.reprojectionChanged(obj, "urn:ogc:def:crs:EPSG::4326");
        // A single reprojection operation is shared by every geo class present in the store. For
        // `ServiceLink`, the axis-order operation is put at index 0, so it runs before any
        // reprojection added here.
        for (Class<?> geoClazz : db.dbNames(txn)) {
            if (GeoClasses.all().contains(geoClazz)) {
                ops.computeIfAbsent(geoClazz, k -> new java.util.ArrayList<>()).add(reprojection);
            }
        }

        // put axis order at the front of the ServiceLink operations
        ops.computeIfAbsent(ServiceLink.class, k -> new java.util.ArrayList<>()).add(0, AxisOrder.axisOrderOp(db, txn));

        // configure the direction inference
        Direction.InferDirections directions = Direction.inferDirectionsOp(gd);
        // Every operation in a class's list is applied to each object even after an earlier one
        // reports a change, so these backfills always run.
        ops.computeIfAbsent(ServiceJourneyPattern.class, k -> new java.util.ArrayList<>()).add(directions.op());
        ops.computeIfAbsent(ServiceJourney.class, k -> new java.util.ArrayList<>()).add(Backfills.serviceJourneyOperatorOp(db, txn));

        // configure the vehicle type operations
        ops.computeIfAbsent(VehicleType.class, k -> new java.util.ArrayList<>()).add(Backfills::vehicleTypeShortNameOp);

        // configure the quay operations
        ops.computeIfAbsent(StopPlace.class, k -> new java.util.ArrayList<>()).add(Backfills::quayNameOp);

        // apply the ensemble
        db.insertAnyObjects(txn, Ensemble.applyOperations(db, txn, ops));
        // The inferred directions are inserted as a separate batch, after the ensemble insert has
        // returned.
        db.insertAnyObjects(txn, directions.inferred().values().iterator());
        // Both reports run after all ensemble inserts.
        Projection.reportDropped("epip-db-to-db");
        AxisOrder.reportSwapped("epip-db-to-db");
    }
}
