package toolkit.graph;

import it.unimi.dsi.fastutil.longs.LongArrays;

import java.util.Arrays;

/**
 * Compressed sparse row graph over long keys. nodes is sorted and unique. The out-neighbours of
 * nodes[k] are fwdKeys[fwdOff[k]..fwdOff[k+1]) and its in-neighbours are
 * invKeys[invOff[k]..invOff[k+1]). Both lists are sorted ascending.
 */
public final class Csr {
    public final long[] nodes;
    public final long[] fwdOff, invOff;
    public final long[] fwdKeys, invKeys;
    public final int n, e;

    private Csr(long[] nodes, long[] fwdOff, long[] fwdKeys, long[] invOff, long[] invKeys) {
        this.nodes = nodes; this.fwdOff = fwdOff; this.fwdKeys = fwdKeys;
        this.invOff = invOff; this.invKeys = invKeys;
        this.n = nodes.length; this.e = fwdKeys.length;
    }

    /** Build the CSR from parallel edge arrays. {@code src[i] -> dst[i]}. */
    public static Csr build(long[] src, long[] dst) {
        if (src.length != dst.length) throw new IllegalArgumentException("src/dst length mismatch");
        // build reorders and overwrites the caller's src and dst. Afterwards only their first E
        // entries are meaningful.
        int rawE = src.length;

        // 1) sort edges by (src, dst) in place via a co-sort on the parallel arrays
        LongArrays.parallelQuickSort(src, dst);

        // 2) dedupe in place -> first E entries of src/dst are unique sorted edges
        int E = 0;
        for (int i = 0; i < rawE; i++) {
            // After the sort, duplicates are adjacent, so comparing with the last kept entry
            // removes all of them. The i > 0 test keeps E - 1 from reading index -1.
            if (i > 0 && src[i] == src[E - 1] && dst[i] == dst[E - 1]) continue;
            src[E] = src[i]; dst[E] = dst[i]; E++;
        }

        // 3) sorted unique node table = unique(sort(concat(src, dst)))
        long[] cat = new long[2 * E];
        System.arraycopy(src, 0, cat, 0, E);
        System.arraycopy(dst, 0, cat, E, E);
        Arrays.parallelSort(cat);
        // cat[0] is always kept when cat is non-empty. Empty input gives zero nodes, and fwdOff
        // becomes {0}.
        int n = cat.length == 0 ? 0 : 1;
        for (int i = 1; i < cat.length; i++) if (cat[i] != cat[i - 1]) cat[n++] = cat[i];
        long[] nodes = Arrays.copyOf(cat, n);

        // 4) forward CSR: edges are already sorted by src -> prefix-sum offsets + dst as-is
        long[] fwdOff = new long[n + 1];
        int e = 0;
        // Both nodes and src ascend, so each node consumes exactly its run of src. Example: edges
        // 1→2, 1→3, 3→1 give nodes [1,2,3] and fwdOff [0,2,2,3].
        for (int k = 0; k < n; k++) {
            fwdOff[k] = e;
            long key = nodes[k];
            while (e < E && src[e] == key) e++;
        }
        fwdOff[n] = e;
        // Every src value is in nodes, so the walk should consume all E edges.
        if (e != E) throw new IllegalStateException("src key not in node table");
        long[] fwdKeys = Arrays.copyOf(dst, E);

        // 5) map each dst to its node index once, then inverse CSR by counting sort
        int[] dstIdx = new int[E];
        // Every dst is in nodes, so the search never returns a negative index.
        for (int i = 0; i < E; i++) dstIdx[i] = Arrays.binarySearch(nodes, fwdKeys[i]);
        long[] invOff = new long[n + 1];
        // Counts are stored one slot ahead so the prefix sum below turns them into start offsets.
        // With the edges above, the in-degrees are 1,1,1 and invOff becomes [0,1,2,3].
        for (int i = 0; i < E; i++) invOff[dstIdx[i] + 1]++;
        for (int k = 0; k < n; k++) invOff[k + 1] += invOff[k];
        long[] invKeys = new long[E];
        // cur[t] is the next free slot inside node t's in-list.
        int[] cur = new int[n];
        for (int i = 0; i < E; i++) { // edges sorted by src => each in-edge list comes out sorted
            int t = dstIdx[i];
            invKeys[(int) invOff[t] + cur[t]++] = src[i];
        }

        return new Csr(nodes, fwdOff, fwdKeys, invOff, invKeys);
    }

    /** Index of a full key in the node table, or -1. */
    public int nodeIndex(long fullKey) {
        // binarySearch returns a negative insertion point for a missing key; that is collapsed to
        // -1.
        int i = Arrays.binarySearch(nodes, fullKey);
        return i < 0 ? -1 : i;
    }

    public long[] out(long fullKey) {
        int i = nodeIndex(fullKey);
        // The result is a fresh copy. Offsets never exceed E, an int, so the casts are lossless.
        return i < 0 ? EMPTY : Arrays.copyOfRange(fwdKeys, (int) fwdOff[i], (int) fwdOff[i + 1]);
    }

    public long[] in(long fullKey) {
        int i = nodeIndex(fullKey);
        return i < 0 ? EMPTY : Arrays.copyOfRange(invKeys, (int) invOff[i], (int) invOff[i + 1]);
    }

    private static final long[] EMPTY = new long[0];
}
