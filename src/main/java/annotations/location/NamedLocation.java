package annotations.location;

/**
 * Location carrying a name; the name takes no part in compareTo, so the natural ordering is the
 * Location's.
 */
public class NamedLocation extends Location {
	private final String name;
	
	/**
	 * Keeps the source's id and shares its Sequence.
	 */
	public NamedLocation(Location loc, String name) {
		super(loc.getUNIQUE_ID(), loc.getMin(), loc.getMax(), loc.isPlusStrand(), loc.getSequence());
		this.name = name;
	}
	
	public String getName() {
		return name;
	}
}
