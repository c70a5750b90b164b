package toolkit.codec;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import jakarta.xml.bind.Marshaller;
import jakarta.xml.bind.annotation.XmlAttribute;
import jakarta.xml.bind.annotation.XmlElement;

/**
 * The omit-default marshal rule (capability {@code schema-defaults}): an attribute whose value
 * equals its schema default, and an empty {@code <DaysOfWeek/>}, are not materialised.
 */
public final class SchemaDefaults {

    private SchemaDefaults() {}

    /** Per class: the attribute fields that have a default, their defaults, and the DaysOfWeek list fields. */
    private record Plan(List<Field> attrs, List<Object> defaults, List<Field> daysOfWeek) {}

    private static final Map<Class<?>, Plan> PLANS = new ConcurrentHashMap<>();

    /**
     * Before each object is marshalled: an attribute field equal to the value its getter returns
     * when the field is null (the schema default) is set to null; an empty DaysOfWeek list is
     * set to null. The getters still return the same values afterwards.
     */
    public static final Marshaller.Listener LISTENER = new Marshaller.Listener() {
        @Override
        public void beforeMarshal(Object source) {
            if (source == null || !source.getClass().getName().startsWith("noi.netex.")) return;
            Plan p = PLANS.computeIfAbsent(source.getClass(), SchemaDefaults::plan);
            try {
                for (int i = 0; i < p.attrs.size(); i++) {
                    Field f = p.attrs.get(i);
                    Object v = f.get(source);
                    if (v != null && v.equals(p.defaults.get(i))) f.set(source, null);
                }
                for (Field f : p.daysOfWeek) {
                    if (f.get(source) instanceof List<?> l && l.isEmpty()) f.set(source, null);
                }
            } catch (IllegalAccessException e) {
                throw new IllegalStateException("schema defaults on " + source.getClass().getName(), e);
            }
        }
    };

    private static Plan plan(Class<?> cls) {
        List<Field> attrs = new ArrayList<>();
        List<Object> defaults = new ArrayList<>();
        List<Field> days = new ArrayList<>();
        // A fresh instance has every field null, so its getters answer the schema defaults.
        Object blank;
        try {
            blank = cls.getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            return new Plan(attrs, defaults, days);
        }
        for (Class<?> c = cls; c != null && c != Object.class; c = c.getSuperclass()) {
            for (Field f : c.getDeclaredFields()) {
                if (Modifier.isStatic(f.getModifiers())) continue;
                if (f.isAnnotationPresent(XmlAttribute.class) && !f.getType().isPrimitive()) {
                    Method g = getter(cls, f);
                    if (g == null) continue;
                    Object def;
                    try {
                        def = g.invoke(blank);
                    } catch (ReflectiveOperationException e) {
                        continue;
                    }
                    if (def == null) continue;
                    f.setAccessible(true);
                    attrs.add(f);
                    defaults.add(def);
                } else if (List.class.isAssignableFrom(f.getType())) {
                    XmlElement e = f.getAnnotation(XmlElement.class);
                    if (e != null && "DaysOfWeek".equals(e.name())) {
                        f.setAccessible(true);
                        days.add(f);
                    }
                }
            }
        }
        return new Plan(attrs, defaults, days);
    }

    private static Method getter(Class<?> cls, Field f) {
        String n = Character.toUpperCase(f.getName().charAt(0)) + f.getName().substring(1);
        for (String prefix : new String[] {"get", "is"}) {
            try {
                Method m = cls.getMethod(prefix + n);
                if (m.getParameterCount() == 0) return m;
            } catch (NoSuchMethodException e) {
                // try the next prefix
            }
        }
        return null;
    }
}
