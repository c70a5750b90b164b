package noi.netex.time;

import java.time.Duration;
import java.time.format.DateTimeParseException;

/**
 * An xs:duration value that keeps its source lexical form (sub-second parts included). A value
 * that does not parse as a day-time duration is kept as raw text, tallied in
 * {@link UnparsedTally}, and answers null from {@link #toDuration()}.
 */
public final class XmlDuration {

    private final String lexical;
    private final Duration duration;

    private XmlDuration(String lexical) {
        this.lexical = lexical;
        Duration d = null;
        try {
            d = Duration.parse(lexical);
        } catch (DateTimeParseException e) {
            UnparsedTally.count("XmlDuration", lexical);
        }
        duration = d;
    }

    /** The value of a lexical form; whitespace around it is dropped. */
    public static XmlDuration parse(String text) {
        return text == null ? null : new XmlDuration(text.trim());
    }

    /** The source lexical form, as it is marshalled. */
    public String toXmlFormat() {
        return lexical;
    }

    /** The duration, or null when the value did not parse. */
    public Duration toDuration() {
        return duration;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof XmlDuration t && t.lexical.equals(lexical);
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
