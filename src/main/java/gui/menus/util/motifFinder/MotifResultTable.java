package gui.menus.util.motifFinder;

import annotations.indices.MotifIndex;
import annotations.motifs.ScorableSeq;
import annotations.motifs.SeqMotifAnno;
import annotations.motifs.SequenceMotif;

import gui.main.GUIController;
import gui.manager.summaries.MotifSummaryWindow;
import gui.menus.components.commonelements.BGFreqPanel;
import gui.menus.components.motif.MotifLabel;
import gui.table.rendererseditors.MotifLogoLabelRenderer;
import gui.table.rendererseditors.TableSorter;
import gui.table.rendererseditors.ToolTipRenderer;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.AbstractCellEditor;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JTable;
import javax.swing.UIManager;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;

import settings.StaticSettings;

import utilities.gui.GuiUtilityMethods;
import utilities.motiffinding.MotifSearchResult;

/**
 * The JTable component for displaying the results of a motif search.
 *
 */
public class MotifResultTable extends JTable {

	//The backend model for this table.
	private MotifResultTableModel model;
	/**
	 * The sorter wraps the model, so visible row order can differ from model row order.
	 */
	private TableSorter sorterModel;
	
	/**
	 * Construct the default version of the model.
	 */
	public MotifResultTable() {
		// An empty list gives an empty table.
		this(new ArrayList<SequenceMotif>());
	}
	
	/**
	 * Construct a version of this table with the given set of results.
	 * @param motifs
	 */
	public MotifResultTable(List<SequenceMotif> motifs) {
		configModel(motifs);
	}
	
	/**
	 * Assume that none of these motifs have been added to the DB.
	 */
	private void configModel(List<SequenceMotif> motifs) {

		// Every motif starts as not yet added. The model reads one flag per motif, so this list
		// must be as long as motifs.
		List<Boolean> bools = new ArrayList<Boolean>();
		for (int i = 0; i < motifs.size(); i++) {
			bools.add(false);
		}
		
		configModel(motifs, bools, null);
	}
	
	public void frequencyMatricesChanged() {
		model.frequencyMatricesChanged();
	}
	
	/**
	 * Initialize this view based on the given motifs.
	 * @param motifs
	 * @param hasBeenAdded
	 * @param optionalSorting
	 */
	private void configModel(List<SequenceMotif> motifs, List<Boolean> hasBeenAdded, List<TableSorter.Directive> optionalSorting) {

		// Each call builds a new model and sorter and reinstalls the renderers, editors and
		// widths. changeModel relies on this to rebuild the whole view.
		model = new MotifResultTableModel(this, motifs, hasBeenAdded);
		sorterModel = new TableSorter(model, getTableHeader());
		setModel(sorterModel);
		 
		//Disable selection and the ability to switch columns around.
		getTableHeader().setReorderingAllowed(false);
		setColumnSelectionAllowed(false);
		setCellSelectionEnabled(false);
		setRowSelectionAllowed(false);
		
		//Set sorting for our custom sub-classes.
		sorterModel.setColumnComparator(MotifLabel.class, new Comparator<MotifLabel>() {
			// Shorter motifs sort first, so length 6 comes before length 8. Names only break ties
			// between equal lengths.
			public int compare(MotifLabel m1, MotifLabel m2) {
				
				ScorableSeq motif1 = m1.getMotif();
				ScorableSeq motif2 = m2.getMotif();
				
				//Names are compared in reverse order.
				if (motif1.getLength() != motif2.getLength()) {
					return Integer.valueOf(motif1.getLength()).compareTo(Integer.valueOf(motif2.getLength()));
				} else {
					return motif2.getName().compareTo(motif1.getName());
				}
			}
		});
		
		//Sort Motif_4.1 properly
		sorterModel.setColumnComparator(MotifSearchResult.class, new Comparator<MotifSearchResult>() {

			// Anchored at the start, so "Motif_12.3x" matches with groups "12" and "3".
			Pattern p = Pattern.compile("^Motif_(\\d+)\\.(\\d+)");
			
			public int compare(MotifSearchResult motif1, MotifSearchResult motif2) {
				
				String o1 = motif1.getName();
				String o2 = motif2.getName();
				
				//If we're not the default "Motif_0.0" format, just compare like normal.
				if (!o1.startsWith("Motif_")) {
					// Only the first name's prefix is checked here. If the second name lacks the
					// prefix, its matcher fails and the string comparison below is used.
					return o1.compareTo(o2);
				}
				
				Matcher m1 = p.matcher(o1);
				Matcher m2 = p.matcher(o2);
				
				// Numeric comparison puts Motif_2.1 before Motif_10.1. Plain string order would
				// put "Motif_10.1" first.
				if (m1.find() && m2.find()) {
					
					//Compare down level.
					Integer d1 = Integer.parseInt(m1.group(1));
					// A digit run beyond int range makes parseInt throw.
					Integer d2 = Integer.parseInt(m2.group(1));
					if (!d1.equals(d2)) {
						return d1.compareTo(d2);
					}
					
					//Compare level.
					d1 = Integer.parseInt(m1.group(2));
					d2 = Integer.parseInt(m2.group(2));
					if (!d1.equals(d2)) {
						return d1.compareTo(d2);
					}
				} 
				// Reached when a name does not match, or when both numbers are equal, such as
				// Motif_3.1 and Motif_3.1b.
				return o1.compareTo(o2);
			}
		});
		
		//Set bold font for displaying motifs.
		JLabel fakeLabel = new JLabel();
		// Bold 12pt, based on the default label font.
		Font font = fakeLabel.getFont().deriveFont(Font.BOLD, 12.0f);
		ToolTipRenderer renderer = new ToolTipRenderer();
		renderer.setOverrideFont(font);
		// Column classes come from the runtime class of row 0's values, so this applies to the
		// name column.
		setDefaultRenderer(SequenceMotif.class, renderer);
		
		//Set default renderer for MotifLabels.
		setDefaultRenderer(MotifLabel.class, new MotifLogoLabelRenderer());
		
		//Set up buttons 
		getColumnModel().getColumn(0).setCellRenderer(new ButtonColumn(StaticSettings.ICON_ADD, 0));
		// The renderer and editor are separate instances, each with its own button. Header
		// reordering is off, so view column 0 is always the model's "Add" column.
		getColumnModel().getColumn(0).setCellEditor(new ButtonColumn(StaticSettings.ICON_ADD, 0));
		getColumnModel().getColumn(1).setCellRenderer(new ButtonColumn(StaticSettings.ICON_NO, 1));
		getColumnModel().getColumn(1).setCellEditor(new ButtonColumn(StaticSettings.ICON_NO, 1));
		
		// Leaves room for the 65-pixel logos built by the model.
		setRowHeight(75);

		//Tweak column widths.
		TableColumn column = null;
		// Column 5 is at least 450 wide, which matches the 450 the model divides among logo bases.
		for (int i = 0; i < getModel().getColumnCount(); i++) {
			
		    column = getColumnModel().getColumn(i);
		    
		    switch (i) {
		    case 0: 
		    	column.setPreferredWidth(25);
		    	break;
		    case 1: 
		    	column.setPreferredWidth(25);
		    	break;
		    case 2:
		    	column.setMinWidth(150);
		    	column.setPreferredWidth(150);
		    	break;
		    case 3:
		    	column.setMinWidth(50);
		    	column.setPreferredWidth(75);
		    	break;
		    case 4: 
		    	column.setMinWidth(50);
		    	column.setPreferredWidth(50);
		    	break;
		    case 5:
		    	column.setMinWidth(450);
		    	column.setPreferredWidth(450);
		    	break;
    		default:
    			column.setPreferredWidth(150);
    			break;
		    }
		}
		
		//Restore sorting if needed.
		if (optionalSorting != null) {
			// The new sorter starts unsorted, so the previous sort is applied again here.
			sorterModel.setSortingStatus(optionalSorting);
		}
	}
	
	/**
	 * Add a motif to the results.
	 * @param motif
	 */
	public void addMotif(SequenceMotif motif) {
		model.addResult(motif, false);
	}
	
	/**
	 * Remove all motifs in the table.
	 */
	public void clearAllMotifs() {
		model.clearAllMotifs();
	}
	
	/**
	 * @return The core model driving this table.
	 */
	public MotifResultTableModel getCoreModel() {
		return model;
	}
	
	/**
	 * Load in a new set of motifs into the table.
	 * @param motifs
	 * @param hasBeenAdded
	 */
	public void changeModel(List<SequenceMotif> motifs, List<Boolean> hasBeenAdded) {
		// The sort state is copied before configModel replaces sorterModel.
		configModel(motifs, hasBeenAdded, sorterModel.getCopyOfSortingStatus());
	}
	
	/**
	 * Custom button column handler, used as both renderer and editor.
	 *
	 */
	class ButtonColumn extends AbstractCellEditor implements TableCellRenderer, TableCellEditor, ActionListener {

		/**
		 * Separate buttons, so painting other cells does not change the button being clicked.
		 */
		JButton renderButton;
		JButton editButton;
		String text;
		int column;

		public ButtonColumn(Icon icon, int column) {
			this.column = column;
			renderButton = new JButton(icon);
			editButton = new JButton(icon);
			editButton.setFocusPainted(false);
			editButton.addActionListener(this);
		}

		public Component getTableCellRendererComponent(JTable table, Object value,
				boolean isSelected, boolean hasFocus, int row, int column) {

			//If we're the add button, then the current status of whether or not this motif has been added,
			//specified by the boolean, dictates whether or not the button is set to enabled.
			if (column == 0) {
				// The add button is enabled only for motifs not yet in the database. A value that
				// is not Boolean also disables it. The remove column is never disabled.
				renderButton.setEnabled(value instanceof Boolean && !((Boolean) value));
			}
			if (hasFocus) {
				renderButton.setForeground(table.getForeground());
				renderButton.setBackground(UIManager.getColor("Button.background"));
			} else if (isSelected) {
				renderButton.setForeground(table.getSelectionForeground());
				renderButton.setBackground(table.getSelectionBackground());
			} else {
				renderButton.setForeground(table.getForeground());
				renderButton.setBackground(UIManager.getColor("Button.background"));
			}

			return renderButton;
		}

		public Component getTableCellEditorComponent(JTable table, Object value,
				boolean isSelected, int row, int column) {
			return editButton;
		}

		public Object getCellEditorValue() {
			// text is never assigned, so the editor value is null. The model's setValueAt ignores
			// it anyway.
			return text;
		}

		public void actionPerformed(ActionEvent e) {
			
			if (column == 1) {	
				// This motif is set by the model's isCellEditable when the click starts the edit.
				SequenceMotif motif = model.getLastRemoveClickedRowMotif();
				if (motif == null) {
					System.out.println("Coding error...");
					// Editing is stopped on this exit so the table leaves edit mode.
					fireEditingStopped();
					return;
				}
				String[] options = {"Yes", "No"};
				int choice = JOptionPane.showOptionDialog(
						MotifResultTable.this,
						"Are you sure you want to remove " + motif.getName() + " from the table?",
						"Confirm",
						JOptionPane.YES_NO_OPTION,
						JOptionPane.QUESTION_MESSAGE,
						null,
						options,
						options[0]);
				if (choice == JOptionPane.YES_OPTION) {
					model.removeMotif(motif);
				}
			} else if (column == 0) { //open up the motif viewer window, let the user enter some details, and then send it in for adding.

				SequenceMotif motif = model.getLastAddClickedRowMotif();
				if (motif == null) {
					System.out.println("Coding error");
					fireEditingStopped();
					return; //this really shouldn't be happening!
				}

				if (motif.getOptionalAnnotation() == null) {
					// The summary window edits this annotation, so it must exist before the window
					// opens.
					motif.setOptionalAnnotation(new SeqMotifAnno());
				}

				//Keep the parent dialog from closing while the menu is open.
				GuiUtilityMethods.disableCloseOfParentalJDialog(MotifResultTable.this.getRootPane());
				// Close is re-enabled only after launchInModalFrame returns. The isSubmitted check
				// below reads the window's result.
				MotifSummaryWindow menu = new MotifSummaryWindow(motif);
				menu.submitButton.setToolTipText("<html>Add <b>Motif</b> to database.");
				menu.cancelButton.setToolTipText("<html>Close menu without adding <b>Motif</b> to database.");
				GUIController.getInstance().launchInModalFrame(menu, new Dimension(500, 600), "Edit Motif Annotation");
				GuiUtilityMethods.enableCloseOfParentalJDialog(MotifResultTable.this.getRootPane());
				
				if (!menu.isSubmitted()) {
					fireEditingStopped();
					return;
				}
				
				String newName = menu.getName();
				// An empty name is rejected before the motif is changed.
				if (newName.isEmpty()) {
					JOptionPane.showMessageDialog(MotifResultTable.this,
							"No name provided.  Motif not entered into database.",
							"Motif not entered...",
							JOptionPane.WARNING_MESSAGE);
					fireEditingStopped();
					return;
				}
				
				//check to see if we have a motif with this name...
				if (MotifIndex.getInstance().getMotif(newName) != null) {
					JOptionPane.showMessageDialog(MotifResultTable.this,
							"A Motif with this name already exists!",
							"Motif not entered...",
							JOptionPane.WARNING_MESSAGE);
					fireEditingStopped();
					return;
				}
				
				// Null means no override. Any override is validated before it is written anywhere.
				double[] acgt = menu.getOptionalBackgroundFrequencyOverride();
				if (acgt != null) {
					String err = BGFreqPanel.validateBGfrequenciesReturnErrorMessageIfNotOK(acgt);
					if (err != null) {
						JOptionPane.showMessageDialog(MotifResultTable.this, 
								err, 
								"Motif not entered...", 
								JOptionPane.WARNING_MESSAGE);
						fireEditingStopped();
						return;
					}
				}
				
				//Otherwise, we have (possibly!) changed name, annotation, etc.  Extract it, and 
				//insert to the backend data model, which if successful, will trigger a GUI update
				//of the in-memory data model representation for this motif, and add it all to the db.
				motif.setName(newName); //always change this; we may not have actually changed the name, but that's okay.
				// This is non-null because an annotation was ensured before the window opened.
				SeqMotifAnno anno = motif.getOptionalAnnotation();
				
				anno.setDescription(menu.getDesc());
				anno.setProject(menu.getProjectAnno());
				anno.setSourceSpecies(menu.getSourceSpecies());
				anno.setOptionalPreferredBackgroundFrequencies(acgt);
				
				//update entire model if they provided an override
				if (acgt != null) {
					// Scores are recomputed with the override background, so they no longer match
					// the old frequencies.
					motif.setCurrentBackgroundFrequenciesAndUpdateLODignoreOverride(acgt);
				}

				anno.setOptionalPreferredCutoff(menu.getOptionalPreferredCutoff());
				
				try {
					// On SQLException a warning is shown, and editing is still stopped below.
					model.doMotifAdd(motif);
				} catch (SQLException e1) {
					JOptionPane.showMessageDialog(MotifResultTable.this,
							"Error: " + e1.getMessage(),
							"Motif not entered...",
							JOptionPane.WARNING_MESSAGE);
				}
			}

			fireEditingStopped();
		}
	}

}
