package toolkit.transform.epip;

import java.nio.charset.StandardCharsets;

import toolkit.test.Check;

public final class EpipSanitizeTest {

    /** A name at the very end has no following byte: it counts 0 instead of reading past the array. */
    public static void testCountLevelRefAtEnd() {
        Check.equals(0L, EpipSanitize.countLevelRefElements("<LevelRef".getBytes(StandardCharsets.US_ASCII)), "bare name");
        Check.equals(1L, EpipSanitize.countLevelRefElements("<LevelRef/".getBytes(StandardCharsets.US_ASCII)), "ten bytes");
    }
}
