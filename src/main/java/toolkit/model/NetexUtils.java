package toolkit.model;

import java.lang.reflect.Method;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import noi.netex.model.Codespace;
import noi.netex.model.OrderedVersionOfObjectRefStructure;
import noi.netex.model.VersionOfObjectRefStructure;

/**
 * Reflection helpers over the model: building refs to entities and
 * projecting one model object onto another class. Ref classes are found
 * by naming convention ({@code <Name>Ref} or {@code <Name>RefStructure});
 * method lookups are memoized per class and name.
 */
public final class NetexUtils {

    /** Package prefix of the model classes these helpers handle. */
    private static final String MODEL_PKG = ModelRegistry.MODEL_PKG + ".";

    /** Sentinel for a method name that resolves to no method, so a
     *  miss is memoizable like a hit and {@link #method} stays
     *  null-tolerant behind the same cache. */
    private static final Method NO_SUCH_METHOD;
    static {
        try { NO_SUCH_METHOD = NetexUtils.class.getDeclaredMethod("noSuchMethodSentinel"); }
        catch (NoSuchMethodException e) { throw new ExceptionInInitializerError(e); }
    }

    /** class -> (method name -> no-arg method). */
    private static final ConcurrentHashMap<Class<?>, ConcurrentHashMap<String, Method>> METHODS = new ConcurrentHashMap<>();
    /** class -> (property suffix -> source getter, get-then-is). */
    private static final ConcurrentHashMap<Class<?>, ConcurrentHashMap<String, Method>> SOURCE_GETTERS = new ConcurrentHashMap<>();
    /** Entity class -> ref class (or ClassNotFoundException to throw). */
    private static final ConcurrentHashMap<Class<?>, Object> REF_CLASSES = new ConcurrentHashMap<>();
    private static final ConcurrentHashMap<Class<?>, TargetPlan> TARGET_PLANS = new ConcurrentHashMap<>();

    private NetexUtils() {}

    public static String getId(Codespace codespace, Class<?> clazz, String id) {
        return codespace.getXmlns() + ":" + clazz.getSimpleName() + ":" + id.replace(":", "-");
    }

    /**
     * Build a reference from a bare id and version.
     */
    public static <T extends VersionOfObjectRefStructure> T getFakeRef(String id, Class<T> refClass, String version) {
        if (id == null) throw new IllegalArgumentException("A reference must start with a valid id");
        T ref = newRef(refClass);
        ref.setRef(id);
        ref.setVersion(version);
        return ref;
    }

    /**
     * Build a reference to an entity, with the ref class found by naming convention.
     */
    public static VersionOfObjectRefStructure getRef(Object obj) {
        Class<?> objClass = obj.getClass();
        Object looked = REF_CLASSES.get(objClass);
        if (looked == null)
            looked = REF_CLASSES.computeIfAbsent(objClass, NetexUtils::refClassOf);
        // A failed lookup is memoized and thrown only when a ref is asked for.
        if (looked instanceof ClassNotFoundException cnf)
            throw new IllegalArgumentException("No ref class for " + objClass.getSimpleName(), cnf);
        Class<? extends VersionOfObjectRefStructure> rc = (Class<? extends VersionOfObjectRefStructure>) looked;
        return getRef(obj, rc);
    }

    /**
     * Build a reference of the given class to an entity.
     */
    public static <T extends VersionOfObjectRefStructure> T getRef(Object obj, Class<T> refClass) {
        if (obj == null)
            throw new IllegalArgumentException("A reference must be made from an existing object.");

        T ref = newRef(refClass);
        // Prefer the id; fall back to the ref of an object that is itself a reference.
        Method getId = method(obj.getClass(), "getId");
        if (getId != null) {
            String id = (String) invoke(getId, obj);
            if (id == null) throw new IllegalStateException("Object does not have an id");
            ref.setRef(id);
        } else {
            Method getRef = method(obj.getClass(), "getRef");
            if (getRef == null)
                throw new IllegalArgumentException("Object does not have an id or ref");
            String r = (String) invoke(getRef, obj);
            if (r == null) throw new IllegalStateException("Object does not have a ref");
            ref.setRef(r);
        }
        Method getOrder = method(obj.getClass(), "getOrder");
        if (ref instanceof OrderedVersionOfObjectRefStructure ordered && getOrder != null)
            ordered.setOrder((BigInteger) invoke(getOrder, obj));
        Method getVersion = method(obj.getClass(), "getVersion");
        ref.setVersion(getVersion != null ? (String) invoke(getVersion, obj) : null);

        String name = obj.getClass().getSimpleName();
        if (name.endsWith("RefStructure")) name = name.replace("RefStructure", "Ref");
        if (!refClass.getSimpleName().startsWith(name))
            ref.setNameOfRefClass(name);
        return ref;
    }

    /**
     * Copy the general value properties of source to create an instance
     * of the target class.
     */
    public static <T> T project(Object source, Class<T> targetClass, Map<String, Object> overrides) {
        T target;
        try { target = targetClass.getDeclaredConstructor().newInstance(); }
        catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException("Cannot instantiate " + targetClass.getName(), e);
        }
        TargetPlan plan = plan(targetClass);
        Map<String, Method> setters = plan.setters();
        Class<?> sourceClass = source.getClass();

        // First pass: copy settable properties whose value fits the setter.
        for (int i = 0; i < plan.writable().length; i++) {
            Method setter = plan.writable()[i];
            Method getter = sourceGetter(sourceClass, plan.writableSuffix()[i]);
            if (getter == null) continue;
            Object value = invoke(getter, source);
            if (value == null) continue;
            Class<?> param = plan.writableParam()[i];
            if (param.isInstance(value)) invoke(setter, target, value);
        }

        // Second pass: collections should not be null, either leave them
        // empty or copy source contents over.
        for (int i = 0; i < plan.listGetters().length; i++) {
            Method m = plan.listGetters()[i];
            Method getter = sourceGetter(sourceClass, plan.listSuffix()[i]);
            if (getter == null || !List.class.isAssignableFrom(getter.getReturnType())) continue;
            List<?> src = (List<?>) invoke(getter, source);
            if (src == null || src.isEmpty()) continue;
            List<Object> dst = (List<Object>) invoke(m, target);
            dst.addAll(src);
        }

        // Third pass: rename the class segment of the copied id.
        Method setId = setters.get("id");
        Method getIdT = method(targetClass, "getId");
        if (setId != null && getIdT != null) {
            String id = (String) invoke(getIdT, target);
            if (id != null)
                invoke(setId, target, id.replace(":" + source.getClass().getSimpleName() + ":",
                                                 ":" + targetClass.getSimpleName() + ":"));
        }

        // Fourth pass: apply overrides; an unknown property is a caller error.
        if (overrides != null) {
            for (Map.Entry<String, Object> e : overrides.entrySet()) {
                Method setter = setters.get(e.getKey());
                if (setter == null)
                    throw new IllegalArgumentException("No property '" + e.getKey() + "' on " + targetClass.getSimpleName());
                invoke(setter, target, e.getValue());
            }
        }
        return target;
    }

    /**
     * Project without overrides.
     */
    public static <T> T project(Object source, Class<T> targetClass) {
        return project(source, targetClass, null);
    }

    /** Placeholder target for {@link #NO_SUCH_METHOD}. */
    private static void noSuchMethodSentinel() {}

    /** The ref class for an entity class, or the lookup failure to throw
     *  lazily. Evaluated at most once per class. */
    private static Object refClassOf(Class<?> objClass) {
        String base = MODEL_PKG + objClass.getSimpleName();
        try { return Class.forName(base + "Ref"); }
        catch (ClassNotFoundException e) {
            try { return Class.forName(base + "RefStructure"); }
            catch (ClassNotFoundException e2) { return e2; }
        }
    }

    /**
     * The reflectively discovered binding surface of a project target class, in
     * the form {@link #project} walks, computed once per target: the setters
     * with their property suffixes and parameter types, and the {@code List}
     * getters that have no setter.
     */
    private record TargetPlan(Map<String, Method> setters,
                              Method[] writable, String[] writableSuffix, Class<?>[] writableParam,
                              Method[] listGetters, String[] listSuffix) {}

    private static TargetPlan plan(Class<?> targetClass) {
        TargetPlan p = TARGET_PLANS.get(targetClass);
        if (p == null) p = TARGET_PLANS.computeIfAbsent(targetClass, NetexUtils::buildPlan);
        return p;
    }

    private static TargetPlan buildPlan(Class<?> targetClass) {
        Map<String, Method> setters = new HashMap<>();
        for (Method m : targetClass.getMethods())
            if (m.getName().startsWith("set") && m.getParameterCount() == 1)
                setters.put(decap(m.getName().substring(3)), m);

        List<Method> writable = new ArrayList<>();
        List<String> writableSuffix = new ArrayList<>();
        List<Class<?>> writableParam = new ArrayList<>();
        for (Map.Entry<String, Method> e : setters.entrySet()) {
            writable.add(e.getValue());
            writableSuffix.add(e.getValue().getName().substring(3));
            writableParam.add(e.getValue().getParameterTypes()[0]);
        }

        List<Method> listGetters = new ArrayList<>();
        List<String> listSuffix = new ArrayList<>();
        for (Method m : targetClass.getMethods()) {
            if (!m.getName().startsWith("get") || m.getParameterCount() != 0) continue;
            if (!List.class.isAssignableFrom(m.getReturnType())) continue;
            // Lists with a setter are already copied in the first pass.
            if (setters.containsKey(decap(m.getName().substring(3)))) continue;
            listGetters.add(m);
            listSuffix.add(m.getName().substring(3));
        }

        return new TargetPlan(Collections.unmodifiableMap(setters),
            writable.toArray(new Method[0]), writableSuffix.toArray(new String[0]),
            writableParam.toArray(new Class[0]),
            listGetters.toArray(new Method[0]), listSuffix.toArray(new String[0]));
    }

    // ---- reflective converters ----------------------------------------

    /** Instantiate a ref class; never null. */
    private static <T> T newRef(Class<T> refClass) {
        try {
            return refClass.getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException("Cannot instantiate ref class " + refClass.getName(), e);
        }
    }

    /** Public no-arg method lookup, memoized by class and name; missing
     *  methods cache as {@link #NO_SUCH_METHOD} and return null. */
    public static Method method(Class<?> clazz, String name) {
        ConcurrentHashMap<String, Method> byName = METHODS.get(clazz);
        if (byName == null)
            byName = METHODS.computeIfAbsent(clazz, c -> new ConcurrentHashMap<>());
        Method m = byName.get(name);
        if (m == null) {
            try {
                m = clazz.getMethod(name);
            } catch (NoSuchMethodException e) {
                m = NO_SUCH_METHOD;
            }
            byName.put(name, m);
        }
        return m == NO_SUCH_METHOD ? null : m;
    }

    /** Source-property getter for a {@code get}/{@code is} suffix,
     *  memoized by class and suffix, with the misses cached too. */
    private static Method sourceGetter(Class<?> clazz, String suffix) {
        ConcurrentHashMap<String, Method> bySuffix = SOURCE_GETTERS.get(clazz);
        if (bySuffix == null)
            bySuffix = SOURCE_GETTERS.computeIfAbsent(clazz, c -> new ConcurrentHashMap<>());
        Method m = bySuffix.get(suffix);
        if (m == null) {
            m = method(clazz, "get" + suffix);
            if (m == null) m = method(clazz, "is" + suffix);
            bySuffix.put(suffix, m != null ? m : NO_SUCH_METHOD);
            return m;
        }
        return m == NO_SUCH_METHOD ? null : m;
    }

    private static String decap(String s) {
        return s.isEmpty() ? s : Character.toLowerCase(s.charAt(0)) + s.substring(1);
    }

    private static Object invoke(Method m, Object obj, Object... args) {
        try {
            return m.invoke(obj, args);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(m + " failed", e);
        }
    }
}
