/*
 * Builds a panel where the user ticks a checkbox to turn on an alignment constraint, picks an
 * alignment for the current sequence set, checks genomes in a table and sets numeric thresholds.
 * The constructor loads every alignment-type location set, fetches each one's genome names from
 * the database and drops the first name before handing them to the table. Ticking the checkbox
 * enables or disables the other controls. getAlignSettings turns the checked names into positions
 * in the database name order and packages them with the spinner values. The constructor runs
 * initListeners, initSettings and initLayout in that order.
 */
package gui.menus.components.alignment;

import annotations.LocationSet;
import annotations.SequenceSet;
import annotations.enums.LocationType;
import annotations.indices.AnnoIndex;

import gui.interfaces.SelectionListener;
import gui.menus.components.commonelements.GenericConditionalComboBox;
import gui.menus.components.commonelements.JToolTippedSpinner;

import io.database.DatabaseFetcher;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.SpinnerNumberModel;

import utilities.gui.GuiUtilityMethods;

//Lets the user pick an alignment, the genomes to consider and the settings they must meet.
public class AlignmentConstraintMenu extends JPanel
{
	
	/**
	 * Serves two purposes: its state enables or disables the other controls, and getAlignSettings
	 * returns null unless it is ticked.
	 */
	private final JCheckBox useConstraint = new JCheckBox();
	
	/**
	 * Offers only the alignments that ss2align links to the sequence set last passed to
	 * updateCondition.
	 */
	private final GenericConditionalComboBox<LocationSet,SequenceSet> align2ssCombo;
	private final JToolTippedSpinner minNumMatchesSpinner, percentCutoffSpinner, cutoffSpinner;
	private final AlignmentSelectorTable table;
	private final AlignmentSelectorTableModel model;
	/**
	 * Per alignment, the database names minus the first one, which the table label treats as the
	 * reference.
	 */
	private final Map<LocationSet, List<String>> ls2names;
	
	private final boolean includePercentPanel, includeCutoffPanel;
	private final List<Component> extraSettings;
	
	private final JLabel numMatchesLabel ;
	
	/**
	 * Not final because initLayout creates it, so setNumMatchesLabelAndTooltip must not be called
	 * before the constructor finishes.
	 */
	private JPanel numMatchesPanel;
	
	private SequenceSet currentSeqSet = null; //save the selection, if it exists, so once we reselect this menu it'll have this selected as well
	
	public AlignmentConstraintMenu(SequenceSet currentSequenceSet, boolean includePercentPanel, boolean includeCutoffPanel)
	{
		this(currentSequenceSet, includePercentPanel, includeCutoffPanel, new ArrayList<Component>());
	}
	
	public AlignmentConstraintMenu(SequenceSet currentSequenceSet, boolean includePercentPanel, boolean includeCutoffPanel, List<Component> extraSettings)
	{
		currentSeqSet = currentSequenceSet;
		this.includePercentPanel = includePercentPanel;
		this.includeCutoffPanel = includeCutoffPanel;
		this.extraSettings = extraSettings;
		// Maps each sequence set to its AlignmentBlock location sets; the combo uses this to
		// filter its options.
		Map<SequenceSet,Set<LocationSet>> ss2align = AnnoIndex.getInstance().locationSets_GET_SEQUENCESET_MAP_RESTRICT_BY_LOCATIONTYPE(LocationType.AlignmentBlock);
		List<LocationSet> sortedLocations = AnnoIndex.getInstance().locationSet_GET_BY_LOCATIONTYPE_ORDERED(LocationType.AlignmentBlock);
		align2ssCombo = new GenericConditionalComboBox<LocationSet,SequenceSet>(sortedLocations, ss2align);
		
		// Uses a double model, so getAlignSettings casts its value to Double; default 75, range 1
		// to 100.
		percentCutoffSpinner = new JToolTippedSpinner(new SpinnerNumberModel(75d,1d,100d, 1d));
		cutoffSpinner = GuiUtilityMethods.getMotifCutoffSpinner();
		// Uses an integer model, so getAlignSettings casts its value to Integer.
		minNumMatchesSpinner = new JToolTippedSpinner(new SpinnerNumberModel(1, 1, 100, 1));
		ls2names = new HashMap<LocationSet,List<String>>();
		for(LocationSet ls : sortedLocations)
		{
			try 
			{
				String[] names = DatabaseFetcher.getInstance().align_anno_GET(ls);
				List<String> namesExceptRef = new ArrayList<String>();
				// Starts at 1 to skip the reference; for example, names {ref, a, b} store [a, b].
				for(int i = 1; i < names.length; i++)
				{
					namesExceptRef.add(names[i]);
				}
				ls2names.put(ls, namesExceptRef);
			} 
			catch (SQLException e) 
			{
				// If the fetch fails, the alignment gets no entry, so the table has no rows for
				// it.
				e.printStackTrace();
			}
		}
		table = new AlignmentSelectorTable(ls2names, false);
		model = table.getCoreModel();
		
		numMatchesLabel = new JLabel("Minimum number of genomes meeting criteria (not including reference): ");
		
		initListeners();
		initSettings();
		initLayout();
	}
	
	public void setNumMatchesLabelAndTooltip(String text, String tt)
	{
		numMatchesPanel.setToolTipText(tt);
		numMatchesLabel.setText(text);
	}
	
	public void initListeners()
	{
		align2ssCombo.addListener(
			new SelectionListener<LocationSet>()
			{
				 @Override
				 public void newSelection(LocationSet ls) 
				 {
					// A null selection hides every table row.
					model.showForLocationSet(ls);
					if(ls == null)
					{
						useConstraint.setSelected(false);
					}
					// With no alignments for the current sequence set, the checkbox cannot be
					// used.
					useConstraint.setEnabled(!align2ssCombo.isCurrentlyEmpty());
				}
			}
		);
		
		useConstraint.addItemListener(
			new ItemListener()
			{

				@Override
				public void itemStateChanged(ItemEvent e) 
				{
					// Calls this panel's overridden setEnabled, which leaves the checkbox itself
					// enabled so it can be ticked again.
					setEnabled(useConstraint.isSelected());
				}
			}
		);
	}
	
	/**
	 * Toggles the spinners, table and combo only; it does not change the checkbox or call
	 * super.setEnabled.
	 */
	@Override
	public void setEnabled(boolean enabled)
	{
		minNumMatchesSpinner.setEnabled(enabled);
		percentCutoffSpinner.setEnabled(enabled);
		cutoffSpinner.setEnabled(enabled);
		table.setEnabled(enabled);
		align2ssCombo.getJComboBox().setEnabled(enabled);
	}
	
	public boolean isActive()
	{
		return useConstraint.isSelected();
	}
	
	/**
	 * Returns null when the checkbox is unticked, no alignment is shown, the database fetch fails,
	 * or a checked name is missing from the database list. For example, database names {ref, a, b,
	 * c} with a and c checked give indices {1, 3}. Index order follows the model's storage order,
	 * not the display order.
	 */
	public AlignmentConstraintSettings getAlignSettings()
	{
		if(!isActive())
		{
			return null;
		}
		List<String> selected = model.getCurrentlySelectedAndVisibleNames();
		LocationSet locationSet = model.getCurrentlySelectedLocationSet();
		if(locationSet == null)
		{
			return null;
		}
		
		String[] orderedNames;
		try 
		{
			orderedNames = DatabaseFetcher.getInstance().align_anno_GET(locationSet);
		} 
		catch (SQLException e) 
		{
			e.printStackTrace();
			return null;
		}
		
		int[] indices = new int[selected.size()];
		int index = 0;
		for(String s : selected)
		{
			boolean found = false;
			for(int i = 0; i < orderedNames.length; i++)
			{
				// The first match wins, so a duplicated name always maps to its earliest position.
				if(s.equals(orderedNames[i]))
				{
					indices[index] = i;
					index++;
					found = true;
					break;
				}
			}
			if(!found)
			{
				return null;
			}
		}
		int minNumber = (Integer)minNumMatchesSpinner.getValue();
		// Null marks the option as absent when the panel was built without that field.
		Double minPercent = includePercentPanel ? (Double)percentCutoffSpinner.getValue() : null;
		Double cutoff = includeCutoffPanel ? (Double)cutoffSpinner.getValue() : null;
		
		return new AlignmentConstraintSettings(locationSet, minNumber, minPercent, cutoff, indices);
		
	}
	

	public void initSettings()
	{
		// Starts with the inputs disabled, matching the unticked checkbox.
		setEnabled(false);
		setSequenceSet(currentSeqSet);
	}
	
	public void initLayout()
	{
		setLayout(new BorderLayout());
		
		JPanel mainPanel = new JPanel();
		mainPanel.setLayout(new BoxLayout(mainPanel, BoxLayout.PAGE_AXIS));
		
		JPanel alignSelect = GuiUtilityMethods.getComboPanel(useConstraint, align2ssCombo, "Select Alignment");
		mainPanel.add(alignSelect);
		
		JPanel settingsPanel = GuiUtilityMethods.getBasicBoxLayoutPanel("Settings");
		numMatchesPanel = GuiUtilityMethods.leftAlignUsingBoxLayout(numMatchesLabel, minNumMatchesSpinner);
		settingsPanel.add(numMatchesPanel);
		if(includePercentPanel)
		{
			JPanel percentPanel = GuiUtilityMethods.leftAlignUsingBoxLayout("% of max score cutoff: ", percentCutoffSpinner);
			settingsPanel.add(percentPanel);
		}
		if(includeCutoffPanel)
		{
			JPanel cutoffPanel = GuiUtilityMethods.leftAlignUsingBoxLayout("Motif score cutoff: ", cutoffSpinner);
			settingsPanel.add(cutoffPanel);
		}
		// Extra components follow the built-in settings in list order.
		for(Component c : extraSettings)
		{
			settingsPanel.add(c);
		}	
		mainPanel.add(settingsPanel);
		
		JPanel tablePanel = new JPanel(new BorderLayout());
		tablePanel.setBorder(GuiUtilityMethods.getTitledBorder("Select genomes to include (reference not shown)"));
		tablePanel.setToolTipText("Only the selected genomes will be considered.");
		JScrollPane tableScroll= new JScrollPane(table);
		tablePanel.add(tableScroll, BorderLayout.CENTER);
		mainPanel.add(tablePanel);
		
		mainPanel.add(Box.createVerticalGlue());
		add(mainPanel);
	}
	
	
	/**
	 * Refilters the combo for the given sequence set. With null, it also clears the table and
	 * disables the checkbox.
	 */
	public void setSequenceSet(SequenceSet ss)
	{
		align2ssCombo.updateCondition(ss);
		if(ss == null)
		{
			model.showForLocationSet(null);
			useConstraint.setEnabled(false);
		}
	}
}
