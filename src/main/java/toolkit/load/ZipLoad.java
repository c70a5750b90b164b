package toolkit.load;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Semaphore;
import java.util.function.Consumer;
import java.util.function.Predicate;
import java.util.zip.GZIPInputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import toolkit.store.AbstractLmdbStore;
import toolkit.store.ObjectWriter;
import toolkit.store.Store;
import toolkit.store.Txn;
import toolkit.util.Conf;
import toolkit.util.Log;

/** Loads every XML member of a zip into one {@link Store}.
 *
 * <p>A member may be stored plain ({@code .xml}) or gzip-compressed
 * ({@code .xml.gz}); each member stream is wrapped accordingly.
 *
 * <p>Members are written in write transactions committed every {@link #TXN_BATCH}
 * members ({@link Conf#LOAD_ZIP_TXN_BATCH}) and once more at the end.
 *
 * <p>With {@link Conf#LOAD_ZIP_WORKERS} above zero and more than one member, worker
 * threads parse members into bounded per-member queues while a single writer drains
 * them strictly in member order; otherwise members are parsed and written serially. */
public final class ZipLoad {

  private ZipLoad() {}

  /** Optional per-load knobs; nulls select the defaults.
   *
   * @param memberFilter keeps a member only when {@code .test(entryName)} passes;
   *     {@code null} keeps all XML members.
   * @param memberOrder comparator on entry names fixing the member order; {@code null}
   *     keeps zip order.
   * @param mergePolicies per-class merge policies installed for the duration of the
   *     load.
   * @param postLoad a callback on the store. */
  public record Options(Predicate<String> memberFilter, Comparator<String> memberOrder,
      Map<Class<?>, ObjectWriter.MergeFn> mergePolicies, Consumer<Store> postLoad) {
    public static final Options DEFAULTS = new Options(null, null, null, null);
  }

  public static LoadStats run(Path zip, Store store, NetexLoader loader, Options opts)
      throws Exception {
    if (opts == null) opts = Options.DEFAULTS;
    LoadStats total = LoadStats.ZERO;
    Map<Class<?>, ObjectWriter.MergeFn> policies = (opts.mergePolicies() == null)
        ? Map.of() : opts.mergePolicies();
    try (ZipFile zf = new ZipFile(zip.toFile())) {
      List<ZipEntry> members = new ArrayList<>();
      int filtered = 0, nonXml = 0;
      for (Iterator<? extends ZipEntry> en = zf.entries().asIterator();
           en.hasNext(); ) {
        ZipEntry e = en.next();
        if (e.isDirectory()) continue;
        String lower = e.getName().toLowerCase();
        // Suffixes are matched case-insensitively; other members are counted and skipped.
        if (!lower.endsWith(".xml") && !lower.endsWith(".xml.gz")) {
          nonXml++;
          continue;
        }
        // The filter sees the entry name in its original case.
        if (opts.memberFilter() != null && !opts.memberFilter().test(e.getName())) {
          filtered++;
          continue;
        }
        members.add(e);
      }
      if (opts.memberOrder() != null)
        members.sort(Comparator.comparing(ZipEntry::getName, opts.memberOrder()));
      if (filtered > 0 || nonXml > 0)
        Log.info("[zipload] %d members skipped by filter, %d non-XML members ignored",
            filtered, nonXml);
      // An empty selection is an error rather than a zero-object load.
      if (members.isEmpty())
        throw new IllegalStateException(zip + ": no loadable XML members" +
            (filtered + nonXml > 0 ? " (" + (filtered + nonXml) + " skipped/ignored)" : ""));
      policies.forEach(store::setMergePolicy);
      try {
        // One member gains nothing from a pipeline, so it always loads serially.
        total = WORKERS > 0 && members.size() > 1 ?
            runPipelined(zip, store, loader, members) :
            runSerial(zip, store, loader, members, zf);
      } finally {
        // Policies are removed even when the load fails, so they never outlive this call.
        for (Class<?> c : policies.keySet()) store.setMergePolicy(c, null);
      }
    }
    if (store instanceof AbstractLmdbStore als) als.logLoadProfile("members");
    NetexLoader.reportDropped(zip.getFileName().toString(), total);
    return total;
  }

  private static LoadStats runSerial(Path zip, Store store, NetexLoader loader,
      List<ZipEntry> members, ZipFile zf) throws Exception {
    LoadStats total = LoadStats.ZERO;
    Batcher batch = new Batcher(store);
    try {
      for (ZipEntry e : members) {
        try (InputStream in = wrap(
            zf.getInputStream(e), e.getName())) {
          NetexLoader.Parse p = loader.open(in,
              zip.getFileName() + "!" + e.getName());
          try {
            store.insertAnyObjects(batch.txn(), p.objects());
          } finally {
            // Closed even when insertion throws; memberDone and finish run only on success.
            p.closeReader();
          }
          batch.memberDone();
          total = total.plus(p.finish());
        }
      }
      batch.commitPending();
    } finally {
      // On failure, already committed batches stay in the store; the open txn is closed without
      // commit.
      batch.close();
    }
    logTxns(members.size(), batch);
    return total;
  }

  private static void logTxns(int members, Batcher batch) {
    Log.info("[zipload] %d members, %d write txns, commit %.1f s (%.0f ms/txn)",
        members, batch.txns, batch.commitNanos / 1e9,
        batch.txns == 0 ? 0.0 : batch.commitNanos / 1e6 / batch.txns);
  }

  private static final int TXN_BATCH =
      Math.max(1, Conf.intOf(Conf.LOAD_ZIP_TXN_BATCH));

  /** Write txn opened on demand and committed every {@link #TXN_BATCH} members and
   * once at the end; {@link #close()} closes an uncommitted txn without committing
   * it. Used only by the writing thread. */
  private static final class Batcher implements AutoCloseable {
    private final Store store;
    private Txn open;
    private int inBatch;
    long commitNanos;
    int txns;

    Batcher(Store store) {
      this.store = store;
    }

    Txn txn() {
      if (open == null) open = store.rwTxn();
      return open;
    }

    void memberDone() {
      if (++inBatch >= TXN_BATCH) commitPending();
    }

    void commitPending() {
      if (open == null) return;
      long t0 = System.nanoTime();
      open.commit();
      open.close();
      // Timing covers both commit and close.
      commitNanos += System.nanoTime() - t0;
      txns++;
      open = null;
      inBatch = 0;
    }

    @Override
    public void close() {
      if (open == null) return;
      open.close();
      open = null;
      inBatch = 0;
    }
  }

  static InputStream wrap(InputStream raw, String name) throws IOException {
    return name.toLowerCase().endsWith(".gz") ?
    new BufferedInputStream(new GZIPInputStream(raw, 1 << 16), 1 << 20) :
    new BufferedInputStream(raw, 1 << 20);
  }

  private static final int WORKERS = Conf.intOf(Conf.LOAD_ZIP_WORKERS);
  /**
   * ArrayBlockingQueue rejects a capacity below 1, so this must be at least 1.
   */
  private static final int QUEUE_CAP = Conf.intOf(Conf.LOAD_ZIP_QUEUE);
  /** End-of-stream marker; never a legal parse item. */
  private static final Object END = new Object();

  private static final class Pipe {
    final ZipEntry entry;
    final String label;
    final ArrayBlockingQueue<Object> q = new ArrayBlockingQueue<>(QUEUE_CAP);
    /**
     * Written by a worker thread and read by the writer thread.
     */
    volatile NetexLoader.Parse parse;
    volatile Throwable error;

    Pipe(ZipEntry entry, String label) {
      this.entry = entry;
      this.label = label;
    }
  }

  /** Parse workers fill bounded per-member queues; the calling thread drains them in
   * member order, so the write order matches the serial run. A worker failure is
   * rethrown once its member has been drained; on any exit the pool is shut down and
   * the workers' zip handles are closed. */
  private static LoadStats runPipelined(Path zip, Store store, NetexLoader loader,
      List<ZipEntry> members) throws Exception {
    // No more threads than members.
    int workers = Math.min(WORKERS, members.size());
    Log.info("[zipload] pipelined: %d parse workers, 1 writer, %d members, " +
            "queue %d", workers, members.size(), QUEUE_CAP);
    List<Pipe> pipes = new ArrayList<>(members.size());
    for (ZipEntry e : members) pipes.add(new Pipe(e, zip.getFileName() + "!" + e.getName()));
    List<ZipFile> handles = new ArrayList<>(workers);
    // Each pool thread opens and keeps its own ZipFile; handles collects them for closing.
    ThreadLocal<ZipFile> handle = new ThreadLocal<>();
    ExecutorService pool = Executors.newFixedThreadPool(workers, r -> {
      Thread t = new Thread(r, "zipload-parse");
      // Daemon threads cannot keep the JVM alive if a worker is still blocked.
      t.setDaemon(true);
      return t;
    });
    // Limits how many members are parsed ahead of the writer: a worker acquires a
    // permit before parsing, the writer releases it once that member is drained.
    Semaphore inFlight = new Semaphore(workers + 1, true);
    LoadStats total = LoadStats.ZERO;
    Batcher batch = new Batcher(store);
    try {
      for (Pipe p : pipes) pool.execute(() -> {
        try {
          // The pool runs tasks in submission order, so permits go to members in the order the
          // writer drains them.
          inFlight.acquire();
          ZipFile zf = handle.get();
          if (zf == null) {
            // one private zip handle per worker thread, opened under the lock the cleanup holds
            // and not once the pool is shut down, so every handle opened is closed
            synchronized (handles) {
              if (pool.isShutdown()) return;
              zf = new ZipFile(zip.toFile());
              handle.set(zf);
              handles.add(zf);
            }
          }
          try (InputStream in = wrap(
              zf.getInputStream(p.entry), p.entry.getName())) {
            NetexLoader.Parse parse = loader.open(in, p.label);
            // Set before objects are read so the writer can call finish; if open throws, error is
            // set and finish is never reached.
            p.parse = parse;
            try {
              Iterator<Object> it = parse.objects();
              while (it.hasNext()) p.q.put(it.next());
            } finally {
              parse.closeReader();
            }
          }
        } catch (Throwable t) {
          p.error = t;
          // The interrupt of shutdownNow is kept, so the put of END below does not block on a
          // full queue that no writer drains any more.
          if (t instanceof InterruptedException) Thread.currentThread().interrupt();
        } finally {
          try {
            // Always queued, even after a failure, so the writer's PipeIterator ends.
            p.q.put(END);
          } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
          }
        }
      });
      for (Pipe p : pipes) {
        try {
          store.insertAnyObjects(batch.txn(), new PipeIterator(p));
          // Objects queued before the failure were already inserted; throwing before memberDone,
          // which may commit, leaves them in the uncommitted txn, which close discards.
          if (p.error != null) throw asException(p.error);
          batch.memberDone();
        } finally {
          // Released even when insertion fails, letting the next member's worker proceed.
          inFlight.release();
        }
        total = total.plus(p.parse.finish());
      }
      batch.commitPending();
    } finally {
      batch.close();
      // Interrupts workers blocked on acquire or put.
      pool.shutdownNow();
      synchronized (handles) {
        for (ZipFile zf : handles) {
          try {
            zf.close();
          } catch (IOException ignored) {
          }
        }
      }
    }
    logTxns(members.size(), batch);
    return total;
  }

  private static Exception asException(Throwable t) {
    return t instanceof Exception e ? e :
    new IllegalStateException("parse worker failed", t);
  }

  /** Blocking iterator over one worker queue until its END sentinel; only the
   * writing thread drains it. */
  private static final class PipeIterator implements Iterator<Object> {
    private final Pipe pipe;
    private Object pending;
    private boolean done;

    PipeIterator(Pipe pipe) {
      this.pipe = pipe;
    }

    @Override
    public boolean hasNext() {
      if (done) return false;
      // A null pending means no item is held; queue items are never null, since ArrayBlockingQueue
      // rejects null.
      if (pending != null) return true;
      try {
        Object o = pipe.q.take();
        if (o == END) {
          // Latched, so later calls return false without taking from the queue again.
          done = true;
          return false;
        }
        pending = o;
        return true;
      } catch (InterruptedException e) {
        // The interrupt flag is restored before the unchecked failure.
        Thread.currentThread().interrupt();
        throw new IllegalStateException("interrupted draining " + pipe.label, e);
      }
    }

    @Override
    public Object next() {
      if (!hasNext()) throw new NoSuchElementException();
      Object o = pending;
      pending = null;
      return o;
    }
  }
}
