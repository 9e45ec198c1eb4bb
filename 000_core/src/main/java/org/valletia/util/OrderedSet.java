package org.valletia.util;

import java.util.AbstractSet;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
*** A Set which keeps its elements in insertion order, and allows inserting at an index
**/

public class OrderedSet<E>
    extends AbstractSet<E>
{

    // ------------------------------------------------------------------------

    private List<E> list         = new ArrayList<E>();
    private boolean retainPos    = true;

    /**
    *** Constructor
    *** @param retainPos  True if re-adding an element keeps it in its original position,
    ***                   false to move it to the end
    **/
    public OrderedSet(boolean retainPos)
    {
        super();
        this.retainPos = retainPos;
    }

    // ------------------------------------------------------------------------

    public boolean add(E obj)
    {
        if (this.list.contains(obj)) {
            if (this.retainPos) { return false; }
            this.list.remove(obj);
        }
        return this.list.add(obj);
    }

    /* insert at index (an element already present is moved there) */
    public void add(int ndx, E obj)
    {
        this.list.remove(obj);
        this.list.add(Math.min(ndx, this.list.size()), obj);
    }

    /* add all elements of the array (null is ignored) */
    public boolean addAll(E arr[])
    {
        boolean changed = false;
        for (int i = 0; (arr != null) && (i < arr.length); i++) {
            changed |= this.add(arr[i]);
        }
        return changed;
    }

    public Iterator<E> iterator()
    {
        return this.list.iterator();
    }

    public int size()
    {
        return this.list.size();
    }

}
