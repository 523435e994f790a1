/*
 * Holds one filter rule on one data set: a comparison condition and a value whose type follows the
 * data set's value type, plus tests of single values against it. The constructor casts the value
 * once into a typed field, so the passes overloads compare without casting the Object each time.
 * getValue returns that cached form, and sameAs compares configs by it.
 */
package data.filters;

import annotations.DataSet;
import annotations.enums.FilterCondition;
import annotations.enums.ValueType;

public class DataFilterConfig {
    
    private final DataSet dataSet;
    private final FilterCondition filterCondition;
    private final Object filterValue;
    private final ValueType valueType;
    // Cached
    private final Boolean booleanValue;
    private final Integer integerValue;
    private final double doubleValue;

    /**
     * filterValue must match the value type: Decimal needs a Double, Integer an Integer, Boolean a
     * Boolean, or the cast throws ClassCastException; a null value for Decimal throws
     * NullPointerException on unboxing.
     */
    public DataFilterConfig(DataSet dataSet, FilterCondition filterCondition, Object filterValue) {
        this.dataSet = dataSet;
        this.filterCondition = filterCondition;
        this.filterValue = filterValue;
        this.valueType = dataSet.getDataType().getValueType();
        // Cached
        switch (valueType) {
        case Decimal: 
            doubleValue = (Double)filterValue;
            booleanValue = null;
            integerValue = null;
            break;
        case Integer: 
            doubleValue = Double.NaN;
            booleanValue = null;
            integerValue = (Integer)filterValue;
            break;
        case Boolean: 
            doubleValue = Double.NaN;
            booleanValue = (Boolean) filterValue;
            integerValue = 0;
            break;
        default:
            doubleValue = Double.NaN;
            booleanValue = null;
            integerValue = null;
            break;
        }
    }

    
    
    /**
     * Requires the very same DataSet instance, the same condition and equal cached values; two
     * Decimal configs holding 2.0 match through Double.equals.
     */
    public boolean sameAs(DataFilterConfig config) {
        return getDataSet() == config.getDataSet() && 
                filterCondition == config.filterCondition &&
                getValue().equals(config.getValue());
    }
    
    public DataSet getDataSet() {
        return dataSet; 
    }
    
    public FilterCondition getFilterCondition() {
        return filterCondition;
    }
    
    public Object getFilterValue() {
        return filterValue;
    }

    public ValueType getValueType() {
        return valueType;
    }
    
    public Object getValue() {
        switch (valueType) {
        case Decimal: return doubleValue;
        case Integer: return integerValue;
        case Boolean: return booleanValue;
        default: return null;
        }
    }

    
    /***********************************************************************/
    // Core filter tests
    /***********************************************************************/
    
    public boolean passes(double val) {
        assert valueType == ValueType.Decimal && filterCondition != null;
        // NaN stands for a missing value and never passes, whatever the condition.
        if (Double.isNaN(val)) return false;
        switch (filterCondition) {
        case GreaterThan:
            return val > doubleValue;
        case GreaterThanOrEquals:
            return val >= doubleValue;
        case LessThan:
            return val < doubleValue;
        case LessThanOrEquals:
            return val <= doubleValue;
        case Equals:
            // Exact double equality with no tolerance.
            return val == doubleValue;
        }
        // Any condition outside the five handled here fails.
        return false;
    }
    public boolean passes(Integer val) {
        assert valueType == ValueType.Integer && filterCondition != null;
        // A null value means no data and fails every condition.
        if (val == null) return false;
        switch (filterCondition) {
        case GreaterThan:
            return val > (int)integerValue;
        case GreaterThanOrEquals:
            return val >= (int)integerValue;
        case LessThan:
            return val < (int)integerValue;
        case LessThanOrEquals:
            return val <= (int)integerValue;
        case Equals:
            // Compares int values, not Integer references.
            return val.intValue() == integerValue.intValue();
        }
        return false;
        
    }
    /**
     * No assertion here; unboxing integerValue needs a non-null cache, so on a Decimal config this
     * throws NullPointerException.
     */
    public boolean passes(int val) {
        switch (filterCondition) {
        case GreaterThan:
            return val > integerValue;
        case GreaterThanOrEquals:
            return val >= integerValue;
        case LessThan:
            return val < integerValue;
        case LessThanOrEquals:
            return val <= integerValue;
        case Equals:
            return val == (int)integerValue;
        }
        return false;
    }
    
    public boolean passes(Boolean val) {
        // Boolean configs carry no condition; the test is plain equality with the cached value,
        // and null fails.
        assert valueType == ValueType.Boolean && filterCondition == null;
        if (val == null) return false;
        return val.equals(booleanValue);
    }
    public boolean passes(boolean val) {
        // Unboxes booleanValue, so it is only usable on Boolean configs.
        return val == (boolean)booleanValue;
    }

}
