package toolkit.harness;

import java.util.Map;

import toolkit.store.Store;
import toolkit.store.Txn;

public final class Ensemble {
    private Ensemble() {}

    /**
     * Stream all objects of the classes in db that have operations, applying all operations per class to each object
     * and yielding only the objects where at least one operation indicated an actual change.
     *
     * @param db open store
     * @param txn open transaction
     * @param operations map of class to list of operations on that class
     * @return an iterator of modified objects
     */
    public static java.util.Iterator<Object> applyOperations(Store db, Txn txn, Map<Class<?>, java.util.List<Operation>> operations) {
        // Only classes with a non-empty op list are scanned. Scan order follows dbNames, not the
        // map.
        java.util.Iterator<Class<?>> classes =
            db.dbNames(txn).stream().filter(c -> {
                java.util.List<Operation> ops = operations.get(c);
                return ops != null && !ops.isEmpty();
            }).iterator();

        return new java.util.Iterator<Object>() {
            java.util.Iterator<Object> current;
            java.util.List<Operation> currentOps;
            Object pending;

            @Override
            public boolean hasNext() {
                // The loop skips unchanged objects and moves to the next class when one runs dry.
                // pending keeps hasNext idempotent.
                while (pending == null) {
                    if (current != null && current.hasNext()) {
                        Object obj = current.next();
                        boolean changed = false;
                        for (Operation op : currentOps) {
                            // op.apply is called first, so every op runs even after an earlier one
                            // has reported a change.
                            changed = op.apply(obj) || changed;
                        }
                        if (changed) {
                            pending = obj;
                        }
                    } else if (classes.hasNext()) {
                        Class<?> clazz = classes.next();
                        currentOps = operations.get(clazz);
                        // Each class's objects are iterated lazily, one class at a time.
                        current = db.iterOnlyObjects(txn, clazz).iterator();
                    } else {
                        return false;
                    }
                }
                return true;
            }

            @Override
            public Object next() {
                if (!hasNext()) {
                    throw new java.util.NoSuchElementException();
                }
                Object o = pending;
                pending = null;
                return o;
            }
        };
    }

    /** Mutates the object depending on state and configuration; returns true if there is an actual change. */
    @FunctionalInterface
    public interface Operation {
        boolean apply(Object obj);
    }
}
