/*
 * Keeps at most capacity objects with the highest or the lowest scores seen so far, the choice
 * being fixed at construction. Sorting is lazy: adds and replacements set a flag, and the list is
 * sorted by value only when a full-list offer needs the cutoff or when the contents are read.
 * After a sort the weakest kept entry is last, so a full-list offer compares against it and
 * replaces it when strictly better.
 */
package utilities;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Random;

public class BoundedValueList<T> {

    private boolean needsSorting = false;
    private final boolean keepHighestScores;
    private final List<ValuedObject<T>> objects;
    private final int capacity;
    private final Comparator<ValuedObject<T>> comparator;

    public BoundedValueList(int capacity, boolean keepHighestScores) {
        if (capacity < 1) {
            throw new IllegalArgumentException("Capacity must be at least 1");
        }

        this.capacity = capacity;
        this.objects = new ArrayList<ValuedObject<T>>(capacity);
        this.keepHighestScores = keepHighestScores;

        if (keepHighestScores) {
            // Sorts descending, which puts the lowest kept value last as the cutoff.
            this.comparator = new Comparator<ValuedObject<T>>() {
                @Override
                public int compare(ValuedObject<T> o1, ValuedObject<T> o2) {
                    //highest first
                    if (o1.value < o2.value) {
                        return 1;
                    } else if (o1.value > o2.value) {
                        return -1;
                    } else {
                        return 0;
                    }
                }
            };
        } else {
            this.comparator = new Comparator<ValuedObject<T>>() {
                @Override
                public int compare(ValuedObject<T> o1, ValuedObject<T> o2) {
                    //lowest first
                    if (o1.value < o2.value) {
                        return -1;
                    } else if (o1.value > o2.value) {
                        return 1;
                    } else {
                        return 0;
                    }
                }
            };
        }
    }

    /**
     * Attempts to add an object to the list if its value is among the N
     * highest (or lowest) values kept so far.
     *
     * @param object
     * @param value
     * @return
     */
    public boolean offer(T object, double value) {

        // Until the list is full every offer is accepted whatever its value.
        if (objects.size() < capacity) {
            needsSorting = true;
            return objects.add(new ValuedObject<T>(object, value));
        }

        if (needsSorting) {
            sort();
        }

        // Keeping lowest with capacity 2 and values 0.3 and 0.7, the cutoff is 0.7: offering 0.5
        // replaces it, and a later 0.7 is rejected.
        double currentCutoff = objects.get(objects.size() - 1).value;

        // Equal values are rejected; NaN fails both comparisons, so it is never kept once the list
        // is full.
        if (keepHighestScores && value > currentCutoff
                || !keepHighestScores && value < currentCutoff) {
            needsSorting = true;
            objects.set(objects.size() - 1, new ValuedObject<T>(object, value));
            return true;
        }

        return false;
    }

    /**
     * Sorts first, so entry i here matches entry i of getCurrentValuesAsList.
     */
    public List<T> getCurrentContentsAsList() {
        if (needsSorting) {
            sort();
        }
        List<T> contents = new ArrayList<T>();
        for (ValuedObject<T> o : objects) {
            contents.add(o.object);
        }
        return contents;
    }

    public List<Double> getCurrentValuesAsList() {
        if (needsSorting) {
            sort();
        }
        List<Double> contents = new ArrayList<Double>();
        for (ValuedObject<T> o : objects) {
            contents.add(o.value);
        }
        return contents;
    }

    public int size() {
        return objects.size();
    }

    public boolean isEmpty() {
        return objects.isEmpty();
    }

    private void sort() {
        // Collections.sort is stable, so equal values keep their insertion order.
        Collections.sort(objects, comparator);
        needsSorting = false;
    }

    private class ValuedObject<V> {

        V object;
        double value;

        public ValuedObject(V object, double value) {
            this.object = object;
            this.value = value;
        }
    }

    /**
     * Offers 100 random values to a list keeping the 4 lowest and prints the kept entries after
     * each offer.
     */
    public static void main(String[] args) {
        Random r = new Random();

        BoundedValueList<String> list = new BoundedValueList<String>(4, false); //get lowest scores

        for (int i = 1; i < 101; i++) {
            String s = "OBJECT#" + i;
            double d = r.nextDouble();
            boolean kept = list.offer(s, d);
            System.out.println("OFFERED: " + d + "\t" + kept);

            List<String> currentStrings = list.getCurrentContentsAsList();
            List<Double> currentVals = list.getCurrentValuesAsList();
            
            int index = 0;
            for (String st : currentStrings) {

                System.out.println("  --> " + st + "\t" + currentVals.get(index));

                index++;
            }

        }




    }
}
