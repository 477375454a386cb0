package util.weakref;


import java.lang.ref.Reference;
import java.lang.ref.WeakReference;
import java.util.AbstractCollection;
import java.util.ArrayList;
import java.util.Iterator;

/**
 * A collection of weak references ("weak bag").
 */
public final class WeakRefCollection extends AbstractCollection
{
  /**
   * Holds only WeakReference entries; cleared ones stay in the list until size() prunes them.
   */
  public final ArrayList references;

  public WeakRefCollection()
  {
    references = new ArrayList();
  }

  @Override
  public final boolean add(Object object)
  {
    // Only a weak reference is kept, so being in this collection does not keep the object alive.
    return references.add(new WeakReference(object));
  }

  @Override
  public final void clear()
  {
    references.clear();
  }

  @Override
  public final boolean contains(Object object)
  {
    if (object != null)
    {
      // Cleared entries return null from get(), so they never equal a non-null argument.
      for (WeakReference ref : (ArrayList<WeakReference>) references)
      {
        if (object.equals(ref.get()))
          return true;
      }
    }

    return false;
  }

  @Override
  public final Iterator iterator()
  {
    return new WeakRefIterator(references.iterator());
  }

  @Override
  public final boolean remove(Object object)
  {
    if (object != null)
    {
      for (int i = 0, size = references.size(); i < size; i++)
      {
        if (object.equals(((WeakReference) references.get(i)).get()))
        {
          // Returns right after removing, so the size read before the loop is never used on the
          // shortened list. Only the first match is removed.
          references.remove(i);

          return true;
        }
      }
    }

    return false;
  }

  @Override
  public final int size()
  {
    // Counting also prunes cleared entries, so size() changes the list. The count can still drop
    // later as more referents are collected.
    // Drop references whose objects have been collected
    for (Iterator iterator = references.iterator(); iterator.hasNext();)
    {
      final Reference reference = (WeakReference) iterator.next();

      if (reference.get() == null)
        iterator.remove();
    }

    return references.size();
  }
}
