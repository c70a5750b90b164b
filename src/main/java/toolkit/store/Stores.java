package toolkit.store;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.Set;

import org.lmdbjava.ByteArrayProxy;
import org.lmdbjava.Dbi;
import org.lmdbjava.Env;
import org.lmdbjava.EnvFlags;

import toolkit.prov.Provenance;
import toolkit.store.v2.V2Store;

/**
 * Store-independent static conveniences: opening, creating, sniffing and destroying
 * store directories.
 *
 * <p>Opening an existing directory sniffs its {@code _meta/format} (v2 is
 * {@code java-v2:1}); v1 directories are rejected as the retired v1 format, and anything
 * else as not-a-toolkit-store.
 */
public final class Stores {

    /** The v2 store — the only format this jar opens. */
    public static final String V2 = "v2";
    /** Retired label of the v1 format; requesting it fails with the retirement message. */
    public static final String RETIRED_V1 = "v1";
    /** The default embedding scope. */
    public static final AbstractLmdbStore.EmbeddingScope NETEX_EMBEDDING_SCOPE =
            new AbstractLmdbStore.EmbeddingScope(Set.of("Quay", "StopPointInJourneyPattern", "Level",
                    "Entrance", "SiteEntrance_VersionStructure", "PointOnRoute", "BoardingPosition",
                    "FlexibleArea", "HailAndRideArea"));

    /** Prefix of the value a v1 database holds in {@code _class_idx} under key {0xFF,0xFF};
     *  used as the v1 signature by the sniff. */
    static final String RETIRED_V1_MARKER = "raw-utf8-nul:";
    /** Retirement message for refused v1 use. */
    private static final String RETIRED =
            "the v1 store format was retired; v2 is the only format. A v1 database cannot be read "
            + "by this jar — rebuild it from its feed, or read it with a pre-retirement jar and export.";

    private Stores() {}

    /** Open a store under an embedding scope; {@code defaultFormat} is used only when creating. */
    public static Store open(Path path, boolean readonly, String defaultFormat,
                             AbstractLmdbStore.EmbeddingScope embScope) {
        // An existing data.mdb means open; in that case defaultFormat is ignored.
        if (Files.exists(path.resolve("data.mdb"))) {
            // The return value is unused; only the throw for a non-v2 directory matters.
            sniffFormat(path); // verify: a v2 store is opened, anything else throws
            Store s = new V2Store(path, readonly, embScope);
            // Writable opens stamp provenance; readonly never stamps.
            if (!readonly) Provenance.stampOpen(path, false);
            return s;
        }
        // A readonly open of a missing store refuses rather than creating one.
        if (readonly)
            throw new IllegalArgumentException("cannot open storage readonly: " + path + " does not exist");
        return create(path, defaultFormat, embScope);
    }

    /** Open with the default embedding scope. */
    public static Store open(Path path, boolean readonly, String defaultFormat) {
        return open(path, readonly, defaultFormat, NETEX_EMBEDDING_SCOPE);
    }

    public static Store open(Path path, boolean readonly) { return open(path, readonly, V2); }

    public static boolean exists(Path path) {
        return Files.exists(path.resolve("data.mdb"));
    }

    /** Delete a store directory. Safe on a non-existent path. */
    public static void destroy(Path path) throws IOException {
        if (!Files.exists(path)) return;
        try (var walk = Files.walk(path)) {
            // Reverse path order puts entries inside a directory before the directory itself, so
            // each one is empty when deleted.
            for (Path p : walk.sorted(Comparator.reverseOrder()).toList()) Files.delete(p);
        }
    }

    /** Create a store under an embedding scope; {@code format} is V2 or RETIRED_V1. */
    public static Store create(Path path, String format, AbstractLmdbStore.EmbeddingScope embScope) {
        // Checked before the store is constructed, so stampOpen learns whether a database existed
        // before this call.
        boolean fresh = !Files.exists(path.resolve("data.mdb"));
        switch (format) {
            case V2: {
                Store s = new V2Store(path, false, embScope);
                Provenance.stampOpen(path, fresh);
                return s;
            }
            case RETIRED_V1: throw new IllegalArgumentException("--format v1: " + RETIRED);
            default: throw new IllegalArgumentException("unknown store format: " + format);
        }
    }

    /** Create a store under the default embedding scope. */
    public static Store create(Path path, String format) {
        return create(path, format, NETEX_EMBEDDING_SCOPE);
    }

    /** Which backend a store directory holds: returns v2, or throws naming either the retired
     *  v1 format or the format found instead. */
    public static String sniffFormat(Path path) {
        // The store's own map size, opened read-only so that sniffing never writes.
        try (Env<byte[]> sniff = Env.create(ByteArrayProxy.PROXY_BA)
                .setMapSize(AbstractLmdbStore.MAP_SIZE).setMaxDbs(4)
                .open(path.toFile(), EnvFlags.MDB_RDONLY_ENV, EnvFlags.MDB_NOTLS)) {
            String found = null;
            try {
                // A missing _meta dbi throws here and is caught below, which sends the sniff on to
                // the v1 check.
                Dbi<byte[]> meta = sniff.openDbi("_meta".getBytes(StandardCharsets.UTF_8));
                try (org.lmdbjava.Txn<byte[]> t = sniff.txnRead()) {
                    byte[] fmt = meta.get(t, "format".getBytes(StandardCharsets.UTF_8));
                    if (fmt != null) {
                        found = new String(fmt, StandardCharsets.UTF_8);
                        // Only an exact match is accepted; any other value falls through to the v1
                        // check and then the error.
                        if ("java-v2:1".equals(found)) return V2;
                    }
                }
            } catch (RuntimeException noMeta) { /* no/unreadable _meta: signature fallback below */ }
            if (looksLikeRetiredV1(sniff))
                throw new IllegalStateException(path + ": v1 (" + RETIRED_V1_MARKER + "*) — " + RETIRED);
            throw new IllegalStateException(path + ": not a toolkit store — _meta/format is "
                    + (found == null ? "absent" : "\"" + found + "\"") + ", expected \"java-v2:1\"");
        }
    }

    /** Positive v1 signature: the marker in {@code _class_idx} under key {0xFF,0xFF}.
     *  Any failure to read it answers false. */
    private static boolean looksLikeRetiredV1(Env<byte[]> env) {
        try {
            Dbi<byte[]> classIdx = env.openDbi("_class_idx".getBytes(StandardCharsets.UTF_8));
            try (org.lmdbjava.Txn<byte[]> t = env.txnRead()) {
                // The signed bytes -1, -1 are the key {0xFF,0xFF}.
                byte[] marker = classIdx.get(t, new byte[]{-1, -1});
                return marker != null && new String(marker, StandardCharsets.UTF_8).startsWith(RETIRED_V1_MARKER);
            }
        } catch (RuntimeException noMeta) {
            return false;
        }
    }
}
