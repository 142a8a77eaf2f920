/*
 * Wraps a HashMap so that put and remove notify observers, passing the old or removed value. When
 * watchValueChanged is set, values that are Observable are also subscribed to, and a subscription
 * is dropped when its value is replaced or removed. Their notifications are relayed to this map's
 * observers through update. Reads delegate straight to the inner map and notify no one.
 */
package com.zalrebex.project.core.utils;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;
import java.util.Set;

public class ZangiObservableHashMap<K, V> extends ZangiObservableObject implements Observer {
    private final HashMap<K, V> mHashMap = new HashMap<K, V>();
    private final boolean mWatchValueChanged;

    public ZangiObservableHashMap(boolean watchValueChanged) {
        mWatchValueChanged = watchValueChanged;
    }

    public boolean containsKey(K key) {
        return mHashMap.containsKey(key);
    }

    /**
     * Live view; changes made through it skip both notification and observer bookkeeping.
     */
    public Set<Map.Entry<K, V>> entrySet() {
        return mHashMap.entrySet();
    }

    public V get(K key) {
        return  mHashMap.get(key);
    }

    /**
     * Walks the entry iteration order to the i-th value, costing O(i). HashMap order is
     * unspecified and can change after puts. An index out of range gives null.
     */
    public V getAt(int i) {
        int j = 0;
        V res = null;
        for (Map.Entry<K, V> elem : mHashMap.entrySet()) {
            if (j == i) {
                res = elem.getValue();
                break;
            } else {
                j++;
            }
        }
        return res;
    }

    public boolean isEmpty() {
        return  mHashMap.isEmpty();
    }

    /**
     * Null values are neither stored nor notified. The null return is then indistinguishable from
     * a key that had no previous value.
     */
    public V put(K key, V value) {
        if (value == null) { // don't put NULL value in hash map because don't store NULLs
            return null;
        }
        V oldValue = mHashMap.put(key, value);
        // Unsubscribes from the replaced value before subscribing to the new one. This keeps the
        // map registered once even when the same value is put again.
        if (mWatchValueChanged && oldValue instanceof Observable) {
            ((Observable)oldValue).deleteObserver(this);
        }
        if (mWatchValueChanged && value instanceof Observable) {
            ((Observable)value).addObserver(this);
        }
        super.setChangedAndNotifyObservers(oldValue);
        return oldValue;
    }

    /**
     * Observers are notified even when the key was absent, with null as the argument.
     */
    public V remove(K key) {
        V res = mHashMap.remove(key);
        if (mWatchValueChanged && res != null && res instanceof Observable) {
            ((Observable)res).deleteObserver(this);
        }
        super.setChangedAndNotifyObservers(res);
        return res;
    }

    public int size() {
        return mHashMap.size();
    }

    /**
     * Forwards a watched value's notification, passing along that value's own argument.
     */
    @Override
    public void update(Observable observable, Object param) {
        super.setChangedAndNotifyObservers(param);
    }

    /**
     * Live view; removing through it skips notification and unsubscription.
     */
    public Collection<V> values() {
        return mHashMap.values();
    }
}
