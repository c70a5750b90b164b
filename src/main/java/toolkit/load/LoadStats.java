package toolkit.load;

/**
 * What one load (or a sum of loads) did: objects handed to the store, objects stored as a
 * re-marshal because their source bytes could not be captured, members skipped for having no
 * id, and member elements skipped because no model class has their name.
 */
public record LoadStats(long objects, long captureFallbacks, long skippedNoId, long unmapped) {

    /** The empty sum. */
    public static final LoadStats ZERO = new LoadStats(0, 0, 0, 0);

    /** The sum of this and {@code other}. */
    public LoadStats plus(LoadStats other) {
        return new LoadStats(objects + other.objects, captureFallbacks + other.captureFallbacks,
                skippedNoId + other.skippedNoId, unmapped + other.unmapped);
    }
}
