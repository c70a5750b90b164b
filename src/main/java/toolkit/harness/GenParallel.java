package toolkit.harness;

import java.util.Iterator;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;
import java.util.function.Supplier;

import toolkit.codec.FragmentCodec;
import toolkit.store.RawRow;
import toolkit.store.Store;
import toolkit.store.Txn;
import toolkit.store.WithFragment;
import toolkit.util.Conf;
import toolkit.util.Log;

/**
 * Optional parallel decoding and marshalling of journeys.
 *
 * <p>Both primitives hand results back in submission order through a bounded
 * window, so the consumer sees the same order as a serial run. With zero
 * workers no pool is used at all.</p>
 */
public final class GenParallel {

    /** The property name of the journey fan-out setting. */
    public static final String PROPERTY = Conf.EPIP_PARALLEL_JOURNEYS.property();

    private GenParallel() {}

    /** The configured journey fan-out; 0 or less means serial. */
    public static int workers() {
        // A negative setting is clamped to 0, which means serial.
        return Math.max(0, Conf.intOf(Conf.EPIP_PARALLEL_JOURNEYS));
    }

    /**
     * Decode {@code cls} rows of the txn ahead of the consumer, in store order.
     * Each worker thread owns its own FragmentCodec. Counts its decodes and
     * logs the total once the rows have been consumed.
     */
    public static Iterator<Object> decodeAhead(Store db, Txn txn, Class<?> cls, String tag) {
        int w = workers();
        if (w <= 0) {
            // With no workers, rows are decoded on the caller thread through the store's own
            // iterator.
            return counted(db.iterOnlyObjects(txn, cls).iterator(), tag + " decoded", 0);
        }
        Iterator<RawRow> raw = db.iterRawObjects(txn, cls).iterator();
        Iterator<Object> decoded = ordered(raw, () -> {
            FragmentCodec codec = new FragmentCodec();
            return (RawRow row) -> codec.decode(row.blob(), cls);
        }, w, tag + "-decode");
        return counted(decoded, tag + " decoded", w);
    }

    /**
     * Marshal journeys to fragments on worker threads, in the order they
     * arrive. Each result pairs the journey with its marshalled fragment.
     */
    public static Iterator<Object> marshalAhead(Iterator<Object> journeys, String tag) {
        int w = workers();
        if (w <= 0) {
            return counted(journeys, tag + " emitted", 0);
        }
        Iterator<Object> wrapped = ordered(journeys, () -> {
            // One codec per worker thread.
            FragmentCodec codec = new FragmentCodec();
            return (Object j) -> new WithFragment(j, codec.marshalFragment(j));
        }, w, tag + "-marshal");
        return counted(wrapped, tag + " emitted", w);
    }

    /**
     * Count what flows through, and report once the source is exhausted rather
     * than when the iterator is built.
     */
    private static Iterator<Object> counted(Iterator<Object> src, String label, int workers) {
        return new Iterator<Object>() {
            private long n;
            private boolean reported;

            @Override public boolean hasNext() {
                boolean h = src.hasNext();
                // The total is logged once, the first time the source reports no more items. A
                // consumer that stops early gets no report.
                if (!h && !reported) {
                    reported = true;
                    Log.info("[epip] %s %d rows (parallelJourneys=%d)", label, n, workers);
                }
                return h;
            }

            @Override public Object next() {
                if (!hasNext()) throw new java.util.NoSuchElementException();
                n++;
                return src.next();
            }
        };
    }

    /**
     * The shared mechanics: a per-thread worker function mapped over {@code src}
     * on a private pool, yielded in submission order through a bounded window.
     * The pool shuts down at exhaustion or on a worker fault or interruption; left unexhausted,
     * its idle threads end after a second.
     */
    private static <I> Iterator<Object> ordered(Iterator<I> src,
            Supplier<Function<I, Object>> perThread, int workers, String name) {
        // The window is the most items read ahead and held at once. For example, 1 worker gives 8
        // and 4 workers give 16.
        final int window = Math.max(8, 4 * workers);
        // Each pool thread calls perThread once and reuses that function, so no codec is shared
        // between threads.
        ThreadLocal<Function<I, Object>> fn = ThreadLocal.withInitial(perThread);
        java.util.concurrent.atomic.AtomicInteger seq = new java.util.concurrent.atomic.AtomicInteger();
        java.util.concurrent.ThreadFactory tf = r -> {
            Thread t = new Thread(r, "epip-" + name + "-" + seq.incrementAndGet());
            // Daemon threads keep a pool that is never drained from holding the JVM open at exit.
            t.setDaemon(true);
            return t;
        };
        ThreadPoolExecutor pool = new ThreadPoolExecutor(workers, workers, 1, TimeUnit.SECONDS,
                new LinkedBlockingQueue<>(), tf);
        // A consumer may stop early or throw without exhausting the iterator; idle workers then
        // end on their own once the queued items are done.
        pool.allowCoreThreadTimeOut(true);
        ArrayBlockingQueue<Future<Object>> inFlight = new ArrayBlockingQueue<>(window);

        return new Iterator<Object>() {
            private boolean done;

            private void fill() {
                // The source is read only on the consumer thread, so it need not be thread-safe.
                // Reading stops when the window is full.
                while (inFlight.remainingCapacity() > 0 && src.hasNext()) {
                    I item = src.next();
                    inFlight.add(pool.submit(() -> fn.get().apply(item)));
                }
            }

            @Override public boolean hasNext() {
                if (done) return false;
                fill();
                // An empty window after a fill means the source is exhausted. The pool is shut
                // down once, and later calls return false through done.
                if (inFlight.isEmpty()) {
                    done = true;
                    pool.shutdown();
                    return false;
                }
                return true;
            }

            @Override public Object next() {
                if (!hasNext()) throw new java.util.NoSuchElementException();
                // Results are taken from the head of the queue, which keeps submission order.
                // get() waits for that item even when later ones have already finished.
                Future<Object> f = inFlight.poll();
                try {
                    return f.get();
                } catch (InterruptedException e) {
                    // The interrupt flag is restored before the pool is stopped.
                    Thread.currentThread().interrupt();
                    pool.shutdownNow();
                    throw new IllegalStateException("interrupted in " + name, e);
                } catch (java.util.concurrent.ExecutionException e) {
                    pool.shutdownNow();
                    Throwable c = e.getCause();
                    // Unchecked causes are rethrown as they are, so the caller sees the worker's
                    // own exception. Checked ones are wrapped.
                    if (c instanceof RuntimeException re) throw re;
                    if (c instanceof Error er) throw er;
                    throw new IllegalStateException("failed in " + name, c);
                }
            }
        };
    }
}
