package toolkit.geo;

import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jakarta.xml.bind.JAXBElement;

import noi.netex.gml.AbstractGeometryType;
import noi.netex.gml.AbstractRingPropertyType;
import noi.netex.gml.DirectPositionListType;
import noi.netex.gml.DirectPositionType;
import noi.netex.gml.LineStringType;
import noi.netex.gml.LinearRingType;
import noi.netex.gml.MultiSurfaceType;
import noi.netex.gml.PointPropertyType;
import noi.netex.gml.PolygonType;
import noi.netex.gml.SurfacePropertyType;
import noi.netex.model.LocationStructure;
import noi.netex.model.SimplePoint_VersionStructure;
import noi.netex.model.VersionOfObjectRefStructure;

import org.locationtech.proj4j.CRSFactory;
import org.locationtech.proj4j.CoordinateReferenceSystem;
import org.locationtech.proj4j.CoordinateTransform;
import org.locationtech.proj4j.CoordinateTransformFactory;
import org.locationtech.proj4j.ProjCoordinate;
import org.locationtech.proj4j.proj.LongLatProjection;

import toolkit.model.GeoClasses;
import toolkit.model.RecursiveAttributes;
import toolkit.util.Log;
import toolkit.util.Strictness;

/**
 * Reprojects every geometry of an object to one target CRS with proj4j.
 *
 * <p>A {@code Location} ends as {@code Longitude}/{@code Latitude}; a gml geometry keeps its
 * positions, written in the target's axis order (an EPSG geographic CRS is latitude first). A
 * geometry whose CRS is unknown or whose coordinates do not transform is dropped from its holder
 * and counted; a geometry with no {@code srsName} at all is left as it is.
 */
public final class Projection {

    private Projection() {}

    private static final CRSFactory CRS_FACTORY = new CRSFactory();
    private static final CoordinateTransformFactory TRANSFORMS = new CoordinateTransformFactory();
    /** EPSG code -> CRS; an unknown code maps to {@link #UNKNOWN}. */
    private static final Map<Integer, Object> CRS = new ConcurrentHashMap<>();
    private static final Object UNKNOWN = new Object();
    private static final Map<Long, CoordinateTransform> TRANSFORM_CACHE = new ConcurrentHashMap<>();
    /** The trailing code of an EPSG name: {@code EPSG:28992}, {@code urn:ogc:def:crs:EPSG::4326}, .../EPSG/0/4326. */
    private static final Pattern EPSG = Pattern.compile("(?i).*EPSG.*?(\\d+)\\s*$");
    /** Holder class -> its geometry properties (getter, setter). */
    private static final ClassValue<List<Method[]>> GEO_PROPERTIES = new ClassValue<>() {
        @Override
        protected List<Method[]> computeValue(Class<?> c) {
            List<Method[]> out = new ArrayList<>();
            for (Method g : c.getMethods()) {
                if (!g.getName().startsWith("get") || g.getParameterCount() != 0
                        || Modifier.isStatic(g.getModifiers())
                        || !GeoClasses.GEO_FIELD_TYPES.contains(g.getReturnType())) continue;
                try {
                    out.add(new Method[]{g, c.getMethod("set" + g.getName().substring(3), g.getReturnType())});
                } catch (NoSuchMethodException e) {
                    // A geometry without a setter cannot be dropped; it is still reprojected.
                    out.add(new Method[]{g, null});
                }
            }
            return out;
        }
    };

    private static final AtomicLong REPROJECTED = new AtomicLong();
    private static final AtomicLong DROPPED = new AtomicLong();

    /**
     * Reprojects every geometry in {@code obj}, at any depth, that is in another CRS than
     * {@code targetSrsName}, and sets its {@code srsName}. Returns true when anything changed,
     * a dropped geometry included.
     */
    public static boolean reprojectionChanged(Object obj, String targetSrsName) {
        Integer target = epsgCode(targetSrsName);
        if (target == null || !(crs(target) instanceof CoordinateReferenceSystem)) {
            throw new IllegalArgumentException("not a known EPSG target CRS: " + targetSrsName);
        }
        // The root is a holder too; walk visits only the nodes below it.
        List<Object> nodes = new ArrayList<>();
        nodes.add(obj);
        RecursiveAttributes.walk(obj, new RecursiveAttributes.Visitor() {
            @Override
            public void reference(VersionOfObjectRefStructure ref) {
            }

            @Override
            public void node(Object current) {
                nodes.add(current);
            }
        });
        var target1 = new Target(targetSrsName, target);
        Set<Object> done = Collections.newSetFromMap(new IdentityHashMap<>());
        Set<Object> emptied = Collections.newSetFromMap(new IdentityHashMap<>());
        boolean changed = false;
        for (Object node : nodes) {
            for (Method[] p : GEO_PROPERTIES.get(node.getClass())) {
                Object geo = invoke(p[0], node);
                if (geo == null || geo instanceof SimplePoint_VersionStructure || !done.add(geo)) continue;
                Result r = geometry(geo, target1);
                if (r == Result.SAME) continue;
                changed = true;
                if (r == Result.DROPPED && p[1] != null) {
                    invoke(p[1], node, (Object) null);
                    // A Centroid left without its Location goes too.
                    if (node instanceof SimplePoint_VersionStructure sp) emptied.add(sp);
                }
            }
        }
        if (!emptied.isEmpty()) {
            for (Object node : nodes) {
                for (Method[] p : GEO_PROPERTIES.get(node.getClass())) {
                    if (p[1] != null && emptied.contains(invoke(p[0], node))) invoke(p[1], node, (Object) null);
                }
            }
        }
        return changed;
    }

    /** Logs the reprojected and dropped counts since the last report; dropped output is refused when strict. */
    public static void reportDropped(String tag) {
        long n = DROPPED.getAndSet(0);
        Log.info("[%s] reprojection: %,d geometries reprojected, %,d dropped", tag, REPROJECTED.getAndSet(0), n);
        Strictness.require(Strictness.DROPPED_OUTPUT, "droppedOutput", n, tag,
                "geometries could not be reprojected (unknown CRS or coordinates) and were dropped");
    }

    /** The EPSG code an srsName names, or null. */
    public static Integer epsgCode(String srsName) {
        if (srsName == null) return null;
        Matcher m = EPSG.matcher(srsName);
        if (!m.matches()) return null;
        try {
            return Integer.valueOf(m.group(1));
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /** Whether the EPSG CRS is geographic, so that its gml positions are latitude first. */
    public static boolean latitudeFirst(int code) {
        return crs(code) instanceof CoordinateReferenceSystem c && c.getProjection() instanceof LongLatProjection;
    }

    private enum Result { SAME, CHANGED, DROPPED }

    private record Target(String srsName, int code) {}

    private static Result geometry(Object geo, Target t) {
        Result r = geo instanceof LocationStructure loc ? location(loc, t)
                : geo instanceof AbstractGeometryType g ? gml(g, t) : Result.SAME;
        if (r == Result.DROPPED) DROPPED.incrementAndGet();
        else if (r == Result.CHANGED) REPROJECTED.incrementAndGet();
        return r;
    }

    /**
     * A Location: a gml pos becomes Longitude/Latitude (a pos again for a projected target);
     * Longitude/Latitude are WGS84 already and only take the target srsName.
     */
    private static Result location(LocationStructure loc, Target t) {
        DirectPositionType pos = loc.getPos();
        String srs = loc.getSrsName() != null ? loc.getSrsName() : pos != null ? pos.getSrsName() : null;
        if (pos == null || pos.getValue().isEmpty()) {
            if (srs == null || srs.equals(t.srsName())) return Result.SAME;
            loc.setSrsName(t.srsName());
            return Result.CHANGED;
        }
        if (srs == null) return Result.SAME;
        double[] xy = transform(pos.getValue(), dimension(pos.getSrsDimension()), srs, t.code());
        if (xy == null) return Result.DROPPED;
        if (latitudeFirst(t.code())) {
            loc.setLongitude(BigDecimal.valueOf(round(xy[0])));
            loc.setLatitude(BigDecimal.valueOf(round(xy[1])));
            loc.setPos(null);
        } else {
            pos.getValue().clear();
            pos.getValue().add(round(xy[0]));
            pos.getValue().add(round(xy[1]));
            pos.setSrsDimension(null);
            if (pos.getSrsName() != null) pos.setSrsName(t.srsName());
        }
        loc.setSrsName(t.srsName());
        return Result.CHANGED;
    }

    /**
     * Rewrites every position list of a gml geometry in place, in the target's axis order, and
     * points every srsName in it at the target. Lists with no srsName anywhere above them are left.
     */
    private static Result gml(AbstractGeometryType geo, Target t) {
        List<List<Double>> lists = new ArrayList<>();
        List<String> srsNames = new ArrayList<>();
        List<Integer> dims = new ArrayList<>();
        List<Runnable> retarget = new ArrayList<>();
        collect(geo, null, lists, srsNames, dims, retarget, t.srsName());
        boolean any = false;
        for (String s : srsNames) any |= s != null && !s.equals(t.srsName());
        if (!any) return Result.SAME;
        boolean latFirst = latitudeFirst(t.code());
        List<double[]> out = new ArrayList<>();
        for (int i = 0; i < lists.size(); i++) {
            if (srsNames.get(i) == null) { out.add(null); continue; }
            double[] xy = transform(lists.get(i), dims.get(i), srsNames.get(i), t.code());
            if (xy == null) return Result.DROPPED;
            out.add(xy);
        }
        // Written only once every list transformed, so a dropped geometry is never half done.
        for (int i = 0; i < lists.size(); i++) {
            if (out.get(i) == null) continue;
            List<Double> l = lists.get(i);
            l.clear();
            double[] xy = out.get(i);
            for (int j = 0; j < xy.length; j += 2) {
                l.add(round(latFirst ? xy[j + 1] : xy[j]));
                l.add(round(latFirst ? xy[j] : xy[j + 1]));
            }
        }
        retarget.forEach(Runnable::run);
        geo.setSrsName(t.srsName());
        return Result.CHANGED;
    }

    /** Gathers the position lists of a gml geometry with the srsName each inherits. */
    private static void collect(Object geo, String srs, List<List<Double>> lists, List<String> srsNames,
            List<Integer> dims, List<Runnable> retarget, String target) {
        if (geo instanceof AbstractGeometryType g) {
            srs = srs(g.getSrsName(), srs);
            if (g.getSrsName() != null) retarget.add(() -> g.setSrsName(target));
            if (g.getSrsDimension() != null) retarget.add(() -> g.setSrsDimension(null));
        }
        if (geo instanceof LineStringType ls) {
            positions(ls.getPosOrPointProperty(), ls.getPosList(), srs, lists, srsNames, dims, retarget, target);
        } else if (geo instanceof LinearRingType lr) {
            positions(lr.getPosOrPointProperty(), lr.getPosList(), srs, lists, srsNames, dims, retarget, target);
        } else if (geo instanceof PolygonType pg) {
            List<AbstractRingPropertyType> rings = new ArrayList<>(pg.getInterior());
            if (pg.getExterior() != null) rings.add(0, pg.getExterior());
            for (AbstractRingPropertyType r : rings) {
                if (r.getAbstractRing() != null) collect(r.getAbstractRing().getValue(), srs, lists, srsNames, dims, retarget, target);
            }
        } else if (geo instanceof MultiSurfaceType ms) {
            for (SurfacePropertyType sp : ms.getSurfaceMember()) {
                if (sp.getAbstractSurface() != null) collect(sp.getAbstractSurface().getValue(), srs, lists, srsNames, dims, retarget, target);
            }
            if (ms.getSurfaceMembers() != null) {
                for (JAXBElement<?> e : ms.getSurfaceMembers().getAbstractSurface()) {
                    collect(e.getValue(), srs, lists, srsNames, dims, retarget, target);
                }
            }
        }
    }

    private static void positions(List<Object> posOrPoint, DirectPositionListType posList, String srs,
            List<List<Double>> lists, List<String> srsNames, List<Integer> dims, List<Runnable> retarget, String target) {
        if (posList != null) {
            lists.add(posList.getValue());
            srsNames.add(srs(posList.getSrsName(), srs));
            dims.add(dimension(posList.getSrsDimension()));
            if (posList.getSrsName() != null) retarget.add(() -> posList.setSrsName(target));
            if (posList.getSrsDimension() != null) retarget.add(() -> posList.setSrsDimension(null));
        }
        for (Object o : posOrPoint) {
            DirectPositionType pos = o instanceof DirectPositionType p ? p
                    : o instanceof PointPropertyType pp && pp.getPoint() != null ? pp.getPoint().getPos() : null;
            if (pos == null) continue;
            lists.add(pos.getValue());
            srsNames.add(srs(pos.getSrsName(), srs));
            dims.add(dimension(pos.getSrsDimension()));
            if (pos.getSrsName() != null) retarget.add(() -> pos.setSrsName(target));
            if (pos.getSrsDimension() != null) retarget.add(() -> pos.setSrsDimension(null));
        }
    }

    private static String srs(String own, String inherited) {
        return own != null ? own : inherited;
    }

    private static int dimension(BigInteger d) {
        return d == null ? 2 : d.intValue();
    }

    /**
     * Transforms positions written in {@code srs} (latitude first for a geographic EPSG CRS) to
     * {@code toCode}, as x/lon, y/lat pairs (a third ordinate is dropped); null when they cannot be.
     */
    private static double[] transform(List<Double> values, int dim, String srs, int toCode) {
        Integer from = epsgCode(srs);
        if (from == null || dim < 2 || values.isEmpty() || values.size() % dim != 0) return null;
        CoordinateTransform ct = transformFor(from, toCode);
        if (ct == null) return null;
        boolean latFirst = latitudeFirst(from);
        double[] out = new double[values.size() / dim * 2];
        ProjCoordinate src = new ProjCoordinate(), dst = new ProjCoordinate();
        for (int i = 0, j = 0; i < values.size(); i += dim, j += 2) {
            Double a = values.get(i), b = values.get(i + 1);
            if (a == null || b == null) return null;
            src.x = latFirst ? b : a;
            src.y = latFirst ? a : b;
            try {
                ct.transform(src, dst);
            } catch (RuntimeException e) {
                return null;
            }
            if (!Double.isFinite(dst.x) || !Double.isFinite(dst.y)) return null;
            out[j] = dst.x;
            out[j + 1] = dst.y;
        }
        return out;
    }

    private static CoordinateTransform transformFor(int from, int to) {
        long key = ((long) from << 32) | (to & 0xffffffffL);
        CoordinateTransform ct = TRANSFORM_CACHE.get(key);
        if (ct != null) return ct;
        if (!(crs(from) instanceof CoordinateReferenceSystem f) || !(crs(to) instanceof CoordinateReferenceSystem t)) return null;
        ct = TRANSFORMS.createTransform(f, t);
        TRANSFORM_CACHE.put(key, ct);
        return ct;
    }

    private static Object crs(int code) {
        return CRS.computeIfAbsent(code, c -> {
            try {
                return CRS_FACTORY.createFromName("EPSG:" + c);
            } catch (RuntimeException e) {
                return UNKNOWN;
            }
        });
    }

    private static double round(double d) {
        // Seven decimals of a degree are about a centimetre.
        return Math.round(d * 1e7) / 1e7;
    }

    private static Object invoke(Method m, Object target, Object... args) {
        try {
            return m.invoke(target, args);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(m + " failed", e);
        }
    }
}
