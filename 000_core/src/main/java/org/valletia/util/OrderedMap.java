package org.valletia.util;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;

/**
*** A map that keeps its keys in insertion order
**/
public class OrderedMap<K,V>
    extends LinkedHashMap<K,V>
{

    public OrderedMap()
    {
        super();
    }

    public Iterator<K> keyIterator()
    {
        return this.keySet().iterator();
    }

    /* the key at the insertion index (null when out of range) */
    public K getKey(int ndx)
    {
        ArrayList<K> keys = new ArrayList<K>(this.keySet());
        return ((ndx >= 0) && (ndx < keys.size()))? keys.get(ndx) : null;
    }

    public V getValue(int ndx)
    {
        K key = this.getKey(ndx);
        return (key != null)? this.get(key) : null;
    }

    /* the value of the first key (null when empty) */
    public V getFirstValue()
    {
        return this.getValue(0);
    }

    public int indexOfKey(Object key)
    {
        return new ArrayList<K>(this.keySet()).indexOf(key);
    }

}
