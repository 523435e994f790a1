package gui.menus.workers;

import annotations.DataSet;
import annotations.LocationSet;
import annotations.enums.ImportFileType;
import annotations.indices.AnnoIndex;

import io.database.DatabaseUpdater;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JComponent;

/**
 * Imports one file as a new Location Set with its Locations (and any annotations), then loads the
 * mapped columns into new Data Sets on it. On failure the new Data Sets and Location Set are
 * removed again.
 */
public class ImportLocationSetAndDataSetToDB extends ImportLocationSetToDB {
	
	private final Map<DataSet, String> dataSet2columnHeader;
	
	private final List<DataSet> createdDataSets = new ArrayList<DataSet>();
	
	/**
	 * @param dataSet2columnHeader template Data Sets (pointing at the not yet stored Location Set)
	 * mapped to the file column their values come from
	 */
	public ImportLocationSetAndDataSetToDB(final JComponent owner, final Map<DataSet, String> dataSet2columnHeader,
			final LocationSet locationSet, final File sourceFile, final ImportFileType fileType, 
			final double[] optionalBGfrequencies) {
		super(owner, locationSet, sourceFile, fileType, optionalBGfrequencies, "Location and Data Set");
		this.dataSet2columnHeader = dataSet2columnHeader;
	}
	
	/**
	 * The map keys are only templates; the stored copies, made on the stored Location Set, become
	 * the keys used for the data. The annotations are read along with the data.
	 */
	@Override
	protected void importContent(LocationSet newLocationSet, int numValidLinesNotIncludingHeader) throws Exception {
		Map<DataSet, String> dbDataSet2columnHeader = new HashMap<DataSet, String>();
		for (DataSet dataSet : dataSet2columnHeader.keySet()) {
			DataSet newDataSet = ClearingHouseForImport.importDataSet(dialog, new DataSet(dataSet.getProjectAnno(), newLocationSet, 
					dataSet.getDataType(), dataSet.getName(), dataSet.getDescription()));
			createdDataSets.add(newDataSet);
			dbDataSet2columnHeader.put(newDataSet, dataSet2columnHeader.get(dataSet));
		}
		
		ClearingHouseForImport.importData(dialog, numValidLinesNotIncludingHeader, newLocationSet, 
				sourceFile, fileType, dbDataSet2columnHeader, true);
	}
	
	/**
	 * Removes any of the Data Sets that were already created.
	 */
	@Override
	protected void removeContent() {
		for (DataSet newDataSet : createdDataSets) {
			if (newDataSet == null) {
				continue;
			}
			try {
				DatabaseUpdater.getInstance().dataSet_REMOVE(newDataSet);
			} catch (Exception e1) {
				Logger.getLogger("log").log(Level.SEVERE, "Import Location and Data Set", e1);
			}
		}
	}
}
