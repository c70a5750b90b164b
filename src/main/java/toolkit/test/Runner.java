package toolkit.test;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

import toolkit.util.Conf;

/**
 * Tiny JUnit-free test runner. Each test method taking a {@link TestStore} is executed
 * once per format on a throwaway store; other test methods run once. {@link #run}
 * exits with code 1 if any test failed.
 *
 * <p>Methods are discovered by reflection (any {@code public static test*} method in the
 * classes passed to {@link #run}). A {@code test*}-named method that is not public
 * static is skipped with a warning rather than silently never running.
 */
public final class Runner {

    private Runner() {}

    /**
     * Each store-taking test runs once per entry here, so adding a format multiplies those runs.
     */
    private static final String[] FORMATS = {"v2"};

    /** A finished run's totals. */
    public record Tally(int tests, int failures) {}

    public static void run(Class<?>... testClasses) {
        Tally t = runReporting(testClasses);
        if (t.failures() > 0) System.exit(1);
    }

    /** Runs the tests, prints the per-test lines + summary, and returns the totals.
     *  {@link #run} delegates here and only adds the exit code. */
    public static Tally runReporting(Class<?>... testClasses) {
        // Tests run with 128 pairs per V2 block.
        Conf.override(Conf.V2_BLOCK_PAIRS, 128);
        // Results are printed only after every test has run, so output from the tests themselves
        // appears before the status lines.
        record Result(String name, String format, Throwable failure) {}
        List<Result> results = new ArrayList<>();

        for (Class<?> testClass : testClasses) {
            List<Method> tests = new ArrayList<>();
            for (Method m : testClass.getDeclaredMethods()) {
                if (!m.getName().startsWith("test")) continue;
                if (Modifier.isStatic(m.getModifiers())
                        && Modifier.isPublic(m.getModifiers())) {
                    tests.add(m);
                } else {
                    System.out.printf("WARN  %s.%s looks like a test but is not public static "
                            + "— skipped%n", testClass.getSimpleName(), m.getName());
                }
            }
            // A class with no runnable tests aborts the whole run instead of passing with zero
            // tests.
            if (tests.isEmpty()) {
                throw new IllegalStateException(testClass.getName() + ": no public static test* methods found");
            }
            tests.sort(Comparator.comparing(Method::getName)); // stable, declaration-independent order
            for (Method m : tests) {
                String name = testClass.getSimpleName() + "." + m.getName();
                // Any other signature is invoked with no arguments; if the method needs some, the
                // reflective call throws and is recorded as that test's failure.
                boolean takesStore = m.getParameterCount() == 1 && m.getParameterTypes()[0] == TestStore.class;
                String[] formats = takesStore ? FORMATS : new String[]{"-"};
                for (String format : formats) {
                    Throwable failure = null;
                    try {
                        if (takesStore) {
                            try (TestStore ts = TestStore.create(format)) {
                                m.invoke(null, ts);
                            }
                        } else {
                            m.invoke(null);
                        }
                    } catch (InvocationTargetException e) {
                        // Unwrapped so the report shows the test's own exception; anything else,
                        // such as a failure in TestStore.create or close, is recorded as is.
                        failure = e.getCause();
                    } catch (Throwable t) {
                        failure = t;
                    }
                    results.add(new Result(name, format, failure));
                }
            }
        }

        int failed = 0;
        for (Result r : results) {
            String status = r.failure() == null ? "ok  " : "FAIL";
            System.out.printf("%s  %-6s %s%n", status, r.format(), r.name());
            if (r.failure() != null) {
                failed++;
                r.failure().printStackTrace(System.out);
            }
        }
        System.out.printf("%d tests, %d failures%n", results.size(), failed);
        return new Tally(results.size(), failed);
    }

}
