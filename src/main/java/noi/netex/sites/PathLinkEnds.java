package noi.netex.sites;

import noi.netex.model.LevelRefStructure;
import noi.netex.model.PathLinkEndStructure;

/** The From/To ends of a site path link in this model, and their LevelRef. */
public final class PathLinkEnds {

    private PathLinkEnds() {}

    /** Whether {@code node} is a path link end. */
    public static boolean isEnd(Object node) {
        return node instanceof PathLinkEndStructure;
    }

    /** The end's LevelRef, or null; null too for a node that is no end. */
    public static LevelRefStructure levelRef(Object node) {
        return node instanceof PathLinkEndStructure e ? e.getLevelRef() : null;
    }

    public static void clearLevelRef(Object node) {
        if (node instanceof PathLinkEndStructure e) e.setLevelRef(null);
    }
}
