package util.weakref;

import java.lang.ref.WeakReference;
import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * Iterates the live referents of a list of weak references, skipping the cleared ones.
 * remove() drops the reference of the element last returned by next(), so it must come before
 * the next hasNext() call (which may already have moved the underlying iterator on).
 */
public final class WeakRefIterator implements Iterator
{
    private final Iterator<WeakReference> references;
    private Object nextReferent;
    private boolean lookedAhead;

    public WeakRefIterator(Iterator<WeakReference> references)
    {
        this.references = references;
    }

    @Override
    public final boolean hasNext()
    {
        while (this.nextReferent == null && this.references.hasNext())
        {
            this.lookedAhead = true;
            this.nextReferent = this.references.next().get();
        }
        return this.nextReferent != null;
    }

    @Override
    public final Object next()
    {
        if (!hasNext())
        {
            throw new NoSuchElementException();
        }
        Object referent = this.nextReferent;
        this.nextReferent = null;
        this.lookedAhead = false;
        return referent;
    }

    @Override
    public final void remove()
    {
        if (this.lookedAhead)
        {
            throw new IllegalStateException("remove() must directly follow next()");
        }
        this.references.remove();
    }
}
