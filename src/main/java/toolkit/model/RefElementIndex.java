package toolkit.model;

import jakarta.xml.bind.JAXBElement;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlElementDecl;
import jakarta.xml.bind.annotation.XmlElementRef;
import jakarta.xml.bind.annotation.XmlElementRefs;
import jakarta.xml.bind.annotation.XmlElements;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.lang.reflect.WildcardType;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import noi.netex.model.VersionOfObjectRefStructure;

import toolkit.util.Log;

/**
 * <b>XML element name &#8594; reference-class candidates</b>, globally - over the
 * root {@code ObjectFactory} {@code @XmlElementDecl}s and the full
 * {@code @XmlElement} / {@code @XmlElements} / {@code @XmlElementRef(s)} walk of
 * every model class. Only bindings whose value type is a
 * {@link VersionOfObjectRefStructure} enter the index; each is recorded under the
 * target class name derived from it (or {@code DataManagedObject} when that name
 * is not registered).
 *
 * <p>Ambiguity is preserved per element name as the exact candidate target-class
 * set, sorted.
 *
 * <p>Built lazily on first use. Thread-safe.
 */
public final class RefElementIndex {

    /** element name -> de-duplicated, sorted list of target REF-class names. */
    private static Map<String, String[]> byElement;

    /** head element name -> sorted direct substitution-group member names. */
    private static Map<String, List<String>> substitutionMembers;

    /** Bare reference fields recorded under their field name, for the stats line. */
    private static int unannotated;

    private RefElementIndex() {}

    /** Transitive substitution-group members of {@code head} (the head itself included). */
    public static synchronized Set<String> substitutionGroup(String head) {
        // Built on first use under the class lock. This table is independent of byElement, so
        // either can exist without the other.
        if (substitutionMembers == null) buildSubstitutions();
        Set<String> out = new TreeSet<>();
        Deque<String> todo = new ArrayDeque<>();
        todo.add(head);
        while (!todo.isEmpty()) {
            String e = todo.removeFirst();
            // A false add means the name was already expanded. This stops cycles and shared
            // members from being walked twice.
            if (!out.add(e)) continue;
            // A name with no members adds nothing, so an unknown head still returns a set holding
            // just itself.
            todo.addAll(substitutionMembers.getOrDefault(e, List.of()));
        }
        return out;
    }

    private static void buildSubstitutions() {
        Map<String, List<String>> m = new HashMap<>();
        try {
            Class<?> of = Class.forName(ModelRegistry.MODEL_PKG + ".ObjectFactory");
            for (Method mm : of.getDeclaredMethods()) {
                XmlElementDecl d = mm.getAnnotation(XmlElementDecl.class);
                if (d == null) continue;
                String head = d.substitutionHeadName();
                // Declarations outside any substitution group have an empty head name and never
                // become members.
                if (head == null || head.isEmpty()) continue;
                m.computeIfAbsent(head, k -> new ArrayList<>()).add(d.name());
            }
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException("model ObjectFactory not found", e);
        }
        // Natural-order sort, so member lists are the same on every run regardless of method
        // order.
        for (List<String> v : m.values()) v.sort(null);
        // Published only after the scan completes, so a failed lookup leaves the field null and
        // the next call retries.
        substitutionMembers = m;
    }

    /**
     * Exact candidate target-class set for a reference element name, or null
     * when no reference-annotated field or declaration binds that element
     * anywhere in the model. Caller must not mutate the returned array.
     */
    public static synchronized String[] candidates(String localName) {
        // Lazy build under the class lock; the table is never mutated after publication.
        if (byElement == null) build();
        return byElement.get(localName);
    }

    /**
     * Candidates for {@code elementName} among <b>{@code owner}'s own</b>
     * declared fields (inherited superclass fields included), skipping
     * {@code @XmlElementRef(s)} fields and root declarations. Null when
     * {@code owner} or {@code elementName} is null or nothing matches.
     * Cached per owner via {@link ClassValue}.
     */
    public static String[] candidatesUnder(Class<?> owner, String elementName) {
        if (owner == null || elementName == null) return null;
        // Not synchronized: ClassValue computes each owner's map once. An element absent for this
        // owner gives null.
        return OWN.get(owner).get(elementName);
    }

    private static final ClassValue<Map<String, String[]>> OWN = new ClassValue<>() {
        @Override protected Map<String, String[]> computeValue(Class<?> type) {
            Map<String, TreeSet<String>> acc = new HashMap<>();
            // Walks the superclass chain, stopping before Object, so inherited fields count as the
            // owner's own.
            for (Class<?> c = type; c != null && c != Object.class; c = c.getSuperclass()) {
                for (Field f : c.getDeclaredFields()) {
                    if (Modifier.isStatic(f.getModifiers())) continue;
                    // Unlike the global build, element-ref fields are excluded here.
                    if (f.getAnnotation(XmlElementRef.class) != null
                            || f.getAnnotation(XmlElementRefs.class) != null) continue;
                    Class<?> v = valueType(f.getGenericType());
                    XmlElement e = f.getAnnotation(XmlElement.class);
                    XmlElements es = f.getAnnotation(XmlElements.class);
                    if (e != null) {
                        // The field's own unwrapped value type is used; a non-reference type adds
                        // no entry.
                        record(acc, e.name(), v);
                    } else if (es != null) {
                        // Each alternative uses its declared type, not the field type, so only
                        // reference alternatives are recorded.
                        for (XmlElement x : es.value()) record(acc, x.name(), valueType(x.type()));
                    } else if (v != null && VersionOfObjectRefStructure.class.isAssignableFrom(v)) {
                        // bare reference type with no element binding: recorded
                        // under the FIELD NAME
                        record(acc, f.getName(), v);
                    }
                }
            }
            // Sized at twice the entry count to stay under the default load factor.
            Map<String, String[]> out = new HashMap<>(acc.size() * 2);
            for (Map.Entry<String, TreeSet<String>> e : acc.entrySet())
                out.put(e.getKey(), e.getValue().toArray(new String[0]));
            return out;
        }
    };

    /** {elements, ambiguous(>1 candidate), unannotated} for diagnostics. */
    public static synchronized int[] stats() {
        if (byElement == null) build();
        int ambiguous = 0;
        // Ambiguity is recounted on each call rather than cached.
        for (String[] v : byElement.values()) if (v.length > 1) ambiguous++;
        return new int[]{byElement.size(), ambiguous, unannotated};
    }

    private static void build() {
        Map<String, TreeSet<String>> out = new TreeMap<>();
        // Counted locally and published with byElement, so stats never mix two builds.
        int un = 0;
        // root element declarations of the model ObjectFactory
        try {
            Class<?> of = Class.forName(ModelRegistry.MODEL_PKG + ".ObjectFactory");
            for (Method m : of.getDeclaredMethods()) {
                XmlElementDecl d = m.getAnnotation(XmlElementDecl.class);
                if (d == null) continue;
                // Factory methods return JAXBElement<T>; valueType unwraps it to T.
                record(out, d.name(), valueType(m.getGenericReturnType()));
            }
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException("model ObjectFactory not found", e);
        }
        // field element bindings of every model class
            for (Class<?> c : ModelRegistry.allModelClasses()) {
                for (Field f : c.getDeclaredFields()) {
                    if (Modifier.isStatic(f.getModifiers())) continue;
                    Class<?> v = valueType(f.getGenericType());
                    // isRef comes from the field type, while named is set by any annotation with a
                    // usable name, even one binding a non-reference type.
                    boolean isRef = v != null && VersionOfObjectRefStructure.class.isAssignableFrom(v);
                    boolean named = false;
                    XmlElement e = f.getAnnotation(XmlElement.class);
                    // The |= does not short-circuit, so every annotation present is recorded even
                    // after one already named the field.
                    if (e != null) named |= record(out, e.name(), v);
                    XmlElements es = f.getAnnotation(XmlElements.class);
                    if (es != null) for (XmlElement x : es.value())
                        named |= record(out, x.name(), valueType(x.type()));
                    XmlElementRef er = f.getAnnotation(XmlElementRef.class);
                    if (er != null) named |= record(out, er.name(), valueType(er.type()));
                    XmlElementRefs ers = f.getAnnotation(XmlElementRefs.class);
                    if (ers != null) for (XmlElementRef x : ers.value())
                        named |= record(out, x.name(), valueType(x.type()));
                    // a reference field with no usable element name: recorded
                    // under its field name and counted as unannotated
                    if (isRef && !named) {
                        // @XmlElement without a name carries "##default", which record rejects. A
                        // reference field annotated that way lands here under its Java field name.
                        record(out, f.getName(), v);
                        un++;
                    }
                }
            }
        Map<String, String[]> table = new HashMap<>(out.size() * 2);
        for (Map.Entry<String, TreeSet<String>> e : out.entrySet())
            table.put(e.getKey(), e.getValue().toArray(new String[0]));
        // Assigned last, so an exception during the scan leaves byElement null and the next call
        // rebuilds.
        byElement = table;
        unannotated = un;
        int ambiguous = 0;
        for (String[] v : table.values()) if (v.length > 1) ambiguous++;
        Log.info("[ref-element-index] %d reference element names (%d ambiguous, %d unannotated fields)",
                table.size(), ambiguous, un);
    }

    /**
     * Records {@code name -> target}. Returns true when {@code name} is a usable
     * element name (reference OR valued binding) - callers count that as "named".
     * Only REFERENCE targets enter the index.
     */
    private static boolean record(Map<String, TreeSet<String>> out, String name, Class<?> type) {
        // "##default" is JAXB's marker for a name left unset, so it is not a usable element name.
        if (name == null || name.isEmpty() || "##default".equals(name)) return false;
        // A non-reference binding still returns true. A field is then counted as named even though
        // nothing was indexed for it.
        if (type == null || !VersionOfObjectRefStructure.class.isAssignableFrom(type)) return true;
        String derived = RecursiveAttributes.deriveTargetName(type);
        // A derived name that is not a registered class falls back to DataManagedObject, so every
        // indexed target is registered or that fallback.
        if (!ModelRegistry.isRegistered(derived)) derived = "DataManagedObject";
        // The TreeSet de-duplicates. Two fields binding the same element to the same target leave
        // one candidate.
        out.computeIfAbsent(name, k -> new TreeSet<>()).add(derived);
        return true;
    }

    /**
     * The VALUE type a field/method/parameter binds directly, unwrapping
     * {@code List<T>} and {@code JAXBElement<T>}. A wildcard argument yields its
     * upper bound; an unparameterized or otherwise unresolvable wrapper yields null.
     */
    private static Class<?> valueType(Type t) {
        Class<?> r = rawType(t);
        if (r == null) return null;
        // Any class other than List or JAXBElement, including arrays, is returned unchanged.
        if (!List.class.isAssignableFrom(r) && !JAXBElement.class.isAssignableFrom(r)) return r;
        if (t instanceof ParameterizedType p && p.getActualTypeArguments().length == 1) {
            Type a = p.getActualTypeArguments()[0];
            // "? extends Foo" unwraps to Foo. A bare "?" has upper bound Object, which never
            // passes the reference check.
            if (a instanceof WildcardType w && w.getUpperBounds().length == 1) a = w.getUpperBounds()[0];
            // Recursion handles nesting, for example List<JAXBElement<X>> gives X.
            return valueType(a);
        }
        // A raw List or JAXBElement has no usable argument and yields null.
        return null;
    }

    /** The statically known class of a type (class or the raw of a parameterization); null for type vars/wildcards. */
    private static Class<?> rawType(Type t) {
        if (t instanceof Class<?> c) return c;
        if (t instanceof ParameterizedType p) return rawType(p.getRawType());
        // Type variables, wildcards and generic array types yield null.
        return null;
    }

    /** All indexed element names, sorted. */
    public static synchronized List<String> elementNames() {
        if (byElement == null) build();
        // A fresh list each call, so the caller may modify it.
        return new ArrayList<>(new TreeSet<>(byElement.keySet()));
    }
}
