package noi.netex.text;

import noi.netex.model.MultilingualString;

/** MultilingualString helpers that hide the model's representation of the text. */
public final class Mls {

    private Mls() {}

    /** A MultilingualString holding {@code text}, no language. */
    public static MultilingualString of(String text) {
        return new MultilingualString().withValue(text);
    }

    /** The text of {@code m}, or null when there is none. */
    public static String text(MultilingualString m) {
        return m == null ? null : m.getValue();
    }
}
