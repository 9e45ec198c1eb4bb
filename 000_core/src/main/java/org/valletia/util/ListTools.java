/*
 * Null-tolerant helpers for arrays and collections. The emptiness and membership tests treat null
 * as empty. The conversions copy array items into new or caller-supplied lists and sets, and the
 * array builders create new arrays sized by reflection. A null array yields an empty or unchanged
 * result in every method except toArray.
 */
package org.valletia.util;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
*** Array and collection tools
**/
public class ListTools
{

    // ------------------------------------------------------------------------

    /**
    *** Orders objects by their string value
    **/
    public static class StringComparator
        implements Comparator<Object>
    {
        public StringComparator()
        {
            super();
        }
        public int compare(Object o1, Object o2)
        {
            // A null object compares as the text "null".
            return String.valueOf(o1).compareTo(String.valueOf(o2));
        }
    }

    // ------------------------------------------------------------------------

    public static boolean isEmpty(Object a[])
    {
        return (a == null) || (a.length == 0);
    }

    public static boolean isEmpty(byte a[])
    {
        return (a == null) || (a.length == 0);
    }

    public static boolean isEmpty(int a[])
    {
        return (a == null) || (a.length == 0);
    }

    public static boolean isEmpty(Collection<?> c)
    {
        return (c == null) || c.isEmpty();
    }

    public static boolean isEmpty(Map<?,?> m)
    {
        return (m == null) || m.isEmpty();
    }

    public static boolean contains(Object a[], Object item)
    {
        // Membership uses equals, and a null item matches a null element.
        return (a != null) && Arrays.asList(a).contains(item);
    }

    // ------------------------------------------------------------------------

    public static <T> List<T> toList(T a[])
    {
        // Copies into an ArrayList because Arrays.asList alone is fixed-size, so the result can
        // grow.
        return (a == null)? new ArrayList<T>() : new ArrayList<T>(Arrays.asList(a));
    }

    /* adds the array items to the list, returns the list */
    @SuppressWarnings("unchecked")
    public static <T> List<T> toList(Object a[], List<T> list)
    {
        for (int i = 0; (a != null) && (i < a.length); i++) {
            // The cast is unchecked, so an element of the wrong type is only caught when it is
            // later read as T.
            list.add((T)a[i]);
        }
        return list;
    }

    /* adds the non-null array items to the set, returns the set */
    @SuppressWarnings("unchecked")
    public static <T> Set<T> toSet(Object a[], Set<T> set)
    {
        for (int i = 0; (a != null) && (i < a.length); i++) {
            // Null elements are skipped, and duplicates collapse under the set's own equality.
            if (a[i] != null) { set.add((T)a[i]); }
        }
        return set;
    }

    /* sorts in place (natural order when 'comp' is null; nulls last), returns the array */
    @SuppressWarnings("unchecked")
    public static <T> T[] sort(T a[], Comparator<? super T> comp)
    {
        if (a != null) {
            // Without a comparator the elements must be Comparable, else the sort throws
            // ClassCastException.
            Comparator<Object> c = (comp != null)? (Comparator<Object>)comp : (o1, o2) -> ((Comparable<Object>)o1).compareTo(o2);
            // nullsLast moves null elements to the end, e.g. {"b", null, "a"} becomes {"a", "b",
            // null}.
            Arrays.sort(a, Comparator.nullsLast(c));
        }
        return a;
    }

    /* a new array with 'item' appended */
    @SuppressWarnings("unchecked")
    public static <T> T[] add(T a[], T item)
    {
        // The new array takes the old component type, else the item's class, else Object; e.g.
        // add(null, "x") returns a String[1].
        Class<?> type = (a != null)? a.getClass().getComponentType() : ((item != null)? item.getClass() : Object.class);
        int len = (a != null)? a.length : 0;
        T n[] = (T[])Array.newInstance(type, len + 1);
        if (a != null) {
            System.arraycopy(a, 0, n, 0, len);
        }
        n[len] = item;
        return n;
    }

    /* 'len' items starting at 'ofs' */
    public static <T> T[] toArray(T a[], int ofs, int len)
    {
        // Items past the end of 'a' come back as null, e.g. length 3 with ofs 1 and len 5 gives
        // a[1], a[2] and three nulls; a negative len gives an empty array.
        return Arrays.copyOfRange(a, ofs, ofs + Math.max(len, 0));
    }

}
