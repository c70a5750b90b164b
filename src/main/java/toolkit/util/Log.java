package toolkit.util;

import java.io.IOException;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.management.ManagementFactory;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;

/** The toolkit's log: timestamped lines on standard error, or in a file after {@link #toFile}. */
public final class Log {

    private Log() {}

    private static final DateTimeFormatter CLOCK = DateTimeFormatter.ofPattern("HH:mm:ss.SSS");

    private static volatile PrintStream out = System.err;

    /** Sends every later line to {@code file} (appended); the file's folder is created when needed. */
    public static void toFile(Path file) {
        try {
            Path dir = file.toAbsolutePath().getParent();
            if (dir != null) Files.createDirectories(dir);
            out = new PrintStream(Files.newOutputStream(file, StandardOpenOption.CREATE, StandardOpenOption.APPEND), true, "UTF-8");
        } catch (IOException e) {
            throw new java.io.UncheckedIOException(e);
        }
    }

    public static void info(String fmt, Object... args) { line("INFO ", fmt, args); }

    public static void warn(String fmt, Object... args) { line("WARN ", fmt, args); }

    public static void error(String fmt, Object... args) { line("ERROR", fmt, args); }

    private static void line(String level, String fmt, Object... args) {
        String text = args.length == 0 ? fmt : String.format(fmt, args);
        String l = LocalTime.now().format(CLOCK) + " " + level + " " + text;
        synchronized (Log.class) {
            out.println(l);
        }
    }

    /** Seconds since {@code t0Nanos}, a {@link System#nanoTime()} reading. */
    public static double secs(long t0Nanos) {
        return (System.nanoTime() - t0Nanos) / 1e9;
    }

    /** The process's peak resident set in kB (VmHWM), or the JVM's heap in use where /proc is absent. */
    public static long peakRssKb() {
        try {
            for (String l : Files.readAllLines(Path.of("/proc/self/status"))) {
                if (l.startsWith("VmHWM:")) return Long.parseLong(l.replaceAll("\\D", ""));
            }
        } catch (IOException | RuntimeException ignored) {
            // no /proc: fall through
        }
        return ManagementFactory.getMemoryMXBean().getHeapMemoryUsage().getUsed() / 1024;
    }

    /** A throwable's stack trace as text. */
    public static String trace(Throwable t) {
        StringWriter sw = new StringWriter();
        t.printStackTrace(new PrintWriter(sw));
        return sw.toString();
    }
}
