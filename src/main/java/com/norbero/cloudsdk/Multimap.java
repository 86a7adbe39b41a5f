package com.norbero.cloudsdk;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Multimap of type Map<K, List<V>>. Used to manage a list of data coming
 * from native code using a key variable.
 *
 */
public class Multimap<K,V> {
	
	/**
	 * Each key holds a FIFO list, so values come back in insertion order. Lists stay in the map
	 * after they are emptied.
	 */
	private HashMap<K,List<V>> map = new HashMap<K,List<V>>();
	
	/**
	 * Add a value to the key list.
	 *
	 * @param key a key value.
	 * @param value the data to add.
	 */
	public void add(K key, V value) {
		synchronized (this) {
			List<V> currentList = map.get(key);
			if (currentList == null) {
				currentList = new ArrayList<V>();
			}
			currentList.add(value);
			map.put(key, currentList);
		}
	}
	
	/**
	 * Get the first value of the key list and remove it from the list.
	 *
	 * @param key a key value.
	 * @return the current value, or null if the list is missing or empty.
	 */
	public V getFirst(K key) {
		V ret = null;
		synchronized (this) {
			List<V> currentList = map.get(key);
			if (currentList != null) {
				try {
					// retrieve first
					ret = currentList.remove(0);
				} catch (IndexOutOfBoundsException e) {
				}
			}
		}
		return ret;
	}
}
