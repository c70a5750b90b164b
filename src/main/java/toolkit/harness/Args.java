/*
 * Parses a command line against a spec of allowed options and sorts each token into a value
 * option, a boolean flag or a positional argument. The typed getters and the positional checks
 * read these stores afterwards, so `parse` must run first; callers chain it as
 * `parse(...).expectPositional(2)`. Any violation, whether an unknown option, a missing value, a
 * bad number or date, or the wrong positional count, goes through `die`, which prints the message
 * and the usage line to stderr and exits with status 2.
 */
package toolkit.harness;

public final class Args {
    private final java.util.Map<String, String> values = new java.util.HashMap<>();
    private final java.util.Set<String> flags = new java.util.HashSet<>();
    private final java.util.List<String> positional = new java.util.ArrayList<>();
    private final String usage;

    private Args(String usage) { this.usage = usage; }

    /**
     * @param spec allowed options; an entry ending in {@code =} takes a value
     *             (e.g. {@code "--log-file="}), any other entry is a flag
     */
    public static Args parse(String[] argv, String usage, String... spec) {
        java.util.Set<String> valueFlags = new java.util.HashSet<>(), boolFlags = new java.util.HashSet<>();
        for (String s : spec) {
            // The trailing `=` is stripped, so `"--log-file="` matches the bare token
            // `--log-file`, and its value must be the next token; `--log-file=x` as one token is
            // rejected as an unknown option.
            if (s.endsWith("=")) valueFlags.add(s.substring(0, s.length() - 1)); else boolFlags.add(s);
        }
        Args a = new Args(usage);
        for (int i = 0; i < argv.length; i++) {
            String arg = argv[i];
            // The next token is taken as the value even if it starts with `--`, so `--level --foo`
            // stores `"--foo"`. A repeated option overwrites its earlier value.
            if (valueFlags.contains(arg)) {
                if (++i >= argv.length) a.die(arg + " needs a value");
                a.values.put(arg, argv[i]);
            } else if (boolFlags.contains(arg)) {
                a.flags.add(arg);
            } else if (arg.startsWith("--")) {
                a.die("unknown option " + arg);
            } else {
                a.positional.add(arg);
            }
        }
        return a;
    }

    /** The value of a value-flag, or {@code defaultValue} when it was not given. */
    public String get(String flag, String defaultValue) { return values.getOrDefault(flag, defaultValue); }

    /**
     * Only boolean flags are tracked here, so `has` on a value option is false even when it was
     * given.
     */
    public boolean has(String flag) { return flags.contains(flag); }

    /**
     * A missing option yields `defaultValue`, and `--level 9` yields 9. Text such as `9.5` exits
     * through `die` instead of falling back to the default.
     */
    public int intFlag(String flag, int defaultValue) {
        String v = values.get(flag);
        if (v == null) return defaultValue;
        try {
            return Integer.parseInt(v);
        } catch (NumberFormatException e) {
            die(flag + " must be an integer, got " + v);
            return defaultValue; // unreachable
        }
    }

    /**
     * Parses with `LocalDateTime.parse`, so the value needs a `T` between date and time and must
     * not carry a zone or offset.
     */
    public java.time.LocalDateTime dateTimeFlag(String flag, java.time.LocalDateTime defaultValue) {
        String v = values.get(flag);
        if (v == null) return defaultValue;
        try {
            return java.time.LocalDateTime.parse(v);
        } catch (java.time.format.DateTimeParseException e) {
            die(flag + " must be an ISO-8601 local date-time (2026-01-01T00:00:00), got " + v);
            return defaultValue; // unreachable
        }
    }

    /**
     * Returns the internal list itself, in command-line order, so changes by the caller alter this
     * object.
     */
    public java.util.List<String> positional() { return positional; }

    public Args expectPositional(int n) {
        if (positional.size() != n) die("expected " + n + " positional argument(s), got " + positional.size());
        return this;
    }

    public Args expectAtLeast(int n) {
        if (positional.size() < n) die("expected at least " + n + " positional argument(s), got " + positional.size());
        return this;
    }

    /** A bad command line is a usage error: print it with the usage line and exit 2. */
    private void die(String msg) {
        System.err.println(msg);
        System.err.println("usage: " + usage);
        System.exit(2);
    }
}
