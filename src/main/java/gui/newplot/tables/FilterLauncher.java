package gui.newplot.tables;

/* Launches window for setting up filters. Implement so the FilterButtonColumn has a class to send the message 'launch yourself!' to. */

public interface FilterLauncher {
	/**
	 * Called when the filter button is pressed, before its editing stops.
	 */
	public void launchFilter();
}
