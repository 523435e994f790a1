/*
 * Lists the ways several numeric values can be merged into one (mean, maximum, minimum, median and
 * quantiles from 10 to 90). Two factory switches turn each constant into a TransformValues or an
 * AddAndTransform object from the dataTransform package. Each constant carries a long display
 * name, which toString returns and getFromName matches, along with a short label and a flag that
 * is true only for the median and the numbered quantiles. The factories pass the quantile
 * percentage as a double, while the median uses the constructors that take no percentage.
 */
package annotations.enums;

import java.util.ArrayList;
import java.util.List;

import utilities.dataTransform.AddAndTransform;
import utilities.dataTransform.AddAndTransformMax;
import utilities.dataTransform.AddAndTransformMean;
import utilities.dataTransform.AddAndTransformMin;
import utilities.dataTransform.AddAndTransformQuantile;
import utilities.dataTransform.TransformValues;
import utilities.dataTransform.TransformValuesMax;
import utilities.dataTransform.TransformValuesMean;
import utilities.dataTransform.TransformValuesMin;
import utilities.dataTransform.TransformValuesQuantile;

public enum DataMergeOperation {

    Mean("Mean value", "Mean", false),
    Maximum("Maximum value", "Max", false),
    Quant90("Quantile: 90", "Q90", true),
    Quant80("Quantile: 80", "Q80", true),
    Quant70("Quantile: 70", "Q70", true),
    Quant60("Quantile: 60", "Q60", true),
    Median("Median value", "Median", true),
    Quant40("Quantile: 40", "Q40", true),
    Quant30("Quantile: 30", "Q30", true),
    Quant20("Quantile: 20", "Q20", true),
    Quant10("Quantile: 10", "Q10", true),
    Minimum("Minimum value", "Min", false);
    
    /**
     * Long name such as "Quantile: 90"; getFromName and getNames use this, not the short name.
     */
    private String name;
    /**
     * Compact label such as "Q90"; no lookup in this enum accepts it.
     */
    private String shortName;
    /**
     * True for Median and Quant90 through Quant10, false for Mean, Maximum and Minimum.
     */
    private boolean isQuantile;

    private DataMergeOperation(String name, String shortName, boolean isQuantile) {
        this.name = name;
        this.shortName = shortName;
        this.isQuantile = isQuantile;
    }

    public String getName() {
        return name;
    }

    public String getShortName() {
        return shortName;
    }

    public boolean isQuantile() {
        return isQuantile;
    }

    /**
     * Exact, case-sensitive match on the long name: "Quantile: 90" gives Quant90 but "Q90" gives
     * null. A null name throws NullPointerException because equals is called on it.
     */
    public static DataMergeOperation getFromName(String name) {
        for (DataMergeOperation criterion : values()) {
            if (name.equals(criterion.getName())) {
                return criterion;
            }
        }
        return null;
    }

    public static List<String> getNames() {
        List<String> names = new ArrayList<String>();
        for (DataMergeOperation criterion : values()) {
            names.add(criterion.getName());
        }
        return names;
    }

    /**
     * Yields the same sequence as values(), so its indexes match those of getNames.
     */
    public static List<DataMergeOperation> getOrderedList() {
        List<DataMergeOperation> list = new ArrayList<DataMergeOperation>();
        list.add(Mean);
        list.add(Maximum);
        list.add(Quant90);
        list.add(Quant80);
        list.add(Quant70);
        list.add(Quant60);
        list.add(Median);
        list.add(Quant40);
        list.add(Quant30);
        list.add(Quant20);
        list.add(Quant10);
        list.add(Minimum);
        return list;
    }

    /**
     * Each call builds a new instance. Quant90 through Quant10 pass their percentage, so Quant70
     * gives a quantile transform built with 70.0. Every constant has a case, so only a constant
     * with no case reaches the exception, and a null dmo throws NullPointerException.
     */
    public static TransformValues getTransformValues(DataMergeOperation dmo) {
        switch (dmo) {
            case Maximum:
                return new TransformValuesMax();
            case Minimum:
                return new TransformValuesMin();
            case Mean:
                return new TransformValuesMean();
            case Median:
                return new TransformValuesQuantile();
            case Quant90:
                return new TransformValuesQuantile(90.0);
            case Quant80:
                return new TransformValuesQuantile(80.0);
            case Quant70:
                return new TransformValuesQuantile(70.0);
            case Quant60:
                return new TransformValuesQuantile(60.0);
            case Quant40:
                return new TransformValuesQuantile(40.0);
            case Quant30:
                return new TransformValuesQuantile(30.0);
            case Quant20:
                return new TransformValuesQuantile(20.0);
            case Quant10:
                return new TransformValuesQuantile(10.0);
            default:
                throw new IllegalArgumentException("Unsupported opearation: " + dmo);
        }
    }

    /**
     * The size argument reaches only the median and quantile builders; Maximum, Minimum and Mean
     * ignore it. For example, getAddAndTransform(Quant20, 500) builds an AddAndTransformQuantile
     * with 500 and 20.0.
     */
    public static AddAndTransform getAddAndTransform(DataMergeOperation dmo, int maxNumValsInCaseItIsQuantile) {
        switch (dmo) {
            case Maximum:
                return new AddAndTransformMax();
            case Minimum:
                return new AddAndTransformMin();
            case Mean:
                return new AddAndTransformMean();
            case Median:
                return new AddAndTransformQuantile(maxNumValsInCaseItIsQuantile);
            case Quant90:
                return new AddAndTransformQuantile(maxNumValsInCaseItIsQuantile, 90.0);
            case Quant80:
                return new AddAndTransformQuantile(maxNumValsInCaseItIsQuantile, 80.0);
            case Quant70:
                return new AddAndTransformQuantile(maxNumValsInCaseItIsQuantile, 70.0);
            case Quant60:
                return new AddAndTransformQuantile(maxNumValsInCaseItIsQuantile, 60.0);
            case Quant40:
                return new AddAndTransformQuantile(maxNumValsInCaseItIsQuantile, 40.0);
            case Quant30:
                return new AddAndTransformQuantile(maxNumValsInCaseItIsQuantile, 30.0);
            case Quant20:
                return new AddAndTransformQuantile(maxNumValsInCaseItIsQuantile, 20.0);
            case Quant10:
                return new AddAndTransformQuantile(maxNumValsInCaseItIsQuantile, 10.0);
            default:
                throw new IllegalArgumentException("Unsupported opearation: " + dmo);
        }
    }

    /**
     * Returns the long name, so getFromName(op.toString()) gives op back.
     */
    @Override
    public String toString() {
        return name;
    }
}
