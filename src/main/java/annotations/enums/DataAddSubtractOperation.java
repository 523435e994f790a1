/*
 * Defines two operations, Add and Subtract, each with a display name; toString returns that name
 * and getFromName matches it exactly and case-sensitively, returning null when nothing matches.
 */
package annotations.enums;

import java.util.ArrayList;
import java.util.List;

public enum DataAddSubtractOperation {
    Add("Add"),
    Subtract("Subtract");

    private String name;

    private DataAddSubtractOperation(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    /**
     * Compares by calling equals on the argument, so a null name throws NullPointerException
     * rather than returning null.
     */
    public static DataAddSubtractOperation getFromName(String name) {
        for (DataAddSubtractOperation criterion : values()) {
            if (name.equals(criterion.getName())) {
                return criterion;
            }
        }
        return null;
    }

    public static List<String> getNames() {
        List<String> names = new ArrayList<String>();
        for (DataAddSubtractOperation criterion : values()) {
            names.add(criterion.getName());
        }
        return names;
    }

    /**
     * Gives the same order as values(), so it lines up with getNames.
     */
    public static List<DataAddSubtractOperation> getOrderedList() {
        List<DataAddSubtractOperation> list = new ArrayList<DataAddSubtractOperation>();
        list.add(Add);
        list.add(Subtract);
        return list;
    }

    @Override
    public String toString() {
        return name;
    }
}
