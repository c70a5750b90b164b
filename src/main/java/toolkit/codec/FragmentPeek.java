package toolkit.codec;

import java.nio.charset.StandardCharsets;

/**
 * Cheap looks into a decompressed fragment without parsing it.
 */
public final class FragmentPeek {

    private static final String XSI = "http://www.w3.org/2001/XMLSchema-instance";

    private FragmentPeek() {}

    /**
     * Whether the root start tag carries an {@code xsi:type} attribute: a {@code type} attribute
     * whose prefix the tag binds to the XSI namespace, or the prefix {@code xsi} when the tag
     * binds it to nothing.
     */
    public static boolean rootHasTypeAttribute(byte[] xml) {
        // Only the root start tag is decoded.
        int lt = -1;
        for (int i = 0; i < xml.length; i++) {
            if (xml[i] == '<' && i + 1 < xml.length && xml[i + 1] != '?' && xml[i + 1] != '!') {
                lt = i;
                break;
            }
        }
        if (lt < 0) return false;
        int gt = -1;
        byte q = 0;
        for (int i = lt + 1; i < xml.length && gt < 0; i++) {
            byte b = xml[i];
            if (q != 0) {
                if (b == q) q = 0;
            } else if (b == '"' || b == '\'') {
                q = b;
            } else if (b == '>') {
                gt = i;
            }
        }
        if (gt < 0) return false;
        String tag = new String(xml, lt, gt - lt, StandardCharsets.UTF_8);
        String typePrefix = null;
        java.util.Map<String, String> bound = new java.util.HashMap<>();
        // Attributes: name = quoted value.
        int i = 1;
        while (i < tag.length() && !Character.isWhitespace(tag.charAt(i))) i++;
        while (i < tag.length()) {
            while (i < tag.length() && (Character.isWhitespace(tag.charAt(i)) || tag.charAt(i) == '/')) i++;
            int eq = tag.indexOf('=', i);
            if (eq < 0) break;
            String name = tag.substring(i, eq).strip();
            int v = eq + 1;
            while (v < tag.length() && Character.isWhitespace(tag.charAt(v))) v++;
            if (v >= tag.length()) break;
            char quote = tag.charAt(v);
            int close = tag.indexOf(quote, v + 1);
            if (close < 0) break;
            String value = tag.substring(v + 1, close);
            if (name.startsWith("xmlns:")) {
                bound.put(name.substring(6), value);
            } else if (name.endsWith(":type")) {
                typePrefix = name.substring(0, name.length() - 5);
            }
            i = close + 1;
        }
        if (typePrefix == null) return false;
        String uri = bound.get(typePrefix);
        return uri == null ? typePrefix.equals("xsi") : uri.equals(XSI);
    }
}
