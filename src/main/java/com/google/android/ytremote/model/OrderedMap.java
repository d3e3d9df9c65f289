/*
 * Keeps key/value pairs in insertion order and allows lookup by key or by position. A list of
 * entries holds the order, and a second map records each key's current list index. Every mutation
 * that shifts positions calls refreshIndexMap over the affected range so that the two stay
 * aligned. Keys and values must be non-null. In key reads such as get, getIndex and getNext, a
 * missing key fails a precondition instead of returning null. entrySet and values return
 * snapshots, while keySet returns the index map's own key view.
 */
package com.google.android.ytremote.model;

import com.google.android.ytremote.util.Preconditions;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A map allowing access using both a numeric index or a keys.
 *
 */
public class OrderedMap<K, V> implements Map<K, V> {

  /**
   * Maps each key to its position in list; refreshIndexMap rewrites it after inserts, moves and
   * removals.
   */
  private final Map<K, Integer> indexMap = new ConcurrentHashMap<>();
  /**
   * Entries in order; this holds the positions and the size.
   */
  private final List<ListObject> list = new Vector<>();

  @Override
  public void clear() {
    indexMap.clear();
    list.clear();
  }

  @Override
  public boolean containsKey(Object key) {
    return indexMap.containsKey(key);
  }

  @Override
  public boolean containsValue(final Object value) {
    for (ListObject listObject : list) {
      if (value.equals(listObject.getValue())) {
        return true;
      }
    }
    return false;
  }

  @Override
  public Set<Entry<K, V>> entrySet() {
    // Builds a fresh set of read-only entries, so later changes to the map do not show in it, and
    // setValue throws.
    Set<Entry<K, V>> result = new HashSet<>();
    for (final ListObject entry : list) {
      result.add(new Entry<K, V>() {
        @Override
        public K getKey() {
          return entry.getKey();
        }

        @Override
        public V getValue() {
          return entry.getValue();
        }

        @Override
        public V setValue(V object) {
          throw new UnsupportedOperationException("setValue not supported on immutable entry");
        }
      });
    }
    return result;
  }

  public V get(int location) {
    Preconditions.checkState(location < list.size());
    return list.get(location).getValue();
  }

  @Override
  public V get(Object key) {
    Preconditions.checkNotNull(key);
    Preconditions.checkState(indexMap.containsKey(key));
    return list.get(indexMap.get(key)).getValue();
  }

  public int getIndex(K key) {
    Preconditions.checkNotNull(key);
    Preconditions.checkState(indexMap.containsKey(key));
    return indexMap.get(key);
  }

  /**
   * Returns the element after the element indicated by the tag. Throws an exception if the object
   * with the given tag does not have a "successor".
   */
  public V getNext(K key) {
    Preconditions.checkNotNull(key);
    Preconditions.checkState(indexMap.containsKey(key));
    // E.g. with keys [a,b,c], getNext(b) reads index 2 and returns c's value; getNext(c) fails the
    // check, since 3 is not below 3.
    final int currentIndex = indexMap.get(key) + 1;
    Preconditions.checkState(currentIndex < list.size());
    return list.get(currentIndex).getValue();
  }

  /**
   * Returns the element before the element indicated by the tag. Throws an exception if the object
   * with the given tag does not have a "predecessor".
   */
  public V getPrevious(K key) {
    Preconditions.checkNotNull(key);
    Preconditions.checkState(indexMap.containsKey(key));
    final int currentIndex = indexMap.get(key) - 1;
    Preconditions.checkState(currentIndex >= 0);
    return list.get(currentIndex).getValue();
  }

  public boolean hasNext(K key) {
    Preconditions.checkNotNull(key);
    Preconditions.checkState(indexMap.containsKey(key));
    final int currentIndex = indexMap.get(key) + 1;
    return currentIndex < list.size();
  }

  public boolean hasPrevious(K key) {
    Preconditions.checkNotNull(key);
    Preconditions.checkState(indexMap.containsKey(key));
    return indexMap.get(key) > 0;
  }

  public void insert(int index, K key, V value) {
    Preconditions.checkNotNull(key);
    Preconditions.checkNotNull(value);
    Preconditions.checkArgument(index >= 0, index);
    Preconditions.checkArgument(index <= list.size());
    Preconditions.checkArgument(!indexMap.containsKey(key));

    // Inserting shifts later entries right by one, so their indices are rewritten from index + 1;
    // e.g. [a,b] with insert(0, x) becomes [x,a,b], and a and b get 1 and 2.
    list.add(index, new ListObject(key, value));
    indexMap.put(key, index);
    refreshIndexMap(index + 1);
  }

  @Override
  public boolean isEmpty() {
    return list.isEmpty();
  }

  @Override
  public Set<K> keySet() {
    return indexMap.keySet();
  }

  /**
   * Shifts one key by delta positions, clamped to the ends of the list.
   */
  public synchronized void move(K key, int delta) {
    Preconditions.checkNotNull(key);
    Preconditions.checkState(indexMap.containsKey(key));
    final int indexOfExistingItem = indexMap.get(key);
    ListObject item = list.remove(indexOfExistingItem);
    // The clamp uses the size after removal, so the item can land at the very end; e.g. [a,b,c,d]
    // with move(b, 2) removes index 1, gets newIndex min(3, 3) = 3, and yields [a,c,d,b].
    final int newIndex = Math.min(Math.max(indexOfExistingItem + delta, 0), list.size());
    list.add(newIndex, item);
    // Only positions between the old and new index changed, so only that range is rewritten: in
    // the example c gets 1, d gets 2 and b gets 3.
    refreshIndexMap(indexOfExistingItem, newIndex);
  }

  @Override
  public V put(K key, V value) {
    Preconditions.checkNotNull(key);
    Preconditions.checkNotNull(value);
    V oldValue = null;
    if (indexMap.containsKey(key)) {
      oldValue = list.get(indexMap.get(key)).getValue();
    }
    // Values are never null, so a non-null oldValue means the key exists. It is then replaced in
    // place and keeps its position; otherwise the pair is appended.
    if (oldValue != null) {
      Integer index = indexMap.get(key);
      list.set(index, new ListObject(key, value));
    } else {
      insert(list.size(), key, value);
    }
    return oldValue;
  }

  @Override
  public void putAll(Map<? extends K, ? extends V> elements) {
    for (Entry<? extends K, ? extends V> element : elements.entrySet()) {
      put(element.getKey(), element.getValue());
    }
  }

  public V remove(int index) {
    Preconditions.checkState(index >= 0);
    Preconditions.checkState(index < list.size());
    ListObject listObject = list.remove(index);
    indexMap.remove(listObject.getKey());
    // Later entries shifted left by one, so their indices are rewritten from index; on an emptied
    // list refreshIndexMap does nothing.
    refreshIndexMap(index);
    return listObject.getValue();
  }

  @Override
  public V remove(Object key) {
    Preconditions.checkNotNull(key);
    if (!indexMap.containsKey(key)) {
      // Unlike get, a missing key is not a failure here.
      return null;
    }
    int index = indexMap.get(key);
    indexMap.remove(key);
    V value = list.remove(index).getValue();
    refreshIndexMap(index);
    return value;
  }

  @Override
  public int size() {
    return list.size();
  }

  public List<V> subList(K fromKey, int numElements) {
    Preconditions.checkNotNull(fromKey);
    Preconditions.checkArgument(numElements > 0);
    if (!indexMap.containsKey(fromKey)) {
      return Collections.emptyList();  // fromKey does not exist.
    }
    List<V> result = new ArrayList<>();
    // Takes up to numElements values, starting with fromKey's own entry; e.g. size 5, fromKey at 3
    // and numElements 4 give stopIndex 5 and two values.
    final int stopIndex = Math.min(list.size(), indexMap.get(fromKey) + numElements);
    for (int index = indexMap.get(fromKey); index < stopIndex; index++) {
      result.add(list.get(index).getValue());
    }
    return result;
  }

  public List<V> valueList() {
    ArrayList<V> result = new ArrayList<>();
    for (ListObject holder : list) {
      result.add(holder.getValue());
    }
    return result;
  }

  @Override
  public Collection<V> values() {
    return valueList();
  }

   /**
    * Upates the index map from the specified location to the end given the current contents of list.
    */
  private void refreshIndexMap(int index) {
    // A negative start or an empty list leaves the index map untouched.
    if (index < 0 || list.size() <= 0) {
      return;
    }
    refreshIndexMap(index, list.size() - 1);
  }

  /**
   * Updates the index map between the two specified locations given the current contents of
   * list.
   */
  private void refreshIndexMap(int index1, int index2) {
    // The bounds may come in either order and are clamped to valid positions; on an empty list, to
    // is -1 and the loop does not run.
    final int from = Math.max(Math.min(index1, index2), 0);
    final int to = Math.min(Math.max(index1, index2), list.size() - 1);
    for (int j = from; j <= to; ++j) {
      indexMap.put(list.get(j).getKey(), j);
    }
  }

  /**
   * Fixed key/value pair stored in list; put replaces a value by swapping in a new instance.
   */
  private final class ListObject {

    private final K key;
    private final V value;

    public ListObject(K key, V value) {
      this.key = key;
      this.value = value;
    }

    public K getKey() {
      return key;
    }

    public V getValue() {
      return value;
    }
  }
}
