package toolkit.model;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Predicate;

import jakarta.xml.bind.JAXBElement;

import noi.netex.model.EntityStructure;
import noi.netex.model.VersionOfObjectRefStructure;

/**
 * A reflective walk over model beans: every model object below a root, through fields, lists
 * and {@link JAXBElement} values, in document order (superclass fields first, then each class's
 * fields as declared).
 */
public final class RecursiveAttributes {

    private RecursiveAttributes() {}

    /** What a walk calls back. Both methods do nothing unless overridden. */
    public abstract static class Visitor {
        /** Called for each model object below the root, before its children are read. */
        public void node(Object current) {}

        /** Called for each reference met, after {@link #node} on it. */
        public void reference(VersionOfObjectRefStructure ref) {}
    }

    /** One reference found in an object, as the live (mutable) ref object. */
    public record Ref(VersionOfObjectRefStructure refObject) {}

    private static final Map<Class<?>, Field[]> FIELDS = new ConcurrentHashMap<>();

    /**
     * Visits every model object below {@code root}, never {@code root} itself. A node's
     * children are read after {@code node} returns, and lists are walked over a copy, so the
     * visitor may edit or remove the children of the node it is on.
     */
    public static void walk(Object root, Visitor v) {
        if (root == null) return;
        children(root, v);
    }

    /** Every reference at any depth of {@code root}, in document order. */
    public static List<Ref> references(Object root) {
        List<Ref> out = new ArrayList<>();
        walk(root, new Visitor() {
            @Override
            public void reference(VersionOfObjectRefStructure ref) {
                out.add(new Ref(ref));
            }
        });
        return out;
    }

    /** The entities nested at any depth below {@code root} (not root) whose class passes {@code include}. */
    public static Iterable<EntityStructure> embeddedEntities(Object root, Predicate<Class<?>> include) {
        List<EntityStructure> out = new ArrayList<>();
        walk(root, new Visitor() {
            @Override
            public void node(Object current) {
                if (current instanceof EntityStructure e && include.test(e.getClass())) out.add(e);
            }
        });
        return out;
    }

    /** The target's simple name of a reference class: {@code XRefStructure} or {@code XRef} gives {@code X}. */
    public static String deriveTargetName(Class<?> refType) {
        String n = refType.getSimpleName();
        if (n.endsWith("RefStructure")) return n.substring(0, n.length() - "RefStructure".length());
        if (n.endsWith("Ref")) return n.substring(0, n.length() - "Ref".length());
        return n;
    }

    private static void visit(Object value, Visitor v) {
        if (value == null) return;
        if (value instanceof JAXBElement<?> el) {
            visit(el.getValue(), v);
        } else if (value instanceof Collection<?> c) {
            // A copy, so the visitor may remove entries from the live list.
            for (Object o : c.toArray()) visit(o, v);
        } else if (isModel(value.getClass())) {
            v.node(value);
            if (value instanceof VersionOfObjectRefStructure ref) v.reference(ref);
            children(value, v);
        }
    }

    private static void children(Object obj, Visitor v) {
        try {
            for (Field f : FIELDS.computeIfAbsent(obj.getClass(), RecursiveAttributes::fields)) {
                visit(f.get(obj), v);
            }
        } catch (IllegalAccessException e) {
            throw new IllegalStateException("cannot walk " + obj.getClass().getName(), e);
        }
    }

    private static boolean isModel(Class<?> c) {
        return !c.isEnum() && c.getName().startsWith("noi.netex.") && !c.getName().startsWith("noi.netex.time.");
    }

    /** The fields that can hold model objects, superclass first, in declaration order. */
    private static Field[] fields(Class<?> cls) {
        List<Class<?>> chain = new ArrayList<>();
        for (Class<?> c = cls; c != null && c != Object.class; c = c.getSuperclass()) chain.add(0, c);
        List<Field> out = new ArrayList<>();
        for (Class<?> c : chain) {
            for (Field f : c.getDeclaredFields()) {
                if (Modifier.isStatic(f.getModifiers())) continue;
                Class<?> t = f.getType();
                boolean holder = t == Object.class || Collection.class.isAssignableFrom(t)
                        || JAXBElement.class.isAssignableFrom(t) || isModel(t);
                if (!holder) continue;
                f.setAccessible(true);
                out.add(f);
            }
        }
        return out.toArray(new Field[0]);
    }
}
