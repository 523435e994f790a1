/*
 * Exposes four parallel lists as a four-column Swing table: one row per sequence set, with a gene
 * combo box, a background combo box and a URL prefix at the same index. The row count comes from
 * the sequence-set list alone, so the other three lists must hold at least as many entries, in the
 * same order. Only the URL column is written back; an edit there updates the list and pushes the
 * prefix into the global settings.
 */
package gui.table.preferences;

import annotations.SequenceSet;
import annotations.interfaces.ToolTipped;

import java.util.List;

import javax.swing.JComboBox;
import javax.swing.table.AbstractTableModel;

import settings.GlobalSettings;

/**
 * 
 *  Table Model for the Preferences Table 
 * 
 *
 */
public class PreferencesTableModel extends AbstractTableModel{
    
    /**
     * Column order here must match the case indices in getValueAt and getColumnClass.
     */
    private String[] columnNames = { "Sequence Set",  "Primary Gene Set",  "Location Set for BG Freqs.", "URL Prefixes"};
 
    private final List<JComboBox> comboBoxesGene;
    private final List<JComboBox> comboBoxesBG;
    private final List<SequenceSet> seqSets;
    private final List<String> urls;
   
    /**
     * The lists are stored as passed, so the caller and this model work on the same list objects.
     */
    public PreferencesTableModel(List<SequenceSet> seqSets, List<JComboBox> comboBoxesBG, List<JComboBox> comboBoxesGene, List<String> urls) {
         this.comboBoxesGene = comboBoxesGene;
         this.comboBoxesBG = comboBoxesBG;
         this.seqSets = seqSets;
         this.urls = urls;

    }
 
    @Override
    public int getColumnCount() {
        return columnNames.length;
    }
 
    @Override
    public int getRowCount() {
        return seqSets.size();
    }
 
    @Override
    public String getColumnName(int col) {
        return columnNames[col];
    }
 
    @Override
    public Object getValueAt(int row, int col) {
        switch(col){
            case 0: return seqSets.get(row);
            case 1: return comboBoxesGene.get(row);
            case 2: return comboBoxesBG.get(row);
            case 3: return urls.get(row);
        }
        return null;
    }

    @Override
    public Class getColumnClass(int c) {
        switch(c){
            // Column 0 reports the interface type, so a renderer registered for ToolTipped is
            // chosen for the sequence sets.
            case 0: return ToolTipped.class;
            case 1: return JComboBox.class;
            case 2: return JComboBox.class;
            case 3: return String.class;
        }
        return null;
    }
 
    @Override
    public boolean isCellEditable(int row, int col) {
        // Column 0 is read-only; the combo-box columns are editable so their editors receive
        // clicks, even though setValueAt does not store them.
        return col > 0;
    }
 
    @Override
    public void setValueAt(Object value, int row, int col) {
        // Columns 1 and 2 are ignored because the combo boxes themselves hold the selection.
        if(col == 3){
             urls.set(row, (String) value);
             // The value is read back from urls, so global settings receive the same string the
             // table now shows.
             GlobalSettings.getInstance().setPreferredURLPrefix(seqSets.get(row), urls.get(row));
        }
    }

}
