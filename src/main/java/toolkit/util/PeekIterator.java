package toolkit.util;

import java.util.Iterator;
import java.util.NoSuchElementException;

/** An iterator that can tell whether it has any element without consuming one; iterable once. */
public final class PeekIterator<T> implements Iterator<T>, Iterable<T> {

    private final Iterator<T> src;
    private T head;
    private boolean peeked;

    public PeekIterator(Iterator<T> src) {
        this.src = src;
    }

    /** Whether an element is left; consumes nothing. */
    public boolean hasAny() {
        return hasNext();
    }

    @Override
    public boolean hasNext() {
        if (peeked) return true;
        if (!src.hasNext()) return false;
        head = src.next();
        peeked = true;
        return true;
    }

    @Override
    public T next() {
        if (!hasNext()) throw new NoSuchElementException();
        peeked = false;
        T t = head;
        head = null;
        return t;
    }

    @Override
    public Iterator<T> iterator() {
        return this;
    }
}
