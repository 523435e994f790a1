package utilities.ontology;

import annotations.interfaces.ToolTipped;

/**
 * A subset ('slim') of the ontology, as declared by a 'subsetdef' line of an OBO file header.
 * Subsets are identified by their name, so a subset read back from the database equals the one
 * its terms refer to.
 */
public class GoSubset implements Comparable<GoSubset>, ToolTipped {

	private final String name;
	private final String desc;

	public GoSubset(String name, String desc) {
		this.name = name;
		this.desc = desc;
	}

	public String getName() {
		return name;
	}

	public String getDesc() {
		return desc;
	}

	/**
	 * Orders by name, which is also the order in which subsets are numbered in the database.
	 */
	@Override
	public int compareTo(GoSubset o) {
		return name.compareTo(o.name);
	}

	@Override
	public boolean equals(Object o) {
		if (!(o instanceof GoSubset)) {
			return false;
		}
		return name.equals(((GoSubset) o).name);
	}

	@Override
	public int hashCode() {
		return name.hashCode();
	}

	@Override
	public String getToolTip() {
		return desc;
	}

	@Override
	public String toString() {
		return name;
	}
}
