/*
 * Builds the panel where the user chooses which Locations a compact promoter plot draws and caps
 * how many are drawn. A combo box of SourceOfSequenceType values drives updateOption. That method
 * swaps one of three sub-panels (promoter, coordinate list, location set) into a shared container.
 * The sub-panels are built once and kept for the life of this panel, so their entries survive
 * switching back and forth. The getters read straight from the spinner, the combo and the
 * sub-panels, so a caller checks getSourceType to know which source's getters apply.
 */
package gui.menus.util.compactPlot;

import annotations.LocationSet;
import annotations.SequenceSet;
import annotations.location.NamedLocation;

import gui.interfaces.SelectionListener;
import gui.menus.components.commonelements.GenericComboBox;
import gui.menus.components.commonelements.JToolTippedSpinner;

import java.awt.BorderLayout;
import java.awt.Color;
import java.util.List;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SpinnerNumberModel;
import javax.swing.border.BevelBorder;
import javax.swing.border.CompoundBorder;
import javax.swing.border.LineBorder;

import utilities.gui.GuiUtilityMethods;

public class PromoterDrawLocationsTab extends JPanel {


	private final GenericComboBox <SourceOfSequenceType>  optionCombo;
	/**
	 * Spinner model starts at 50 and allows whole numbers from 1 to 100 in steps of 1.
	 */
	private final JToolTippedSpinner maxNumLocationsToShowSpin = new  JToolTippedSpinner(new SpinnerNumberModel(50, 1, 100, 1)); 
	
	private final SelectionByLocationSetTab selectByLocationSetsTab;
	private final SelectionByPromoterTab selectByGenePromoterTab;
	private final SelectionByCoordinatesTab selectByCoordinatesTab;

	/**
	 * Holds one child at a time: the panel for the selected source, or a placeholder label.
	 */
	private final JPanel containerForCurrentSelectedOption;


	protected PromoterDrawLocationsTab(SequenceSet sequenceSet) {
		selectByGenePromoterTab = new SelectionByPromoterTab(sequenceSet);
		selectByCoordinatesTab = new SelectionByCoordinatesTab(sequenceSet);
		selectByLocationSetsTab = new SelectionByLocationSetTab(sequenceSet);

		optionCombo=new GenericComboBox<SourceOfSequenceType>(SourceOfSequenceType.getOrderedList());

		containerForCurrentSelectedOption = new JPanel(new BorderLayout());


		// initLayout runs last because it places the combo, spinner and container built above into
		// this panel.
		initListeners();
		initSettings();
		initLayout();
	}



	private void initListeners() {

		optionCombo.addListener(new SelectionListener<SourceOfSequenceType>() {
			@Override
			public void newSelection(SourceOfSequenceType object) {
				updateOption();
			}
		});


	}

	private void updateOption() {
		// Clearing first keeps the old panel from staying in the container alongside the new one
		// under BorderLayout.CENTER.
		containerForCurrentSelectedOption.removeAll();
		SourceOfSequenceType type = optionCombo.getCurrentSelectedObject();
		switch (type) {
		case Promoters:
			containerForCurrentSelectedOption.add(selectByGenePromoterTab, BorderLayout.CENTER);
			break;
		case ListOfCoordinates:
			containerForCurrentSelectedOption.add(selectByCoordinatesTab, BorderLayout.CENTER);
			break;
		case LocationSets:
			containerForCurrentSelectedOption.add(selectByLocationSetsTab, BorderLayout.CENTER);
			break;

		// Any source type without its own case shows a placeholder label instead of a selection
		// panel.
		default:
			containerForCurrentSelectedOption.add(new JLabel("Not yet implemented..."), BorderLayout.CENTER);
			break;
		}
		
		
		// Revalidate and repaint make Swing lay out and redraw after the container's children
		// change; without them the old panel can stay on screen.
		super.revalidate();
		super.repaint();
	}



	private void initSettings() {
		optionCombo.setObjectAsSelected(SourceOfSequenceType.Promoters);
		// Puts the promoter panel in the container so the first view agrees with the Promoters
		// selection in the combo.
		containerForCurrentSelectedOption.add(selectByGenePromoterTab,BorderLayout.CENTER);
	}


	private void initLayout() {
		this.setLayout(new BorderLayout());
		


		// Each sub-panel gets the same frame: a 5-pixel rounded light-gray line outside a raised
		// bevel.
		selectByCoordinatesTab.setBorder(new CompoundBorder(new LineBorder(Color.LIGHT_GRAY, 5, true), new BevelBorder(BevelBorder.RAISED)));
		selectByLocationSetsTab.setBorder(new CompoundBorder(new LineBorder(Color.LIGHT_GRAY, 5, true), new BevelBorder(BevelBorder.RAISED)));
		selectByGenePromoterTab.setBorder(new CompoundBorder(new LineBorder(Color.LIGHT_GRAY, 5, true), new BevelBorder(BevelBorder.RAISED)));
		
		
		
		JPanel filterSettingsPanel = GuiUtilityMethods.getBasicBoxLayoutPanel("Filtering settings");
		// The tooltip goes on the whole row holding the spinner and its label, so hovering either
		// shows it.
		JPanel topHitsPanel =  GuiUtilityMethods.leftAlignUsingBoxLayout(3, maxNumLocationsToShowSpin, " Maximum number of Locations (see tooltip)");
		topHitsPanel.setToolTipText(GuiUtilityMethods.wrapTextWithNewLine("<html>Due to memory constraints, only a limited number of <b>Location</b>s can be displayed."
				+ "  If more are used, the 'top' <b>Location</b>s are used based on the following criteria: "
				+ " (1) If specific gene names were entered to fetch <b>Location</b> promoters, the order of the entered gene names is preserved."
				+ "  (2) If any <b>Motif</b>s are being scanned, <b>Location</b>s "
				+ "are sorted in descending order using the maximum match score.  (3) <b>Location</b>s are sorted alphabetically by name.", 100, "<br>"));
		filterSettingsPanel.add(topHitsPanel);
		this.add(filterSettingsPanel,BorderLayout.NORTH);
		
		
		
		JPanel optionsPanel = new JPanel(new BorderLayout());
		optionsPanel.setBorder(GuiUtilityMethods.getSimpleTitledBorder("Location selection settings"));
		JPanel comboPanel = GuiUtilityMethods.getPanelWithHeaderLabel(optionCombo.getJComboBox(),"Select location source (changes contents of panel below)");
		optionsPanel.add(comboPanel,BorderLayout.NORTH);
		optionsPanel.add(containerForCurrentSelectedOption,BorderLayout.CENTER);
		this.add(optionsPanel,BorderLayout.CENTER);

	}


	public int getMaxNumLocationsToShow() {
		// The spinner model holds int values, so the value comes back as an Integer and unboxes;
		// the default gives 50.
		return (Integer) maxNumLocationsToShowSpin.getValue();
	}


	public SourceOfSequenceType getSourceType() {
		return optionCombo.getCurrentSelectedObject();
	}


	public PromoterSelectionSettings getPromoterSelectionSettings() {
		// Reads the promoter panel whatever source is selected, as do the other sub-panel getters
		// below.
		return selectByGenePromoterTab.getSettings();
	}
	
	public List<String> getOptionalGeneNames() {
		return selectByGenePromoterTab.getGeneNames();
	}


	public LocationSet getGeneSet() {
		return selectByGenePromoterTab.getGeneSet();
	}


	public List<NamedLocation> getLocationsEnteredByCoordinate() {
		return selectByCoordinatesTab.getLocations();
	}


	public List<LocationSet> getLocationSets() {
		return selectByLocationSetsTab.getLocationSets();
	}



	public int getMaximumLocationSetLocationLength() {
		return selectByLocationSetsTab.getMaxLocationLength();
	}


	public boolean isUseCoordinatesAsNameIfNoLocationAnnoTag() {
		return selectByLocationSetsTab.isUseCoordinatesAsName();
	}

}
