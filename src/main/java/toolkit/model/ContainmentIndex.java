package toolkit.model;

import jakarta.xml.bind.JAXBElement;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlElementRef;
import jakarta.xml.bind.annotation.XmlElementRefs;
import jakarta.xml.bind.annotation.XmlElements;

import java.lang.reflect.Field;
import java.lang.reflect.GenericArrayType;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.lang.reflect.WildcardType;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/**
 * Which model classes transitively contain certain other model classes
 * through their declared JAXB children.
 *
 * <p>Reachability goes through any number of abstract bridges: a class
 * contains a target at any depth if its declared children reach it,
 * even via {@code Wrapper -> Abstract -> Concrete}.
 *
 * <p>Children are harvested from declared fields and their JAXB
 * annotations only; {@code @XmlElementRef} resolves by element name
 * through {@link ModelRegistry}. Abstract classes expand to their
 * concrete subclasses.
 */
public final class ContainmentIndex {

    private ContainmentIndex() {}

    private static final String MODEL_PKG = ModelRegistry.MODEL_PKG;

    /** Per-class model types reachable through one JAXB edge. Computed once. */
    private static final ClassValue<Set<Class<?>>> DIRECT = new ClassValue<Set<Class<?>>>() {
        @Override protected Set<Class<?>> computeValue(Class<?> type) {
            Set<Class<?>> out = new LinkedHashSet<>();
            for (Class<?> c = type; c != null && c != Object.class; c = c.getSuperclass()) {
                for (Field f : c.getDeclaredFields()) {
                    if (Modifier.isStatic(f.getModifiers())) continue;
                    harvestType(f.getGenericType(), out);
                    XmlElements els = f.getAnnotation(XmlElements.class);
                    if (els != null) for (XmlElement e : els.value()) addWithExpansion(e.type(), out);
                    XmlElement el = f.getAnnotation(XmlElement.class);
                    if (el != null) addWithExpansion(el.type(), out);
                    XmlElementRef er = f.getAnnotation(XmlElementRef.class);
                    if (er != null) addByElementName(er.name(), out);
                    XmlElementRefs ers = f.getAnnotation(XmlElementRefs.class);
                    if (ers != null) for (XmlElementRef e : ers.value()) addByElementName(e.name(), out);
                }
            }
            return out;
        }
    };

    private static void harvestType(Type t, Set<Class<?>> out) {
        if (t instanceof Class<?> c) {
            addWithExpansion(c, out);
        } else if (t instanceof ParameterizedType p) {
            if (p.getRawType() instanceof Class<?> raw) addWithExpansion(raw, out);
            for (Type a : p.getActualTypeArguments()) harvestType(a, out);
        } else if (t instanceof WildcardType w) {
            for (Type b : w.getUpperBounds()) harvestType(b, out);
        } else if (t instanceof GenericArrayType g) {
            harvestType(g.getGenericComponentType(), out);
        }
    }

    private static void addWithExpansion(Class<?> c, Set<Class<?>> out) {
        if (c == null || !isModel(c)) return;
        if (Modifier.isAbstract(c.getModifiers()))
            out.addAll(ModelRegistry.concreteSubclasses(c));
        else
            out.add(c);
    }

    private static void addByElementName(String name, Set<Class<?>> out) {
        if (name == null || name.isEmpty()) return;
        Class<?> c = ModelRegistry.classForName(name);
        if (c != null) addWithExpansion(c, out);
    }

    private static boolean isModel(Class<?> c) {
        return c.getPackageName().equals(MODEL_PKG)
            && !c.isEnum() && !c.isInterface()
            && c != JAXBElement.class;
    }

    /**
     * For every {@code clazz} in {@code classes}, the subset of
     * {@code scopeClasses} it transitively contains. Keys are scope
     * classes; values are the carriers (concrete model classes).
     * Abstract classes in {@code classes} are skipped.
     */
    public static Map<Class<?>, Set<Class<?>>> collect(Iterable<Class<?>> classes, Set<Class<?>> scopeClasses) {
        Map<Class<?>, Set<Class<?>>> index = new HashMap<>();
        Map<Class<?>, Set<Class<?>>> closureCache = new HashMap<>();
        for (Class<?> clazz : classes) {
            if (!isModel(clazz) || Modifier.isAbstract(clazz.getModifiers())) continue;
            Set<Class<?>> contained = closureCache.computeIfAbsent(clazz, ContainmentIndex::closure);
            for (Class<?> m : scopeClasses)
                if (contained.contains(m))
                    index.computeIfAbsent(m, k -> new HashSet<>()).add(clazz);
        }
        return index;
    }

    /** Forward closure over DIRECT: every model class reachable from {@code root}. */
    private static Set<Class<?>> closure(Class<?> root) {
        Set<Class<?>> seen = new HashSet<>();
        Deque<Class<?>> stack = new ArrayDeque<>();
        for (Class<?> c : DIRECT.get(root))
            if (seen.add(c)) stack.push(c);
        while (!stack.isEmpty()) {
            Class<?> c = stack.pop();
            for (Class<?> d : DIRECT.get(c))
                if (seen.add(d)) stack.push(d);
        }
        return seen;
    }
}
