/*
 * Callback that receives a DataBrowserSettings object when settings change.
 */
package gui.interfaces;

import plot.browser.data.big.DataBrowserSettings;

public interface DataBrowserListener {
	
	public void settingsChanged(DataBrowserSettings settings);

}
