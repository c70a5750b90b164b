/*
 * Drives RefPatcher from end to end. patchSet compares before and after triples of ref, version
 * and class name and yields a set of patches, and patch applies that set to a document's raw
 * bytes. The cases cover a UTF-8 and a Latin-1 document, two pairings that yield null, and a
 * carriage return that makes patch refuse and count a refusal.
 */
package toolkit.codec;

import java.nio.charset.StandardCharsets;
import java.util.Map;

import toolkit.test.Check;

public final class RefPatcherTest {

    private RefPatcherTest() {}

    /**
     * A wanted version lands in the ref's tag and nothing else moves, in the document's own
     * encoding; a conflicting pairing is refused.
     */
    public static void testPatchAndPatchSet() {
        // Each triple is ref, version and nameOfRefClass. Only the version differs between before
        // and after, which gives one patch.
        String[][] before = {{"a:Line:1", null, "Line"}};
        String[][] after = {{"a:Line:1", "2", "Line"}};
        Map<RefPatcher.Key, RefPatcher.Val> set = RefPatcher.patchSet(before, after, false);
        Check.equals(1, set.size(), "one patch");
        String xml = "<Route id=\"r\">\n  <LineRef  ref=\"a:Line:1\" nameOfRefClass=\"Line\"/><Name>x</Name></Route>";
        byte[] out = new RefPatcher().patch(xml.getBytes(StandardCharsets.UTF_8), set);
        String s = new String(out, StandardCharsets.UTF_8);
        Check.that(s.contains("version=\"2\""), "version written: " + s);
        // The double space before ref and the newline must come through unchanged; the only change
        // is the added version attribute.
        Check.that(s.startsWith("<Route id=\"r\">\n  <LineRef  ref=\"a:Line:1\"") && s.endsWith("<Name>x</Name></Route>"), "rest kept: " + s);
        byte[] latin = ("<?xml version=\"1.0\" encoding=\"ISO-8859-1\"?><Route><Name>Gen\u00e8ve</Name>"
                + "<LineRef ref=\"a:Line:1\" nameOfRefClass=\"Line\"/></Route>").getBytes(StandardCharsets.ISO_8859_1);
        String l = new String(new RefPatcher().patch(latin, set), StandardCharsets.ISO_8859_1);
        Check.that(l.contains("<Name>Gen\u00e8ve</Name>") && l.contains("version=\"2\""), "a Latin-1 document stays Latin-1: " + l);

        // The same triple appears twice before but asks for two different versions after, so no
        // single patch fits and patchSet answers null.
        String[][] twice = {{"a:Line:1", null, null}, {"a:Line:1", null, null}};
        String[][] apart = {{"a:Line:1", "2", null}, {"a:Line:1", "3", null}};
        Check.isNull(RefPatcher.patchSet(twice, apart, false), "one triple wanting two patches");
        Check.isNull(RefPatcher.patchSet(before, new String[][] {{"other", "2", "Line"}}, false), "ref changed");
        RefPatcher p = new RefPatcher();
        Check.isNull(p.patch("<a>\r\n<LineRef ref=\"a:Line:1\"/></a>".getBytes(StandardCharsets.UTF_8), set), "carriage return refused");
        Check.equals(1L, p.refusals()[0], "counted as a cr refusal");
    }
}
