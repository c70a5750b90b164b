package noi.netex.time;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;

/**
 * An xs:dateTime value that keeps its source lexical form (offset or none). A value that does not
 * parse is kept as raw text, tallied in {@link UnparsedTally}, and answers null from
 * {@link #toLocalDateTime()}.
 */
public final class XmlDateTime {

    private final String lexical;
    private final LocalDateTime local;

    private XmlDateTime(String lexical) {
        this.lexical = lexical;
        LocalDateTime t = null;
        try {
            t = LocalDateTime.from(DateTimeFormatter.ISO_DATE_TIME.parse(lexical));
        } catch (DateTimeParseException e) {
            UnparsedTally.count("XmlDateTime", lexical);
        }
        local = t;
    }

    /** The value of a lexical form; whitespace around it is dropped. */
    public static XmlDateTime parse(String text) {
        return text == null ? null : new XmlDateTime(text.trim());
    }

    public static XmlDateTime from(LocalDateTime t) {
        return t == null ? null : new XmlDateTime(t.format(DateTimeFormatter.ISO_LOCAL_DATE_TIME));
    }

    /** The source lexical form, as it is marshalled. */
    public String toXmlFormat() {
        return lexical;
    }

    /** The date and time as written, without its offset; null when the value did not parse. */
    public LocalDateTime toLocalDateTime() {
        return local;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof XmlDateTime t && t.lexical.equals(lexical);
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
