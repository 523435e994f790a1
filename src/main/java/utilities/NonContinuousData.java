/*
 * Set operations on integer ranges, each set stored as a flat int array of start,end pairs whose
 * ends act as exclusive. The two-set operations run a merge sweep with two LI cursors that walk
 * both sorted boundary lists together. Each cursor's in flag tells whether it sits on a start or
 * an end, and Integer.MAX_VALUE marks an exhausted cursor, so stored values must stay below it.
 * selfUnion and selfIntersect work on one array whose pairs may overlap, and selfUnique combines
 * their results through uniqueToOneSet. Ranges that merely touch, like [1,5) and [5,8), merge into
 * one.
 */
package utilities;

import java.util.ArrayList;
import java.util.List;

public class NonContinuousData implements NonContinuousOperations {

    /**
     * After each next(), cv is the current boundary; in is true on a start (even index) and false
     * on an end. Past the end, cv stays at maxint.
     */
    private static class LI {

        int ndx = -1;
        int[] a;
        int cv;
        boolean in = false;
        final static int maxint = Integer.MAX_VALUE;

        LI(int[] ar) {
            a = ar;
        }

        void next() {
            ndx++;
            cv = ndx < a.length ? a[ndx] : maxint;
            in = !in;
        }
    }

    /**
     * A boundary from one set is kept only when it lies outside the other set, meaning the other
     * cursor waits on a start. Coinciding boundaries are kept once if they are both starts or both
     * ends; when a start meets an end they are dropped, which joins touching ranges. Example:
     * [1,5] with [3,8] keeps 1, drops 3 and 5 as interior, keeps 8, and gives [1,8].
     */
    @Override
    public int[] union(int[] set1, int[] set2) {

        // An empty set returns the other array object itself.
        if (set1.length == 0) return set2;
        if (set2.length == 0) return set1;

        LI s1 = new LI(set1);
        LI s2 = new LI(set2);
        List<Integer> output = new ArrayList<Integer>(set1.length + set2.length);
        s1.next();
        s2.next();
        while (true) {
            if (s1.cv == s2.cv) {
                // Both cursors are exhausted, so the collected boundaries are copied out.
                if (s1.cv == LI.maxint) {

                    int[] finalArray = new int[output.size()];
                    int count = 0;

                    for (Integer i : output) {
                        finalArray[count] = i;
                        count++;
                    }

                    return finalArray;
                }
                if (s1.in == s2.in) output.add(new Integer(s1.cv));
                s1.next();
                s2.next();
            }
            else {
                if (s1.cv < s2.cv) // s1.cv is before s2.cv
                {
                    if (s2.in) output.add(new Integer(s1.cv));
                    s1.next();
                }
                else // s2 is before
                {
                    if (s1.in) output.add(new Integer(s2.cv));
                    s2.next();
                }
            }
        }
    }

    /**
     * Pairs must be ordered by start. A pair opens a new range only when its start lies beyond the
     * running end; otherwise it extends that end. {1,25,26,50} stays as it is, and {1,25,20,50}
     * becomes {1,50}. Fewer than two pairs are returned unchanged.
     */
    @Override
    public int[] selfUnion(int[] set1) {

        if (set1.length < 4) {
            return set1;
        }

        List<Integer> result = new ArrayList<>();

        result.add(set1[0]);

        int lastEnd = set1[1];

        for (int i = 2; i < set1.length; i += 2) {

            int startInclusive = set1[i];
            int endExclusive = set1[i + 1];

            if (startInclusive > lastEnd) {
                result.add(lastEnd);
                result.add(startInclusive);
            }

            lastEnd = Math.max(lastEnd, endExclusive);
        }

        result.add(lastEnd);

        int[] finalArray = new int[result.size()];
        int count = 0;

        for (Integer i : result) {
            finalArray[count] = i;
            count++;
        }

        return finalArray;
    }

    /**
     * Emits every boundary that is not shared by both sets, which leaves the parts covered by
     * exactly one set: [1,10] and [3,5] give [1,3,5,10].
     */
    @Override
    public int[] uniqueToOneSet(int[] set1, int[] set2) {

        LI s1 = new LI(set1);
        LI s2 = new LI(set2);
        ArrayList<Integer> output = new ArrayList<>();
        s1.next();
        s2.next();
        while (true) {
            if (s1.cv == s2.cv) {
                if (s1.cv == LI.maxint) {

                    int[] finalArray = new int[output.size()];
                    int count = 0;

                    for (Integer i : output) {
                        finalArray[count] = i;
                        count++;
                    }

                    return finalArray;
                }
                s1.next();
                s2.next();
            }
            else {
                if (s1.cv < s2.cv) // s1.cv is before s2.cv
                {
                    output.add(new Integer(s1.cv));
                    s1.next();
                }
                else // s2 is before
                {
                    output.add(new Integer(s2.cv));
                    s2.next();
                }
            }
        }
    }

    /**
     * Covered regions with the overlapping parts cut out: the union is combined with the overlaps
     * through uniqueToOneSet.
     */
    @Override
    public int[] selfUnique(int[] set1) {
        int[] selfIntersect = selfIntersect(set1);

        return uniqueToOneSet(selfUnion(set1), selfIntersect);
    }

    /**
     * A boundary is kept only when it lies inside the other set, meaning the other cursor waits on
     * an end; coinciding boundaries of the same kind are kept once. [1,10] and [3,5] give [3,5].
     */
    @Override
    public int[] intersection(int[] set1, int[] set2) {

        LI s1 = new LI(set1);
        LI s2 = new LI(set2);
        ArrayList<Integer> output = new ArrayList<Integer>();
        s1.next();
        s2.next();
        while (true) {
            if (s1.cv == s2.cv) {
                if (s1.cv == LI.maxint) {

                    int[] finalArray = new int[output.size()];
                    int count = 0;

                    for (Integer i : output) {
                        finalArray[count] = i;
                        count++;
                    }

                    return finalArray;
                }
                if (s1.in == s2.in) output.add(new Integer(s1.cv));
                s1.next();
                s2.next();
            }
            else {
                if (s1.cv < s2.cv) // s1.cv is before s2.cv
                {
                    if (!s2.in) output.add(new Integer(s1.cv));
                    s1.next();
                }
                else // s2 is before
                {
                    if (!s1.in) output.add(new Integer(s2.cv));
                    s2.next();
                }
            }
        }
    }

    /**
     * Pairs must be ordered by start. A later pair that starts before the running end records the
     * overlap from its start to the smaller of the two ends, so {1,25,20,50} gives {20,25}. The
     * final selfUnion joins overlap pieces that repeat or overlap each other.
     */
    @Override
    public int[] selfIntersect(int[] set1) {

        if (set1.length < 4) {
            return new int[0];
        }

        List<Integer> result = new ArrayList<>();

        int end = set1[1];

        for (int i = 2; i < set1.length; i += 2) {

            if (set1[i] < end) {
                result.add(set1[i]);
                result.add(Math.min(end, set1[i + 1]));
            }

            end = Math.max(end, set1[i + 1]);
        }

        int[] finalArray = new int[result.size()];
        int count = 0;

        for (Integer i : result) {
            finalArray[count] = i;
            count++;
        }

        return selfUnion(finalArray); // just in case there were duplicate
                                      // overlaps!
    }

    /**
     * Demonstration on two touching pairs, where no overlap exists.
     */
    public static void main(String[] args) {

        NonContinuousData nco = new NonContinuousData();
        int[] existing = { 1, 25, 26, 50 };

        int[] selfIntersect = nco.selfIntersect(existing);
        int[] selfUnion = nco.selfUnion(existing);

        printArray("SELF_INTERSECT", selfIntersect);
        printArray("SELF_UNIQUE", nco.selfUnique(existing));
        printArray("SELF_UNION", selfUnion);
    }

    // just to run the main method
    public static void printArray(String name, int[] a) {

        // Joins the two members of a pair with a comma and separates pairs with a tab, so
        // {1,25,26,50} prints 1,25 then 26,50; names shorter than six characters get one extra
        // tab.
        System.out.print(name + ":\t");

        if (name.length() < 6) System.out.print("\t");

        for (int i = 0; i < a.length; i++) {

            System.out.print(a[i]);

            if (i < a.length - 1) {
                if ((i % 2) == 0) {
                    System.out.print(",");
                }
                else {
                    System.out.print("\t");
                }
            }
        }

        System.out.print("\n");
    }
}
