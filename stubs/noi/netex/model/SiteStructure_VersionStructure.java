package noi.netex.model;

import java.util.ArrayList;
import java.util.List;

/**
 * STAND-IN for a NeTEx 2.0-only type, absent from the 1.16 schema the model is generated from
 * (see README). It holds only what EpipSanitize calls; nothing in a 1.16 feed binds to it.
 */
public abstract class SiteStructure_VersionStructure extends Site_VersionStructure {

    protected LevelsInStructure levelsInStructure;

    public LevelsInStructure getLevelsInStructure() {
        return levelsInStructure;
    }

    public void setLevelsInStructure(LevelsInStructure value) {
        this.levelsInStructure = value;
    }

    /** The list holder of a site structure's levels. */
    public static class LevelsInStructure {

        protected List<LevelInStructure_VersionStructure> levelInStructure;

        public List<LevelInStructure_VersionStructure> getLevelInStructure() {
            if (levelInStructure == null) levelInStructure = new ArrayList<>();
            return levelInStructure;
        }
    }
}
