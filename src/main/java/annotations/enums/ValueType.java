/*
 * Supported value kinds, each with a numeric code, a display name returned by toString, and a
 * tooltip describing its range.
 */
package annotations.enums;

import annotations.interfaces.ToolTipped;

import java.io.Serializable;

/**
 * Different types of supported values
 */
public enum ValueType implements Serializable, ToolTipped {
	Decimal(1, "Decimal", "Numbers ranging from -99,999.999 to 99,999.999"), 
	Integer(2, "Integer", "Integers ranging from -2,147,483,648 to 2,147,483,647"), 
	Boolean (3, "Boolean", "'TRUE' and 'FALSE' are represented using '1' and '0', respectively.");
	
	private final int value;
	private final String description;
	private final String tooltip;
	
	private ValueType(int value, String description, String tooltip) {
		this.value = value;
		this.description = description;
		this.tooltip = tooltip;
	}
	
	public int getValue() {
		return value;
	}
	public String toString() {
		return description;
	}
	
	public static ValueType getValue(int number) {
		// Inverse of getValue(): codes 1, 2 and 3 give Decimal, Integer and Boolean, and any other
		// number gives null.
		switch(number) {
			case 1: return Decimal;
			case 2: return Integer;
			case 3: return Boolean;
			default: return null;
		}
	}

	public String getToolTip() {
		return tooltip;
	}

}
