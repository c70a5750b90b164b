package noi.netex.model;

/**
 * STAND-IN for a NeTEx 2.0-only type, absent from the 1.16 schema the model is generated from
 * (see README). It holds only what EpipSanitize calls; nothing in a 1.16 feed binds to it.
 */
public class LevelInStructure_VersionStructure {

    protected LevelRefStructure levelRef;

    public LevelRefStructure getLevelRef() {
        return levelRef;
    }
}
