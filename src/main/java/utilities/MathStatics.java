/*
 * Static helpers for medians, percentiles, means, standard deviations, minimums and maximums over
 * boxed and primitive arrays, plus a log base 2 and a byte-to-megabyte conversion. Many array
 * methods first copy the non-null, non-NaN entries into a fresh primitive array and pass only that
 * filled prefix to commons-math, while the NoNaNAllowed variants hand their input straight
 * through. The class-level Median and Mean instances are shared by every caller of the methods
 * that use them. getResult ties the helpers together: it maps a DataMergeOperation to a per-array
 * reduction and feeds values into an AddAndTransform built for the same criterion.
 */
package utilities;

import annotations.enums.DataMergeOperation;
import annotations.enums.ValueType;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.apache.commons.math.stat.descriptive.moment.Mean;
import org.apache.commons.math.stat.descriptive.moment.StandardDeviation;
import org.apache.commons.math.stat.descriptive.rank.Median;
import org.apache.commons.math.util.MathUtils;

import utilities.dataTransform.AddAndTransform;
import utilities.dataTransform.TransformValues;

public class MathStatics {

    /**
     * Divides natural logarithms to get log base 2, so 8.0 gives 3.0; a null ratio passes through
     * as null.
     */
    public static Double convertRatioToLog2(Double x) {

        if (x == null) return null;

        return Math.log(x) / Math.log(2);
    }


    /**
     * Shared by the median overloads; the four-argument evaluate calls pass an explicit
     * percentile, which replaces the median's default 50.
     */
    private static Median median = new Median();

    private static Mean mean = new Mean();

    /**
     * Copies into a Double[] so the array overload can drop nulls and NaN.
     */
    public static Double getMedian(Collection<Double> doubles) {

        return getMedian(doubles.toArray(new Double[doubles.size()]));
    }

    /**
     * Sorts the caller's list in place; an empty list gives null, and a single element is returned
     * without sorting or type checks.
     */
    public static Number getMedianOfListMustBeNonNull_SortsList(List<Number> nums, ValueType type) {

        if (nums.isEmpty()) return null;
        if (nums.size() == 1) return nums.get(0);

        int middle = nums.size() / 2;

        switch (type) {
        case Decimal:

            // Decimal requires every element to be a Double; any other Number type makes the
            // comparator throw ClassCastException.
            Collections.sort(nums, new Comparator<Number>() {

                @Override
                public int compare(Number n1, Number n2) {

                    Double d1 = (Double) n1;
                    Double d2 = (Double) n2;

                    return d1.compareTo(d2);
                }

            });

            // An odd size picks the middle element; an even size averages the two middle ones,
            // e.g. sorted [1.0,2.0,3.0,4.0] has middle 2 and gives (3.0+2.0)/2 = 2.5.
            if ((nums.size() % 2) == 1) {
                return nums.get(middle);
            }
            else {

                Double d1 = (Double) nums.get(middle);
                Double d2 = (Double) nums.get(middle - 1);

                return (d1 + d2) / 2;
            }

        case Boolean:
        case Integer:

            // Boolean and Integer both require boxed Integer elements.
            Collections.sort(nums, new Comparator<Number>() {

                @Override
                public int compare(Number n1, Number n2) {

                    Integer d1 = (Integer) n1;
                    Integer d2 = (Integer) n2;

                    return d1.compareTo(d2);
                }

            });

            if ((nums.size() % 2) == 1) {
                return nums.get(middle);
            }
            else {
                // Integer division truncates: sorted [1,2,3,4] gives (3+2)/2 = 2, not 2.5.
                return ((int) nums.get(middle) + (int) nums.get(middle - 1)) / 2;
            }

        // Any other value type returns null without sorting.
        default:
            return null;
        }
    }

    /**
     * Scanning backwards reverses the kept values, which does not change a median; only the first
     * count slots are evaluated, so the unfilled zero tail never counts.
     */
    public static Double getMedian(Double[] dd) {

        double d[] = new double[dd.length];

        int count = 0;
        // need to remove the null and Nan values
        for (int i = dd.length - 1; i >= 0; i--) {

            Double s = dd[i];

            if (s != null && !Double.isNaN(s)) {
                d[count++] = s;
            }
        }

        return median.evaluate(d, 0, count);
    }

    /**
     * Sorts the caller's array in place, and needs at least one element. An even length averages
     * the middle pair with truncating division, e.g. {4,1,3,2} sorts to {1,2,3,4} and returns
     * (3+2)/2 = 2.
     */
    public static int getMedian(int[] ints) {

        Arrays.sort(ints);

        if (ints.length % 2 == 0) {
            return (ints[ints.length / 2] + ints[ints.length / 2 - 1]) / 2;
        }
        else {
            return ints[ints.length / 2];
        }
    }

    /**
     * Drops nulls and NaN the same way, then returns the p-th percentile of what remains, so p =
     * 50 is the median.
     */
    public static Double getMedian(Double[] d2, double p) {

        double d[] = new double[d2.length];

        int count = 0;
        // need to remove the null and Nan values
        for (int i = d2.length - 1; i >= 0; i--) {

            Double s = d2[i];

            if (s != null && !Double.isNaN(s)) {
                d[count++] = s;
            }
        }

        return median.evaluate(d, 0, count, p);
    }

    /**
     * No filtering: any NaN reaches the percentile computation.
     */
    public static Double getMedian(double[] d, double p) {

        return median.evaluate(d, p);
    }

    /**
     * Primitives cannot be null, so only NaN is removed before taking the median.
     */
    public static Double getMedian(double[] dd) {

        double d[] = new double[dd.length];

        int count = 0;
        // need to remove the Nan values
        for (int i = dd.length - 1; i >= 0; i--) {

            Double s = dd[i];

            if (!Double.isNaN(s)) {
                d[count++] = s;
            }
        }

        return median.evaluate(d, 0, count);
    }

    /**
     * The whole array is evaluated as given; callers must have removed NaN themselves.
     */
    public static double getMedianNoNaNAllowed(double[] doubleVals) {

        return median.evaluate(doubleVals, 0, doubleVals.length);
    }

    public static double getMedianNoNaNAllowed(double[] doubleVals, double percentile_1_100) {

        return median.evaluate(doubleVals, 0, doubleVals.length, percentile_1_100);
    }

    /**
     * Only the first length entries are read, which lets getMedian(Integer[], double) pass a
     * partly filled buffer.
     */
    public static double getMedianNoNaNAllowed(double[] doubleVals, int length, double percentile_1_100) {

        return median.evaluate(doubleVals, 0, length, percentile_1_100);
    }

    /**
     * Builds a new StandardDeviation on each call instead of a shared instance; nulls and NaN are
     * dropped first, and only the filled prefix is evaluated.
     */
    public static Double getStandardDeviation(Double[] d2) {

        StandardDeviation sd = new StandardDeviation();

        double d[] = new double[d2.length];

        int count = 0;
        // need to remove the null and Nan values
        for (int i = d2.length - 1; i >= 0; i--) {

            Double s = d2[i];

            if (s != null && !Double.isNaN(s)) {
                d[count++] = s;
            }
        }

        return sd.evaluate(d, 0, count);
    }

    /**
     * Boxing a primitive never yields null, so NaN is the only value this loop removes.
     */
    public static Double getStandardDeviation(double[] d2) {

        StandardDeviation sd = new StandardDeviation();

        double d[] = new double[d2.length];

        int count = 0;
        // need to remove the null and Nan values
        for (int i = d2.length - 1; i >= 0; i--) {

            Double s = d2[i];

            if (s != null && !Double.isNaN(s)) {
                d[count++] = s;
            }
        }

        return sd.evaluate(d, 0, count);
    }

    /**
     * Keeps the non-null values in their original order, takes the percentile of that prefix and
     * rounds it to zero decimal places. Example: {3, null, 1, 8} at 50 uses {3,1,8} and returns 3.
     * Returns null for an empty or all-null array.
     */
    public static Integer getMedian(Integer[] ints, double percentile_1_100) {

        double[] doubles = new double[ints.length];

        int numFound = 0;

        for (int i = 0; i < ints.length; i++) {
            if (ints[i] != null) {
                doubles[numFound] = (double) ints[i];
                numFound++;
            }
        }

        if (numFound == 0) return null;

        Double result = MathStatics.getMedianNoNaNAllowed(doubles, numFound, percentile_1_100);
        return (int) MathUtils.round(result, 0);
    }

    /**
     * Sums into a double so that many large ints cannot overflow, skipping nulls; {2, null, 5}
     * gives 7 / 2 = 3.5, and null comes back when no value remains.
     */
    public static Double getMean(Integer[] ints) {

        int hits = 0;
        double sum = 0;

        for (int i = ints.length - 1; i >= 0; i--) {

            Integer d = ints[i];

            if (d != null) {
                hits++;
                sum += d;
            }
        }
        if (hits == 0) return null;
        return sum / hits;
    }

    /**
     * Each int is boxed, so d is never null; hits equals the length, and null is returned only for
     * an empty array.
     */
    public static Double getMean(int[] ints) {

        int hits = 0;
        double sum = 0;

        for (int i = ints.length - 1; i >= 0; i--) {

            Integer d = ints[i];

            if (d != null) {
                hits++;
                sum += d;
            }
        }
        if (hits == 0) return null;
        return sum / hits;
    }

    /**
     * Averages only the filled prefix that is left after nulls and NaN are dropped.
     */
    public static Double getMean(Double[] dd) {

        double d[] = new double[dd.length];

        int count = 0;
        // need to remove the null and Nan values
        for (int i = dd.length - 1; i >= 0; i--) {

            Double s = dd[i];

            if (s != null && !Double.isNaN(s)) {
                d[count++] = s;
            }
        }

        return mean.evaluate(d, 0, count);
    }

    public static Double getMean(double[] dd) {

        double d[] = new double[dd.length];

        int count = 0;
        // need to remove the Nan values
        for (int i = dd.length - 1; i >= 0; i--) {

            Double s = dd[i];

            if (!Double.isNaN(s)) {
                d[count++] = s;
            }
        }

        return mean.evaluate(d, 0, count);
    }

    /**
     * Skips nulls; returns null when the array is empty or all null.
     */
    public static Integer getMax(Integer[] intsPossiblyNull) {

        Integer max = null;

        for (int i = 0; i < intsPossiblyNull.length; i++) {

            Integer d = intsPossiblyNull[i];

            if (d == null) {
                continue;
            }
            if (max == null || d > max) {
                max = d;
            }
        }
        return max;
    }

    /**
     * Mirror of getMax(Integer[]) that keeps the smallest value.
     */
    public static Integer getMin(Integer[] intsPossiblyNull) {

        Integer min = null;

        for (int i = 0; i < intsPossiblyNull.length; i++) {

            Integer d = intsPossiblyNull[i];

            if (d == null) {
                continue;
            }
            if (min == null || d < min) {
                min = d;
            }
        }
        return min;
    }

    /**
     * While max is still NaN, each element is taken even if it is NaN, so leading NaNs are passed
     * over; after that, NaN elements are skipped. {NaN, 3, NaN, 7} steps through NaN, 3, 3, 7. An
     * empty or all-NaN array returns NaN.
     */
    public static double getMax(double[] doublesPossiblyNaN) {

        double max = Double.NaN;

        for (int i = 0; i < doublesPossiblyNaN.length; i++) {

            double d = doublesPossiblyNaN[i];

            if (Double.isNaN(max)) {
                max = d;
                continue;
            }
            if (Double.isNaN(d)) {
                continue;
            }
            if (d > max) {
                max = d;
            }
        }
        return max;
    }

    /**
     * Mirror of getMax(double[]) that keeps the smallest value; it follows the same NaN rules.
     */
    public static double getMin(double[] doublesPossiblyNaN) {

        double min = Double.NaN;

        for (int i = 0; i < doublesPossiblyNaN.length; i++) {

            double d = doublesPossiblyNaN[i];

            if (Double.isNaN(min)) {
                min = d;
                continue;
            }
            if (Double.isNaN(d)) {
                continue;
            }
            if (d < min) {
                min = d;
            }
        }
        return min;
    }

    public static double getResult(List<Integer[]> intValsWithPossibleNulls, List<double[]> dubValsWithPossibleNaNs,
            DataMergeOperation criterion, boolean applyPerArrayFirst) {

        // Reduces one double array to a single value under the chosen criterion.
        TransformValues dblMerge = DataMergeOperation.getTransformValues(criterion);

        // Counts every slot, nulls and NaN included, to size the AddAndTransform.
        int numPossibleVals = 0;

        for (double[] vals : dubValsWithPossibleNaNs) {
            numPossibleVals += vals.length;
        }
        for (Integer[] vals : intValsWithPossibleNulls) {
            numPossibleVals += vals.length;
        }

        AddAndTransform aat = DataMergeOperation.getAddAndTransform(criterion, numPossibleVals);

        // Double arrays are fed in before Integer arrays. With applyPerArrayFirst, each array adds
        // one reduced value; otherwise every element is added directly.
        for (double[] vals : dubValsWithPossibleNaNs) {
            if (applyPerArrayFirst) {
                aat.addValue(dblMerge.getValue(vals));
            }
            else {
                for (double val : vals) {
                    aat.addValue(val);
                }
            }
        }
        for (Integer[] vals : intValsWithPossibleNulls) {

            if (applyPerArrayFirst) {

                Integer val = getResult(vals, criterion);

                // An Integer array with no non-null entries reduces to null and adds nothing.
                if (val != null) aat.addValue(val);
            }
            else {
                for (Integer val : vals) {
                    if (val != null) aat.addValue(val);
                }
            }
        }

        return aat.getResult();
    }

    /**
     * Minimum and Maximum skip nulls; Mean rounds with Math.round, so 2.5 becomes 3; Median and
     * each QuantNN become that percentile through getMedian(Integer[], double). Any criterion not
     * listed returns null.
     */
    public static Integer getResult(Integer[] valsWithPossibleNaNs, DataMergeOperation criterion) {

        switch (criterion) {
        case Minimum:
            return MathStatics.getMin(valsWithPossibleNaNs);
        case Maximum:
            return MathStatics.getMax(valsWithPossibleNaNs);
        case Mean:
            Double meanVal = MathStatics.getMean(valsWithPossibleNaNs);
            if (meanVal == null) return null;
            return (int) Math.round(meanVal);
        case Median:
            return MathStatics.getMedian(valsWithPossibleNaNs, 50);
        case Quant90:
            return MathStatics.getMedian(valsWithPossibleNaNs, 90);
        case Quant80:
            return MathStatics.getMedian(valsWithPossibleNaNs, 80);
        case Quant70:
            return MathStatics.getMedian(valsWithPossibleNaNs, 70);
        case Quant60:
            return MathStatics.getMedian(valsWithPossibleNaNs, 60);
        case Quant40:
            return MathStatics.getMedian(valsWithPossibleNaNs, 40);
        case Quant30:
            return MathStatics.getMedian(valsWithPossibleNaNs, 30);
        case Quant20:
            return MathStatics.getMedian(valsWithPossibleNaNs, 20);
        case Quant10:
            return MathStatics.getMedian(valsWithPossibleNaNs, 10);
        }
        return null;
    }

    /**
     * Divides by 1024 twice: 1048576 bytes gives 1.0 and 524288 gives 0.5.
     */
    public static double convertToMB(long bytes) {

        return bytes / 1024d / 1024d;
    }

}
