package toolkit.model;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Modifier;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.stream.Stream;

import noi.netex.gml.PolygonType;
import noi.netex.model.EntityStructure;

import toolkit.util.Log;

/**
 * Discovers and groups the model classes over the model's own code
 * source — the jar or directory the model classes came from, never
 * a global scan of the application. Classes are loaded without being
 * initialised.
 */
public final class ModelRegistry {

    /** Root package of the model classes. */
    public static final String MODEL_PKG = EntityStructure.class.getPackageName();

    /** Package of the embedded GML geometry model. */
    public static final String GML_PKG = PolygonType.class.getPackageName();

    /** The NeTEx target namespace. */
    public static final String NETEX_NS = "http://www.netex.org.uk/netex";

    private static List<Class<?>> classes;
    private static Map<String, Class<?>> byName;
    private static List<Class<?>> allModelClasses;
    private static Map<Class<?>, List<Class<?>>> concreteSubclasses;

    private ModelRegistry() {}

    /**
     * All loadable top-level {@code EntityStructure} classes from the model
     * code source, sorted by simple name.
     */
    public static synchronized List<Class<?>> classes() {
        if (classes == null) scan();
        return classes;
    }

    /**
     * All loadable model classes on the code source, enums, interfaces
     * and annotations excluded but abstract classes kept, sorted by name.
     */
    public static synchronized List<Class<?>> allModelClasses() {
        if (allModelClasses == null) scan();
        return allModelClasses;
    }

    /**
     * The loadable concrete (non-abstract) model classes assignable to
     * {@code type}, memoized per type after a walk over
     * {@link #allModelClasses}.
     */
    public static synchronized List<Class<?>> concreteSubclasses(Class<?> type) {
        if (allModelClasses == null) scan();
        return concreteSubclasses.computeIfAbsent(type, t -> {
            List<Class<?>> out = new ArrayList<>();
            for (Class<?> c : allModelClasses)
                if (t.isAssignableFrom(c) && !Modifier.isAbstract(c.getModifiers()))
                    out.add(c);
            return out;
        });
    }

    /** The registered class with this simple name, or null. */
    public static Class<?> classForName(String name) {
        classes();
        return byName.get(name);
    }

    public static boolean isRegistered(String name) {
        return classForName(name) != null;
    }

    /**
     * Enumerate the model classes from the model code source and nothing
     * else. Refuses to finish if any class there will not load.
     */
    private static void scan() {
        try {
            List<Class<?>> out = new ArrayList<>(2200);
            List<Class<?>> all = new ArrayList<>(4096);
            Map<String, Class<?>> names = new HashMap<>(4096);
            ClassLoader cl = ModelRegistry.class.getClassLoader();
            List<String> unloadable = new ArrayList<>();
            for (String n : modelClassResources()) {
                String cn = n.substring(0, n.length() - 6).replace('/', '.');
                Class<?> c;
                try {
                    // initialise:false - enumerate, do not instantiate.
                    c = Class.forName(cn, false, cl);
                } catch (Throwable t) {
                    // A LinkageError is an Error, not an Exception, and must be
                    // caught alongside it.
                    unloadable.add(cn + ": " + t);
                    Log.warn("[model_registry] %s will not load from the model code source: %s", cn, t);
                    continue;
                }
                if (!c.isEnum() && !c.isInterface()) all.add(c);
                if (n.contains("$") || !EntityStructure.class.isAssignableFrom(c)) continue;
                out.add(c);
                names.put(c.getSimpleName(), c);
            }
            refuseUnloadable(unloadable);
            out.sort((a, b) -> a.getSimpleName().compareTo(b.getSimpleName()));

            // Alias the bare name DataManagedObject to DataManagedObjectStructure.
            names.putIfAbsent("DataManagedObject", Class.forName(MODEL_PKG + ".DataManagedObjectStructure", false, cl));
            classes = Collections.unmodifiableList(out);
            byName = names;

            all.sort((a, b) -> a.getName().compareTo(b.getName()));
            allModelClasses = Collections.unmodifiableList(all);
            concreteSubclasses = new HashMap<>();
        } catch (Exception e) {
            throw new IllegalStateException("cannot scan netex model code source", e);
        }
    }

    /**
     * Fail the scan when any class on the model code source would not load,
     * naming every such class.
     */
    public static void refuseUnloadable(List<String> unloadable) {
        if (unloadable.isEmpty()) return;
        throw new IllegalStateException(String.format(
            "%,d class file(s) in %s could not be loaded from the model's own code source. The class table "
            + "this feeds is written once into a fresh database, so a partial scan silently shifts every "
            + "class idx and the loader reports the missing types as unmapped elements. Fix the classpath: %s",
            unloadable.size(), MODEL_PKG, unloadable));
    }

    /**
     * The {@code .class} entries under {@link #MODEL_PKG}, sorted, whether
     * the model code source is a jar or a directory.
     */
    private static List<String> modelClassResources() throws IOException, URISyntaxException {
        String prefix = MODEL_PKG.replace('.', '/') + "/";
        URI src = EntityStructure.class.getProtectionDomain().getCodeSource().getLocation().toURI();
        Path p = Paths.get(src);
        List<String> outs = new ArrayList<>(4096);
        if (Files.isDirectory(p)) {
            Path pkgDir = p.resolve(prefix);
            if (Files.isDirectory(pkgDir))
                try (Stream<Path> s = Files.walk(pkgDir)) {
                    s.filter(f -> f.getFileName().toString().endsWith(".class"))
                     .forEach(f -> outs.add(p.relativize(f).toString()
                        .replace(File.separatorChar, '/')));
                }
        } else {
            try (JarFile jar = new JarFile(p.toFile())) {
                Enumeration<JarEntry> en = jar.entries();
                while (en.hasMoreElements()) {
                    String n = en.nextElement().getName();
                    if (n.startsWith(prefix) && n.endsWith(".class")) outs.add(n);
                }
            }
        }
        Collections.sort(outs);
        return outs;
    }
}
