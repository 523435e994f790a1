/*
 * Lets the user choose which feature types from a successfully scanned GFF file to import. The
 * constructor builds parallel arrays of type ids, display names, entry counts and, when data is
 * required, data counts, and shows them in a selection table with a search/select button panel.
 * Submitting stores the selection and closes the frame. The caller then reads getSelectedTypes,
 * which stays null if the frame was closed without a valid submit.
 */
package gui.menus.imports.gff;

import gui.menus.components.commonelements.MenuPanel;
import gui.menus.components.commonelements.SelectAndSearchButtonPanel;
import gui.menus.components.tables.GffTypeSelectionTable;

import io.flatfiles.GffScanner;

import java.awt.BorderLayout;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.SwingConstants;
import javax.swing.border.EmptyBorder;

import utilities.gui.GuiUtilityMethods;

public class ImportGffSelectTypesMenu extends MenuPanel{

	private final GffTypeSelectionTable parentalFeatureTypesTable;
	private final SelectAndSearchButtonPanel searchAndSelect;
	private List<String> selectedTypes = null;
	private final boolean allowSelectNone;
	public ImportGffSelectTypesMenu(GffScanner scannedScanner, boolean allowSelectNone, boolean requireData) {
		if (!scannedScanner.isSuccessfulParse()){
			throw new IllegalArgumentException("Scan must be completed before launching menu!");
		}
		this.allowSelectNone = allowSelectNone;
		List<String> parentalTypesNames = new ArrayList<String>();
		
		Map<String, String> soID2NAME = scannedScanner.getSoID2Name();
		
		// The count arrays are filled position by position, so parentalEntryCounts[i] and
		// parentalDataCounts[i] belong to parentalTypes.get(i).
		List<String> parentalTypes = scannedScanner.getTypes(false, requireData);
		Integer[] parentalEntryCounts = new Integer[parentalTypes.size()];
		Integer[] parentalDataCounts = new Integer[parentalTypes.size()];
		for (int i = 0; i < parentalEntryCounts.length; i++){
			parentalEntryCounts[i] = scannedScanner.getCount(parentalTypes.get(i), false);
			parentalDataCounts[i] = scannedScanner.getDataCount(parentalTypes.get(i), false);
		}
		// Data counts are computed either way but only handed to the table when data is required;
		// otherwise the table gets null.
		if (!requireData){
			parentalDataCounts = null;
		}
		// The display name is the name mapped from the type's SO id when the scanner has one,
		// otherwise the raw type string, keeping the names array parallel to the types.
		for (String t: parentalTypes){
			String val = soID2NAME.get(t);
			if (val == null){
				parentalTypesNames.add(t);
			}else{
				parentalTypesNames.add(val);
			}
		}
		searchAndSelect = new SelectAndSearchButtonPanel(false);
		parentalFeatureTypesTable =  new GffTypeSelectionTable(parentalTypes.toArray(new String[parentalTypes.size()]),
				parentalTypesNames.toArray(new String[parentalTypesNames.size()]), parentalEntryCounts, parentalDataCounts, requireData);
		parentalFeatureTypesTable.hookUpButtonPanel(searchAndSelect);
		
		initListeners();
		initSettings();
		initLayout();
	}
	
	private void initListeners(){
		cancelButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent event) {
				GuiUtilityMethods.closeFrame(ImportGffSelectTypesMenu.this);
			}
		});
		submitButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent event) {
				attemptToFinalize();
			}
		});
		
	}
	private void initSettings(){
		
	}
	private void initLayout(){
		JPanel tp = new JPanel(new BorderLayout());
		tp.add(new JScrollPane(parentalFeatureTypesTable), BorderLayout.CENTER);
		tp.add(searchAndSelect, BorderLayout.SOUTH);
		// The hint is shown only when an empty selection is allowed; submitting with nothing
		// checked then yields an empty list.
		if (allowSelectNone){
			JLabel lbl = new JLabel("(If you only want to create a Sequence Set, just click the checkmark button)");
			lbl.setFont(lbl.getFont().deriveFont(Font.ITALIC,12f));
			lbl.setHorizontalAlignment(SwingConstants.CENTER);
			lbl.setBorder(new EmptyBorder(4,4,4,4));
			tp.add(lbl, BorderLayout.NORTH);
		}
		JPanel outer = new JPanel(new BorderLayout());
		outer.setBorder(GuiUtilityMethods.getSimpleTitledBorder("Select feature type(s) to include"));
		outer.add(tp, BorderLayout.CENTER);
		this.add(outer, BorderLayout.CENTER);
	}
	

	private void attemptToFinalize(){
		List<String> selectedTypes = parentalFeatureTypesTable.getCoreModel().getCurrentlySelected();
		// An empty selection when none is allowed shows a message and keeps the frame open,
		// leaving the stored selection unchanged.
		if (selectedTypes.isEmpty() && !allowSelectNone){
			JOptionPane optionPane = new JOptionPane();
			optionPane.setMessage("Please select at least one type");
			optionPane.setMessageType(JOptionPane.INFORMATION_MESSAGE);
			JDialog dialog = optionPane.createDialog(this, "");
			dialog.setVisible(true);
			return;
		}
		this.selectedTypes= selectedTypes;
		GuiUtilityMethods.closeFrame(this);
	}
	
	/**
	 * Returns null until a submit succeeds, and an empty list if the user chose to create only a
	 * Sequence Set.
	 */
	public List<String> getSelectedTypes(){
		return selectedTypes;
	}
	

}
