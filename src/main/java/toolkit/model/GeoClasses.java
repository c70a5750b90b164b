package toolkit.model;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

import noi.netex.gml.LineStringType;
import noi.netex.gml.MultiSurfaceType;
import noi.netex.gml.PolygonType;
import noi.netex.model.LocationStructure;
import noi.netex.model.SimplePoint_VersionStructure;

/**
 * The registered model classes that carry a geometry field.
 */
public final class GeoClasses {

    /** The geometry field types. */
    public static final Set<Class<?>> GEO_FIELD_TYPES = Set.of(
        LocationStructure.class,
        SimplePoint_VersionStructure.class,
        LineStringType.class,
        PolygonType.class,
        MultiSurfaceType.class);

    private static volatile Set<Class<?>> all;

    private GeoClasses() {}

    /**
     * Every registered model class that declares a geometry-typed field,
     * itself or through a superclass. Computed once.
     */
    public static Set<Class<?>> all() {
        Set<Class<?>> result = all;
        if (result == null) {
            synchronized (GeoClasses.class) {
                result = all;
                if (result == null) {
                    Set<Class<?>> out = new LinkedHashSet<>();
                    for (Class<?> c : ModelRegistry.classes()) {
                        if (GEO_FIELD_TYPES.contains(c)) continue; // the types AS classes
                        if (carriesGeoField(c)) out.add(c);
                    }
                    all = result = Collections.unmodifiableSet(out);
                }
            }
        }
        return result;
    }

    /** Whether {@code clazz} or a superclass declares a geometry-typed field. */
    private static boolean carriesGeoField(Class<?> clazz) {
        for (Class<?> c = clazz; c != null && c != Object.class; c = c.getSuperclass())
            for (Field f : c.getDeclaredFields())
                if (!Modifier.isStatic(f.getModifiers())
                        && GEO_FIELD_TYPES.contains(f.getType()))
                    return true;
        return false;
    }
}
