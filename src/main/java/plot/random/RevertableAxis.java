package plot.random;

/**
 * Lets an axis restore, and test for, its registered bounds.
 */
public interface RevertableAxis {

	
	/**
	 * Revert to whatever the original bounds was set too.
	 */
	public void revertToOriginalBounds();
	
	/**
	 * Whether or not our bounds are equivalent to what they were originally
	 * when registered with our revertable series list.
	 */
	public boolean isCurrentlyAtOriginalBounds();
}
