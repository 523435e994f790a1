/*
 * Serves one table row per scan, reading progress, counts and threshold results live from each
 * DataRow on every request. Six fixed columns are followed by ten threshold columns whose content
 * depends on two switches, the view type and the alignment flag; changing either fires a full
 * data-change event. The model listens for row activity and refreshes only the row that reported
 * it. writeToFile walks through every permitted combination of the two switches, writes one table
 * for each, and then restores the starting switches.
 */
package gui.menus.util.motifanalysis;

import annotations.LocationSet;
import annotations.indices.AnnoIndex;

import gui.interfaces.ActivityListener;

import io.database.DatabaseFetcher;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.sql.SQLException;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import javax.swing.table.AbstractTableModel;

import org.apache.commons.math.util.MathUtils;

public class MotifAnalysisResultsTableModel extends AbstractTableModel implements ActivityListener<MotifAnalyzerPanel.DataRow>
{
	//data table structure
	private final String[] columnNames;
	public boolean cancelled = false;
	public boolean completed = false;
	private MotifAnalysisTableViewType tvt = MotifAnalysisTableViewType.WindowsPerHit;
	private boolean showAlign = false;
	private final boolean allowShowAlign;
	private final boolean allowShowPval;
	
	public String show;
	
	private MotifAnalyzerPanel.DataRow[] dataRows;
	/**
	 * True for a row whose location set is not in the index's full list of location sets.
	 */
	private boolean[] isGlobalLocationSet;
	
	/**
	 * Turns the DataRow objects passed to newActivity back into row indices.
	 */
	private Map<MotifAnalyzerPanel.DataRow,Integer> dr2row 
			= new HashMap<MotifAnalyzerPanel.DataRow,Integer>();
	
	public MotifAnalysisResultsTableModel( 
			MotifAnalyzerPanel.DataRow[] dataRows,
			boolean allowShowAlign,
			boolean allowShowPval)
	{
		this.dataRows = dataRows;
		this.allowShowAlign = allowShowAlign;
		this.allowShowPval = allowShowPval;
		isGlobalLocationSet = new boolean[dataRows.length];
		Collection<LocationSet> locationSets = AnnoIndex.getInstance().locationSet_GET_ALL();
		for (int i = 0; i < dataRows.length; i++)
		{
			dr2row.put(dataRows[i], i);
			isGlobalLocationSet[i] = !locationSets.contains(dataRows[i].getLocationSet());
		}
		
		
		// HITS PER THRESHOLD
		// set column names
		columnNames = new String[16];
		columnNames[0] = "% Complete";
		columnNames[1] = "Motif";
		columnNames[2] = "Location Set";
		columnNames[3] = "# Locations";
		columnNames[4] = "Ttl. Num kB";
		columnNames[5] = "Max. Score";
		// Fills columns 15 down to 6: i = 0 gives column 15 the label "100%", and i = 9 gives
		// column 6 the label "10%".
		for (int i = 0; i < 10; i++) {
			int percent = 100 - (10 * i);
			columnNames[10 - i + 5] = percent + "%";
		}
	}
	
	public void cancel()
	{
		this.cancelled = true;
	}

	@Override
	public int getColumnCount() {
		return this.columnNames.length;
	}

	@Override
	public int getRowCount() {
		return this.dataRows.length;
	}
	
	@Override
	public Class getColumnClass(int c) 
    {
		// Column classes come from row 0's current values, so every row must return the same type
		// per column; an empty table reports String for all columns.
		if (this.dataRows.length == 0)
			return String.class;
        return getValueAt(0,c).getClass();
    }
	
	@Override
    public boolean isCellEditable(int row, int col) { return col == 0; }
	
	@Override
	public Object getValueAt(int row, int col) 
	{
		MotifAnalyzerPanel.DataRow dr = this.dataRows[row];
		switch (col)
		{
			case 2: return dr.getLocationSet();
			
			case 1: return dr.getMotif(); 
			
			// The fraction scanned, from 0 to 1, is shown as a whole percentage: 0.374 becomes 37.
			case 0:  return  MathUtils.round(dr.getPercentageOfBasesScannedSoFar() * 100, 0);
					
			case 3: 
				//global sets count the sequences of their sequence set; other sets ask the database.
				if (isGlobalLocationSet[row])
				{
					return AnnoIndex.getInstance().sequences_GET_BY_SEQUENCESET(dr.getLocationSet().getSequenceSet()).size();
				}
				else
				{
					try
					{
						return DatabaseFetcher.getInstance().locationSet_LOCATION_COUNT(dr.getLocationSet());
					}
					catch (SQLException e)
					{
						// A failed count query is reported and shows -1, which no real count can be.
						e.printStackTrace();
						return -1;
					}
				}
			
			case 4: double num = dr.getTtlNumBasesToBeScannedIfAvailable();
				// An unknown total arrives as NaN and is returned unrounded; otherwise bases
				// become kB to two places, so 12345 becomes 12.35.
				if (Double.isNaN(num))
					return num;
				else
					return MathUtils.round( num / 1000, 2);
			
			case 5: return MathUtils.round( dr.getMotif().getMaxPossibleScore(), 2);

				
			// how many hits passed each threshold?
			default:
				// Columns 6 to 15 map to bins 1 to 10, so column 6 ("10%") is bin 1 and column 15
				// ("100%") is bin 10.
				int bin = col - 5;
				if (this.tvt == MotifAnalysisTableViewType.Hits)
				{
					if (this.showAlign)
						return (double) dr.getNumHitsAlign(bin);
					else
						return (double) dr.getNumHits(bin);
				}
				else if (this.tvt == MotifAnalysisTableViewType.WindowsPerHit)
				{
					double val = this.showAlign?dr.getSitesPerHitAlign(bin):dr.getSitesPerHit(bin);
					// Infinite ratios are passed through unrounded.
					if (val != Double.POSITIVE_INFINITY)
						return MathUtils.round(val, 0);
					else
						return val;
				}
				else // show p-value
				{
					if (this.showAlign)
					{
						return dr.getPValueAlign(bin);
					}
					else
					{
						return dr.getPValue(bin);
					}
				}
		}
	}
	@Override
	public void setValueAt(Object value, int row, int col) {}
	
	@Override
	public String getColumnName(int col)
	{
		return columnNames[col];
	}

	@Override
	public void newActivity(MotifAnalyzerPanel.DataRow dr)
	{
		// Rows this model was not built with are ignored; a known row fires an update for that
		// single row.
		if (this.dr2row.containsKey(dr))
		{
			int row = this.dr2row.get(dr);
			this.fireTableRowsUpdated(row,row);
		}
	}

	/**
	 * Writes the table, tab-separated, as it looks in the current view state.
	 */
	private void writeForCurrentState( BufferedWriter out ) throws IOException
	{
		// column headings
		for (int i = 0; i < this.columnNames.length; i++)
		{
			if (i > 0) out.write("\t");
			out.write(this.columnNames[i]);
		}
		out.newLine();
		
		for (int row = 0; row < this.getRowCount(); row++)
		{
			for (int col = 0; col < this.getColumnCount(); col++)
			{
				if (col > 0) out.write("\t");
				// Cell text comes from getValueAt, so it follows the current view type and
				// alignment flag.
				out.write(this.getValueAt(row, col).toString());
			}
			out.newLine();
		}
	}
	
	public void writeToFile( File destination ) throws IOException
	{
		BufferedWriter out = null;
		try
		{
			out = new BufferedWriter( new FileWriter( destination) );
			// The starting switches are saved so they can be put back once every section has been
			// written.
			MotifAnalysisTableViewType startTvt = this.tvt;
			boolean startShowAlign = this.showAlign;
			
			// raw hit counts, no alignment constraint
			this.setShowAlign(false);
			out.write("### TABLE: hit count (no alignment constraint) ###");
			out.newLine();
			// Each switch fires a data-change event, so an attached table redraws while the file
			// is written.
			this.setTableViewType(MotifAnalysisTableViewType.Hits);
			this.writeForCurrentState(out);
			out.newLine();
			
			// hits / windows, no alignment constraint
			out.write("### TABLE: windows/hit (no alignment constraint) ###");
			out.newLine();
			this.setTableViewType(MotifAnalysisTableViewType.WindowsPerHit);
			this.writeForCurrentState(out);
			out.newLine();
			
			// -log10 (pval), no alignment constraint
			if (allowShowPval)
			{
				out.write("### TABLE: chi-square -log10 p-value (no alignment constraint) ###");
				out.newLine();
				this.setTableViewType(MotifAnalysisTableViewType.Pvalues);
				this.writeForCurrentState(out);
			}
			
			if (allowShowAlign)
			{
				// Blank line between the unaligned sections and the aligned ones.
				out.newLine();
				
				// now repeat for the align constraint version
				// hit counts
				this.setShowAlign(true);
				out.write("### TABLE: hit count (with alignment constraint) ###");
				out.newLine();
				this.setTableViewType(MotifAnalysisTableViewType.Hits);
				this.writeForCurrentState(out);
				out.newLine();
				
				// hits / windows
				out.write("### TABLE: windows/hit (with alignment constraint) ###");
				out.newLine();
				this.setTableViewType(MotifAnalysisTableViewType.WindowsPerHit);
				this.writeForCurrentState(out);
				out.newLine();

				// -log10 (pval)
				if (allowShowPval)
				{
					out.write("### TABLE: chi-square -log10 p-value (with alignment constraint) ###");
					out.newLine();
					this.setTableViewType(MotifAnalysisTableViewType.Pvalues);
					this.writeForCurrentState(out);
				}
			}
			
			// return to starting display mode
			this.setTableViewType(startTvt);
			this.setShowAlign(startShowAlign);
			
		}
		finally
		{
			// Closing in finally releases the file even when a write fails.
			if (out != null) out.close();
		}
	}
	
	public boolean isCompleted()
	{
		return completed;
	}

	public void setCompleted(boolean completed)
	{
		this.completed = completed;
	}

	public void setTableViewType( MotifAnalysisTableViewType tvt ) {
		// Returning early on an unchanged view type avoids a redundant full-table event.
		if (this.tvt == tvt) return;
		this.tvt = tvt;
		this.fireTableDataChanged();
	}
	public MotifAnalysisTableViewType getTableViewType() { return this.tvt; }
	public MotifAnalyzerPanel.DataRow[] getDataRows() { return dataRows; }
	public boolean isShowAlign() {
		return showAlign;
	}
	public void setShowAlign(boolean showAlign) {
		// Requests are dropped when the model was built without alignment display.
		if (!this.allowShowAlign)
			return;
		this.showAlign = showAlign;
		this.fireTableDataChanged();
	}
	

	
}
