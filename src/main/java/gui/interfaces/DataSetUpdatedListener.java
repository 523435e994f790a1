/*
 * Callback that receives the DataSet that has been updated.
 */
package gui.interfaces;

import annotations.DataSet;

public interface DataSetUpdatedListener {
	
	public void dataSetUpdate(DataSet ds);

}
