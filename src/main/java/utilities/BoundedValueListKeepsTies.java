package utilities;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Random;

/**
 * This class keeps a limited number of objects sorted by their associated
 * score values, keeping only those that have the most extreme values of those
 * seen, while also keeping all objects whose values are tied with the value
 * at the current cutoff.  The list may therefore grow beyond its capacity when ties occur.
 */
public class BoundedValueListKeepsTies<T> {
	/**
	 * Set by every change to objects; readers call sort() lazily before relying on order, so
	 * offers below capacity never pay for sorting.
	 */
	private boolean needsSorting = false;
	
	private final boolean keepHighestScores;
	private final List<ValuedObject<T>> objects; 
	private final int capacity;
	/**
	 * Orders the best value first, so index 0 holds the best score and the last index holds the
	 * current cutoff.
	 */
	private final Comparator<ValuedObject<T>> comparator; 
	
	/**
	 * Construct with a maximum capacity and 
	 * indicate whether to keep the best (maximal extreme) or
	 * worst (minimal extreme) scores.
	 * @param capacity		Maximum number of objects to keep
	 * @param keepHighestScores	True if the best values (maxima) are retained
	 * @throws IllegalArgumentException if the provided capacity < 1
	 */
	public BoundedValueListKeepsTies(int capacity, boolean keepHighestScores) {
		if (capacity < 1)
			throw new IllegalArgumentException("Capacity must be at least 1");
		this.capacity = capacity;
		objects = new ArrayList<ValuedObject<T>>(capacity);
		this.keepHighestScores = keepHighestScores;
		if (keepHighestScores) {
			comparator = new Comparator<ValuedObject<T>>() {
				@Override
				public int compare(ValuedObject<T> o1, ValuedObject<T> o2) {
					// sort such that the top row will have the highest value:
					if (o1.value < o2.value)
						return 1;
					else if (o1.value > o2.value)
						return -1;
					return 0;
				}
			};
		} else {
			comparator = new Comparator<ValuedObject<T>>() {
				@Override
				public int compare(ValuedObject<T> o1, ValuedObject<T> o2) {
					// sort such that the top row will have the lowest value:
					if (o1.value < o2.value)
						return -1;
					else if (o1.value > o2.value)
						return 1;
					return 0;
				}
			};
		}
	}
	/**
	 * Will offer the object-value pair to this list.  If the pair fulfills the scoring constraints, 
	 * it will be retained.
	 * @param object	The object to potentially add
	 * @param value		The object's score, used for sorting
	 * @return True if the object was retained
	 */
	public boolean offer(T object, int value) {
		// Until capacity is reached every offer is kept whatever its value; a cutoff only exists
		// once the list is full.
		if (objects.size() < capacity) {
			needsSorting = true;
			return objects.add(new ValuedObject<T>(object, value));
		}
		// Might it be possible that the cutoff isn't fixed yet?  Might be, as the capacity has been reached,
		// but if there remain non-added ties, then more objects can be added.
		// We can do this by check whether the end were tied or had different values:
		if (needsSorting)
			sort();
		// After sorting, the last entry is the worst kept value, the cutoff every later offer is
		// measured against.
		int currentCutoff = objects.get(objects.size() - 1).value;
		if (keepHighestScores && value > currentCutoff || ! keepHighestScores && value < currentCutoff) {
			needsSorting = true;
			// Comparing indices capacity-1 and capacity-2 tells whether the cutoff tie reaches
			// back into the first capacity slots. E.g. capacity 3 keeping highest, values
			// [9,7,5,5], offer 8: slots 2 and 1 hold 5 and 7, so the extra 5 is dropped and the
			// last 5 replaced, giving [9,7,8] before the next sort. The capacity == 1 test avoids
			// reading index -1.
			if (objects.size() >= capacity) {
				// If the last two kept values differ, the list is trimmed and the last entry replaced:
				if (capacity == 1 || objects.get(Math.min(objects.size() - 1, capacity - 1)).value != objects.get(
						Math.min(objects.size() - 2, capacity - 2)).value) {
					// Drop any tied entries beyond the capacity
					while (objects.size() > capacity)
						objects.remove(objects.size() - 1);
					// Replacing rather than appending keeps the size at capacity; order is
					// restored by the next sort.
					objects.set(objects.size() - 1, new ValuedObject<T>(object, value));
					return true;
				} else {
					// Last two tied, need to increase capacity so we keep the newly offered object:
					objects.add(new ValuedObject<T>(object, value));
					return true;
				}
				
			} else {
				// In this case there were ties concluding the previous size, so they can be replaced
				objects.set(objects.size() - 1, new ValuedObject<T>(object, value));
				return true;
			}
		} 
		// Both halves reduce to value == currentCutoff, so a tie with the cutoff is always kept
		// and grows the list past capacity.
		if (keepHighestScores && value == currentCutoff || ! keepHighestScores && value == currentCutoff) {
			// Add with capacity equal to current size (tied-cap)
			needsSorting = true;
			objects.add(new ValuedObject<T>(object, value));
			return true;
		}
		// Worse than the cutoff, so the list is left unchanged.
		return false;
	}
	public List<T> getCurrentContentsAsList() {
		if (needsSorting)
			sort();
		List<T> contents = new ArrayList<T>();
		for (ValuedObject<T> o : objects)
			contents.add(o.object);
		return contents;
	}
	public List<Integer> getCurrentValuesAsList() {
		if (needsSorting)
			sort();
		List<Integer> contents = new ArrayList<Integer>();
		for (ValuedObject<T> o : objects)
			contents.add(o.value);
		return contents;
	}
	public int size() {
		return objects.size();
	}
	public boolean isEmpty() {
		return objects.isEmpty();
	}
	/**
	 * Returns null rather than a number when nothing has been offered yet.
	 */
	public Integer getCurrentBestValue() {
		if (needsSorting)
			sort();
		if (isEmpty())
			return null;
		return objects.get(0).value;
	}
	
	/**
	 * Collections.sort is stable, so among tied values the earlier offer stays ahead.
	 */
	private void sort() {
		Collections.sort(objects, comparator);
		needsSorting = false;
	}

	private class ValuedObject<V> {
		V object; int value;
		public ValuedObject(V object, int value) {
			this.object = object;
			this.value = value;
		}
	}
	
	
	
	public static void main(String[] args) {
		Random r = new Random();
		BoundedValueListKeepsTies<String> list = new BoundedValueListKeepsTies<String>(10, true);
		for (int i=1; i< 101; i++) {
			String s = "OBJECT#"+i;
			int rand = r.nextInt(10);
			boolean kept = list.offer(s, rand);
			System.out.println("OFFERED: "+rand+"\t"+kept);
			List<String> currentStrings = list.getCurrentContentsAsList();
			List<Integer> currentVals = list.getCurrentValuesAsList();
			int index = 0;
			for (String st : currentStrings) {
				System.out.println("  --> "+st+"\t"+currentVals.get(index));
				index++;
			}
		}
	}
}
