/*
 * Two boolean queries an implementer answers: isOkToClose and noNeedToOpenInDialog.
 */
package gui.interfaces;

public interface ClosingOverrideListener {

	public boolean isOkToClose();
		
	public boolean noNeedToOpenInDialog();
	
}
