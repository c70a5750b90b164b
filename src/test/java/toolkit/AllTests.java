/*
 * Collects every compiled class under the folder this class was loaded from whose file name ends
 * in Test.class. Each path is turned into a class name, and all of them go to Runner in sorted
 * path order.
 */
package toolkit;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;

import toolkit.test.Runner;

/** The test main: hands every {@code *Test} class of the test classes folder to the project's Runner. */
public final class AllTests {

    private AllTests() {}

    public static void main(String[] args) throws Exception {
        Path root = Path.of(AllTests.class.getProtectionDomain().getCodeSource().getLocation().toURI());
        List<Class<?>> classes = new ArrayList<>();
        try (Stream<Path> s = Files.walk(root)) {
            for (Path p : s.filter(f -> f.toString().endsWith("Test.class")).sorted().toList()) {
                // The relative path becomes a class name, e.g.
                // toolkit/codec/FragmentOrderTest.class gives toolkit.codec.FragmentOrderTest.
                String name = root.relativize(p).toString().replace('/', '.').replace(".class", "");
                classes.add(Class.forName(name));
            }
        }
        Runner.run(classes.toArray(new Class<?>[0]));
    }
}
