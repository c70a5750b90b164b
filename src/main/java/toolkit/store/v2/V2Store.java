package toolkit.store.v2;

import java.nio.file.Path;

import toolkit.store.AbstractLmdbStore;

/**
 * The v2 store: {@link AbstractLmdbStore}'s layout under {@code _meta/format = java-v2:1}.
 */
public final class V2Store extends AbstractLmdbStore {

    /** The {@code _meta/format} value of a v2 store. */
    private static final String FORMAT = "java-v2:1";

    /** Open the store at {@code path}, creating it (and the directory) when writable and absent. */
    public V2Store(Path path, boolean readonly, EmbeddingScope scope) {
        super(path, readonly, scope, FORMAT);
    }
}
