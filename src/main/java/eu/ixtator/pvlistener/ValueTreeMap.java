/*
 * A TreeMap that orders its entries by value rather than by key. The comparator looks up each
 * key's value in a side LinkedHashMap, so put and remove keep both maps in step. A key appears at
 * most once, and entries with equal values stay in the order they were put. Two transient fields
 * in the comparator, put and remove, change how ties compare during the matching operation.
 */
package eu.ixtator.pvlistener;

import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TreeMap;

public class ValueTreeMap<K, V> extends TreeMap<K, V> {
	private static final long serialVersionUID = 9014911554760801734L;
	
	public ValueTreeMap(Comparator<? super V> comparator) {
		super(new ValueComparator<K, V>(comparator));
	}
	
	@SuppressWarnings("unchecked")
	@Override
	public V put(K key, V value) {
		ValueComparator<K, V> comparator = (ValueComparator<K, V>)comparator();
		// The tree position depends on the old value, so the old entry has to go before the new
		// value is stored.
		if (comparator.map.containsKey(key))
			remove(key);
		comparator.map.put(key, value);
		// When another key already holds an equal value, ties compare as 1 for the new key, so it
		// lands after them instead of replacing their entry.
		if (containsValue(value))
			comparator.put = key;
		V old = super.put(key, value);
		comparator.put = null;
		return old;
	}
	
	@SuppressWarnings("unchecked")
	@Override
	public V remove(Object key) {
		ValueComparator<K, V> comparator = (ValueComparator<K, V>)comparator();
		// Marks the target so only that exact key compares as 0; equal-valued entries are steered
		// towards it by the order they were put in.
		comparator.remove = key;
		V removed = super.remove(key);
		comparator.map.remove(key);
		comparator.remove = null;
		return removed;
	}
	
	private static final class ValueComparator<K, V> implements Comparator<K> {
		private final Comparator<? super V> comparator;
		/** In the order the keys were put, which is the tree's order among equal values */
		private final Map<K, V> map = new LinkedHashMap<>();
		private K put = null;
		private Object remove = null;
		
		private ValueComparator(Comparator<? super V> comparator) {
			this.comparator = comparator;
		}
		
		@Override
		public int compare(K o1, K o2) {
			// Outside a put, a key with no value in the side map never compares as 0, so get and
			// containsKey miss it.
			if (put == null && (map.get(o1) == null || map.get(o2) == null))
				return -1;
			int comp = comparator.compare(map.get(o1), map.get(o2));
			if (remove != null)
				return remove == o2 || remove.equals(o2) ? 0 : comp == 0 ? (putBefore(o2, remove) ? 1 : -1) : comp;
			else
				return put == o1 && comp == 0 ? 1 : comp;
		}
		
		/**
		 * Walks the keys in insertion order and reports whether key comes before other; if neither
		 * is present, it returns false.
		 */
		private final boolean putBefore(K key, Object other) {
			for (K k : map.keySet())
				if (k.equals(key) || k.equals(other))
					return k.equals(key);
			return false;
		}
	}
}
