package toolkit.transform.epip;

import noi.netex.model.Codespace;

/// The `<Codespace>` and the version string the generators put on every document.
public record GeneratorDefaults(Codespace codespace, String version) {

    /// Defaults for tests.
    public static final GeneratorDefaults TEST = new GeneratorDefaults(codespace("cs", "test"), "1");

    /**
     * The same version string as TEST.
     */
    public static final GeneratorDefaults PRODUCTION =
            new GeneratorDefaults(codespace("codespace", "OPENOV"), "1");

    /**
     * Only id and xmlns are set. Every other Codespace field is left unset.
     */
    private static Codespace codespace(String id, String xmlns) {
        var cs = new Codespace();
        cs.setId(id);
        cs.setXmlns(xmlns);
        return cs;
    }
}
