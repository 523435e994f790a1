/*
 * Table model that shows a fixed array of ArchiveData as four read-only text columns: name,
 * status, date and size in MB. Each getValueAt call computes its value from the archive objects.
 * The active database shows today's date and a size taken from a length set separately through
 * setActiveLength.
 */
package gui.menus.database;

import gui.menus.database.storage.ArchiveData;

import java.text.DateFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.swing.table.AbstractTableModel;

import org.apache.commons.math.util.MathUtils;

public class DatabaseTableModel extends AbstractTableModel{
	private static DateFormat dateFormat=new SimpleDateFormat("yyyy-MM-dd");
	private String[] columnNames={"Name", "Status","Date","Size (MB)"};
	/**
	 * Byte length of the active database; -1 means not yet known, and its size cell then shows
	 * N/A.
	 */
	private long activeLength=-1;
	
	private final ArchiveData[] archives;
	public DatabaseTableModel(ArchiveData[] archives){
		this.archives=archives;
	}

	@Override
    public int getColumnCount() {
        return columnNames.length;
    }
	
	@Override
    public int getRowCount() {
        return archives.length;
    }
	
	public String getColumnName(int col) {
        return columnNames[col];
    }
	
	@Override
    public Class getColumnClass(int c) {
		if(getRowCount()==0){
			return String.class;
		}
        // Column class is taken from the first row's value; an empty model reports String.
        return getValueAt(0, c).getClass();
    }
	
	public Object getValueAt(int row, int col) {
        switch(col){
        case 0:{
        	return archives[row].getName();
        }
        case 1:{
        	if(archives[row].isActive()){
        		return "ACTIVE";
        	}
        	return "Archive";
        }
        case 2:{//date is always current for an active database
        	if(archives[row].isActive()){
        		return dateFormat.format(new Date());
        	}
        	Date archiveDate=archives[row].getArchiveDate();
        	if(archiveDate==null){
        		return "N/A";
        	}
        	return dateFormat.format(archiveDate);
        }
        case 3:{//size is calculated differently for active and archived databases
        	double sizeMB;
        	if(archives[row].isActive()){
        		long curr=activeLength;
        		if(curr==-1){
        			return "N/A";
        		}
        		// Bytes are divided by 1024 and then by 1000, so 1,572,864 bytes give 1.536, which
        		// rounds to 1.5 and is formatted for the default locale.
        		sizeMB=curr/1024.0/1000;
        	}else{
        		sizeMB=archives[row].getArchiveFile().length()/1024.0/1000;
        	}
        	sizeMB=MathUtils.round(sizeMB, 1);
        	return NumberFormat.getInstance().format(sizeMB);
        }
        default:{return null;}
        }
       
    }
	//returns true if name was changed, false if not
	public boolean changeName(String prevName, String newName){
		for(ArchiveData ad : archives){
			if(ad.getName().equals(prevName)){
				ad.setName(newName);
				fireTableDataChanged();
				return true;
			}
		}
		return false;
	}
	@Override
	public void setValueAt(Object value, int row, int col){
		
	}
	
	
	public ArchiveData getArchiveDataAtRow(int row){
		return archives[row];
	}
	
	@Override
    public boolean isCellEditable(int row, int col) {
		return false;
    }

	public void setActiveLength(long activeLength) {
		this.activeLength = activeLength;
	}
}
