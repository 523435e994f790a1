/*
 * Supplies tooltip text for objects shown in the interface.
 */
package annotations.interfaces;

public interface ToolTipped {
	
	public String getToolTip();

}
