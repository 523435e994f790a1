/*
 * Three positions of one feature relative to another, each with a display name; getFromName maps a
 * name back to its constant, and getNames lists the names in declaration order.
 */
package annotations.enums;

import java.util.ArrayList;
import java.util.List;

public enum RelativePosition {
	Overlap("Overlapping"), Upstream("Upstream"),  Downstream("Downstream");
	private final String name;
	
	private RelativePosition(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}
	
	/**
	 * Returns null if none found
	 */
	public static RelativePosition getFromName(String name) {
		for (RelativePosition criterion : RelativePosition.values()) {
			// Matching is exact and case-sensitive, and name must be non-null or equals throws.
			if (name.equals(criterion.getName())) {
				return criterion;
			}
		}
		return null;
	}
	
	public static List<String> getNames() {
		final List<String> names = new ArrayList<String>();
		for (RelativePosition criterion : RelativePosition.values()) {
			names.add(criterion.getName());
		}
		return names;
	}
}
