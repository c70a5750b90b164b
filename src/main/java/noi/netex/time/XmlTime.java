package noi.netex.time;

import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * An xs:time value that keeps its source lexical form. Hours 24..47 are kept as written (a time
 * after midnight of the operating day) and read back by {@link #getHour()}. A value that does
 * not parse is kept as raw text, tallied in {@link UnparsedTally}, and answers null from
 * {@link #toLocalTime()}.
 */
public final class XmlTime {

    private static final Pattern LEXICAL =
            Pattern.compile("(\\d{2}):(\\d{2}):(\\d{2})(\\.\\d+)?(Z|[+-]\\d{2}:\\d{2})?");

    private final String lexical;
    private final boolean valid;
    private final int hour;
    private final int minute;
    private final int second;
    private final int nano;

    private XmlTime(String lexical) {
        this.lexical = lexical;
        Matcher m = LEXICAL.matcher(lexical);
        int h = -1, mi = 0, s = 0, n = 0;
        if (m.matches()) {
            h = Integer.parseInt(m.group(1));
            mi = Integer.parseInt(m.group(2));
            s = Integer.parseInt(m.group(3));
            // The fraction's first nine digits: rounding could reach a whole second LocalTime refuses.
            if (m.group(4) != null) n = Integer.parseInt((m.group(4).substring(1) + "00000000").substring(0, 9));
        }
        valid = h >= 0 && h < 48 && mi < 60 && s < 60;
        hour = h;
        minute = mi;
        second = s;
        nano = n;
        if (!valid) UnparsedTally.count("XmlTime", lexical);
    }

    /** The value of a lexical form; whitespace around it is dropped. */
    public static XmlTime parse(String text) {
        return text == null ? null : new XmlTime(text.trim());
    }

    public static XmlTime from(LocalTime t) {
        return t == null ? null : new XmlTime(t.format(DateTimeFormatter.ISO_LOCAL_TIME));
    }

    /** Whether the value parsed, so that its hour, minute and second are readable. */
    public boolean isXsdValid() {
        return valid;
    }

    /** The source lexical form, as it is marshalled. */
    public String toXmlFormat() {
        return lexical;
    }

    public int getHour() {
        return hour;
    }

    public int getMinute() {
        return minute;
    }

    public int getSecond() {
        return second;
    }

    /** The clock reading (hours 24..47 read as the next day's), or null when the value did not parse. */
    public LocalTime toLocalTime() {
        return valid ? LocalTime.of(hour % 24, minute, second, nano) : null;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof XmlTime t && t.lexical.equals(lexical);
    }

    @Override
    public int hashCode() {
        return lexical.hashCode();
    }

    @Override
    public String toString() {
        return lexical;
    }
}
