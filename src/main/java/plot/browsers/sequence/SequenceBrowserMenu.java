/*
 * Builds a Swing panel that collects the options for a sequence search: the search string, the
 * region, the strand, the search mode with its repeat type and gap range, the display width, and
 * the overlap and IUPAC-literal flags. The constructor creates the widgets and then seeds them
 * from earlier settings or from defaults. It wires the mode listeners that recolour the three mode
 * boxes and lays everything out inside a scroll pane. attemptToFinalize reads every widget into a
 * new SequenceBrowserSettings and stores it, and getSubmittedSettings returns it.
 * configureForSeq2LocationSet replaces the current-window region option with a location-set option
 * and leaves the width spinner out of the layout.
 */
package plot.browsers.sequence;

import annotations.LocationSet;
import annotations.Sequence;
import annotations.SequenceSet;
import annotations.indices.AnnoIndex;

import gui.interfaces.SelectionListener;
import gui.interfaces.UpdateListener;
import gui.menus.components.commonelements.GenericConditionalComboBox;
import gui.menus.components.commonelements.JToolTippedSpinner;
import gui.menus.components.commonelements.TextEditorPanel;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridLayout;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingConstants;
import javax.swing.border.BevelBorder;
import javax.swing.border.CompoundBorder;
import javax.swing.border.LineBorder;

import settings.DefaultSettings;
import settings.GlobalSettings;

import utilities.gui.GuiUtilityMethods;
import utilities.sequence.SequenceUtilities;

/**
 * 
 * Editor window pane for configuring settings for the sequence browser.
 *
 */
public class SequenceBrowserMenu extends JPanel implements SelectionListener<SequenceSet> {

	// pane components
	private final JSpinner widthSpin; // display width for selected search hits; shown only if not configureForSeq2LocationSet
	
	/**
	 * Set to true by attemptToFinalize and never reset here; callers read it through
	 * isSeqSubmitted to learn whether a search was submitted.
	 */
	boolean seqSubmitted = false; // indicates whether the user has submitted a new sequence
	private final TextEditorPanel textEditor; // Search string entry box

	/**
	 * attemptToFinalize branches on the action commands of these buttons ("plot", "seq", "seqSet",
	 * "locSet"). Only three of the four are added to the group, chosen by
	 * configureForSeq2LocationSet.
	 */
	private final ButtonGroup radioButtonsSearch = new ButtonGroup(); // Group allowing only one radio button selection
	private final JRadioButton buttonSearchWindow;
	private final JRadioButton buttonSearchSequence;
	private final JRadioButton buttonSearchSeqSet;
	private final JRadioButton buttonSearchLocSet;
	
	private final ButtonGroup radioButtonsStrand = new ButtonGroup(); // Group allowing only one radio button selection
	private final JRadioButton buttonStrandPlus;
	private final JRadioButton buttonStrandMinus;
	private final JRadioButton buttonStrandBoth;
	
	/**
	 * Each button in this group has an item listener that calls updateEnabledStates, so changing
	 * the mode recolours the boxes and enables or disables the per-mode controls.
	 */
	private final ButtonGroup radioButtonsSearchMode = new ButtonGroup(); // Group allowing only one radio button selection
	private final JRadioButton radioStandard;
	private final JRadioButton radioDetailedRepeat;
	private final JRadioButton radioGappedRepeat;	

	/**
	 * The gapped box and the detailed box each have their own group, so their inverted/direct
	 * choices are independent. attemptToFinalize reads isSelected on the direct buttons instead of
	 * the shared action commands.
	 */
	private final ButtonGroup radioButtonsDetailedType = new ButtonGroup(); // Group allowing only one radio button selection
   	private final JRadioButton radioDetInverted;
   	private final JRadioButton radioDetDirect; 
   	private final ButtonGroup radioButtonsGappedType = new ButtonGroup(); // Group allowing only one radio button selection
   	private final JRadioButton radioGapInverted;
   	private final JRadioButton radioGapDirect; 
   	
   	/**
   	 * updateEnabledStates applies these colours: the box of the selected mode gets a yellow header
   	 * and a white body, and the other boxes get dark grey.
   	 */
   	private final Color selectedTop = Color.YELLOW;
   	private final Color unselectedTop = Color.DARK_GRAY;
   	private final Color selectedBox = Color.white;
   	private final Color unselectedBox = Color.DARK_GRAY.darker();
   	private final JPanel box1;
   	private final JPanel box2;
   	private final JPanel box3;
 	private final JPanel box1top;
   	private final JPanel box2top;
   	private final JPanel box3top;
   	
   	private final JCheckBox allowOverlappingMatches = new JCheckBox(" Allow overlapping matches");
	
	/**
	 * Lists sequences filtered by a SequenceSet condition. The constructor and newSelection update
	 * that condition, and its selection is used only for the "seq" search region.
	 */
	private final GenericConditionalComboBox<Sequence, SequenceSet> seqSet2seqCombo;
	private final GenericConditionalComboBox<LocationSet, SequenceSet> ls2seqCombo;
	
	/**
	 * attemptToFinalize ignores this checkbox and passes false when the mode is detailed repeat.
	 */
	private final JCheckBox iupacExactCheckbox;
	
	// value spinners for min/max gap size searches
	private final JSpinner minGapSpin; // gap min spinner
	/**
	 * Both gap spinners range from 0 to 100 in steps of 1. Their values reach the settings only in
	 * gapped-repeat mode.
	 */
	private final JSpinner maxGapSpin; // gap max spinner
	
	// Flag tracking the types of searches available for this menu
	private final boolean configureForSeq2LocationSet;
	
	// most recent search settings
	private SequenceBrowserSettings settings;

	// constants
	public enum SearchArea {LocationSet, CurrentArea, FullSequence, SequenceSet};
	
	/**
	 * currentSeqSet may be null, in which case the combos keep their unfiltered lists.
	 * optionalSettings may also be null, in which case defaults are used and defaultDisplayWidth
	 * seeds the width spinner.
	 */
	public SequenceBrowserMenu(SequenceSet currentSeqSet, SequenceBrowserSettings optionalSettings, boolean configureForSeq2LocationSet, int defaultDisplayWidth) {
		String seq = "";
		if (optionalSettings != null) seq = optionalSettings.getSequence();
		textEditor = new TextEditorPanel( seq, 10000, "Sequence");
		this.configureForSeq2LocationSet = configureForSeq2LocationSet;
		
		minGapSpin = new JToolTippedSpinner(new SpinnerNumberModel(0, 0, 100, 1));
		maxGapSpin = new JToolTippedSpinner(new SpinnerNumberModel(0, 0, 100, 1));
		
		int startVal;
		if (optionalSettings != null) startVal = optionalSettings.getDisplayWidth();
		else startVal = defaultDisplayWidth;
		// A width below 1 falls back to 20000; for example, no settings and defaultDisplayWidth 0
		// give 20000. SpinnerNumberModel throws IllegalArgumentException when the start value lies
		// outside its min and max, so the width must fall between DEFAULT_MIN_SPAN_LENGTH and the
		// global max zoom width.
		if (startVal < 1) startVal = 20000;
		widthSpin = new JToolTippedSpinner(new SpinnerNumberModel(startVal, DefaultSettings.DEFAULT_MIN_SPAN_LENGTH, GlobalSettings.getInstance().getMaxZoomWidth(), 1));
		
		textEditor.setEditorFont(new Font( "Monospaced", Font.PLAIN, 12 ));
					
		buttonSearchWindow = new JRadioButton("Search current plot window");
		buttonSearchSequence = new JRadioButton("Search a Sequence");
		buttonSearchSeqSet = new JRadioButton("Search Sequence Set");
		buttonSearchLocSet = new JRadioButton("Search Location Set");
		buttonSearchWindow.setActionCommand("plot");
		buttonSearchSequence.setActionCommand("seq");
		buttonSearchSeqSet.setActionCommand("seqSet");
		buttonSearchLocSet.setActionCommand("locSet");
		// Exactly one of the window and location-set buttons joins the group, so the selected
		// region command is never "locSet" in window mode and never "plot" in location-set mode.
		if ( ! configureForSeq2LocationSet) radioButtonsSearch.add(buttonSearchWindow);
		if (configureForSeq2LocationSet) radioButtonsSearch.add(buttonSearchLocSet);
		radioButtonsSearch.add(buttonSearchSequence);
		radioButtonsSearch.add(buttonSearchSeqSet);
		
		AnnoIndex ai = AnnoIndex.getInstance();
		// Each combo gets the full ordered list plus a map used to filter entries by SequenceSet.
		// Filtering is applied only when a current set is known.
		seqSet2seqCombo = new GenericConditionalComboBox<Sequence, SequenceSet>(ai.sequences_GET_ALL_ORDERED(),
				ai.sequences_GET_SEQUENCESET_MAP() );
		if (currentSeqSet != null) seqSet2seqCombo.updateCondition(currentSeqSet);
			
		ls2seqCombo = new GenericConditionalComboBox<LocationSet, SequenceSet>(ai.locationSet_GET_ALL_ORDERED(), ai.locationSets_GET_SEQUENCESET_MAP());
		if (currentSeqSet != null) ls2seqCombo.updateCondition(currentSeqSet); 
		
		buttonStrandPlus = new JRadioButton("Search plus strand");
		buttonStrandMinus = new JRadioButton("Search minus strand");
		buttonStrandBoth = new JRadioButton("Search both strands");
		buttonStrandPlus.setActionCommand("plus");
		buttonStrandMinus.setActionCommand("minus");
		buttonStrandBoth.setActionCommand("both");
		radioButtonsStrand.add(buttonStrandPlus);
		radioButtonsStrand.add(buttonStrandMinus);
		radioButtonsStrand.add(buttonStrandBoth);

		radioStandard = new JRadioButton("[1] Standard");
		radioGappedRepeat = new JRadioButton("[2] Gapped Repeat");
		radioDetailedRepeat = new JRadioButton("[3] Detailed Repeat");
		radioStandard.setFont(radioStandard.getFont().deriveFont(Font.BOLD, 12f));
		radioDetailedRepeat.setFont(radioDetailedRepeat.getFont().deriveFont(Font.BOLD, 12f));
		radioGappedRepeat.setFont(radioGappedRepeat.getFont().deriveFont(Font.BOLD, 12f));
		
		radioStandard.setActionCommand("standard");
		radioDetailedRepeat.setActionCommand("detailed");
		radioGappedRepeat.setActionCommand("gapped");
		radioButtonsSearchMode.add(radioStandard);
		radioButtonsSearchMode.add(radioDetailedRepeat);
		radioButtonsSearchMode.add(radioGappedRepeat);
		
		radioDetInverted = new JRadioButton("Inverted Repeat");
		radioDetDirect = new JRadioButton("Direct Repeat"); 
		radioDetInverted.setActionCommand("inverted");
		radioDetDirect.setActionCommand("direct");
		radioButtonsDetailedType.add(radioDetInverted);
		radioButtonsDetailedType.add(radioDetDirect);
		
		radioGapInverted = new JRadioButton("Inverted Repeat");
		radioGapDirect = new JRadioButton("Direct Repeat"); 
		radioGapInverted.setActionCommand("inverted");
		radioGapDirect.setActionCommand("direct");
		radioButtonsGappedType.add(radioGapInverted);
		radioButtonsGappedType.add(radioGapDirect);

		// Init the style settings
	   	box1 = new JPanel();
	   	box2 = new JPanel();
	   	box3 = new JPanel();
		box1top =  new JPanel();
	   	box2top =  new JPanel();
	   	box3top =  new JPanel();
	   		
		// Assigned only when earlier settings exist, so initSettings takes its defaults branch
		// otherwise.
		if (optionalSettings != null) this.settings = optionalSettings;

		
	   	iupacExactCheckbox = new JCheckBox("Match letter only for IUPAC ('Standard' and 'Gapped' searches only)");
	   	
	   	// The order is required: the listeners are registered before initSettings so that its
	   	// setSelected calls fire updateEnabledStates and colour the boxes. initLayout runs last
	   	// and places the fully configured widgets.
	   	initListeners();
	   	initSettings();
		initLayout();
	}
	
	public void addEnterListener(UpdateListener ul) {
		textEditor.addEnterListener(ul);
	}
	
	@Override
	public void requestFocus() {
		textEditor.requestFocusForEntry(0);
	}
	
	private void initSettings() {
		// Both repeat-type groups start on inverted so each has a selection even when its mode is
		// not chosen. Restored settings may override this below.
		radioDetInverted.setSelected(true);
		radioGapInverted.setSelected(true);
		if (settings != null) {

			// The combos are moved only when a stored selection exists; otherwise they keep
			// whatever the constructor's filtering left selected.
			if (settings.getOptionalSelectedSequence() != null) {
				seqSet2seqCombo.setObjectAsSelected(settings.getOptionalSelectedSequence());
			}
			if (settings.getOptionalLocationSet() != null) {
				ls2seqCombo.setObjectAsSelected(settings.getOptionalLocationSet());

			}
			
			// Both strands is checked first and plus-only second; any other case selects minus.
			if (settings.isBothStrands()) buttonStrandBoth.setSelected(true);
			else if (settings.isPlusStrandOnly()) buttonStrandPlus.setSelected(true);
			else buttonStrandMinus.setSelected(true);

			// Maps the stored SearchArea back to its button. A value matching none of the four
			// selects no area button.
			SearchArea sa = settings.getSearchArea();
			if (sa == SearchArea.CurrentArea) buttonSearchWindow.setSelected(true);
			else if (sa == SearchArea.FullSequence) buttonSearchSequence.setSelected(true);
			else if (sa == SearchArea.SequenceSet) buttonSearchSeqSet.setSelected(true);
			else if (sa == SearchArea.LocationSet) buttonSearchLocSet.setSelected(true);

			allowOverlappingMatches.setSelected(settings.isAllowOverlap());
	   		iupacExactCheckbox.setSelected(settings.isIupacLiteral());
			
			// Any mode other than Standard or GappedRepeat falls through to the detailed branch,
			// and any repeat type other than DirectRepeat selects inverted.
			SearchMode sm = settings.getSearchMode();
			RepeatType rt = settings.getRepeatType();
			if (sm == SearchMode.Standard) {
				radioStandard.setSelected(true);
			}
			else if (sm == SearchMode.GappedRepeat) {
				radioGappedRepeat.setSelected(true);
				if (rt == RepeatType.DirectRepeat) radioGapDirect.setSelected(true);
				else radioGapInverted.setSelected(true);
				
				// The gap values are restored only for gapped mode; in the other modes the
				// spinners keep their initial 0.
				minGapSpin.setValue(settings.getOptionalMinGapVal());
				maxGapSpin.setValue(settings.getOptionalMaxGapVal());
			}
			else { // detailedRepeat
				radioDetailedRepeat.setSelected(true);
				if (rt == RepeatType.DirectRepeat) radioDetDirect.setSelected(true);
				else radioDetInverted.setSelected(true);	
			}
		}
		else {
			// Defaults with no earlier settings: the first combo entries, the window or
			// location-set region depending on the flag, both strands, and standard mode.
			seqSet2seqCombo.setFirstObjectAsSelected();
			ls2seqCombo.setFirstObjectAsSelected();
			if ( ! configureForSeq2LocationSet) buttonSearchWindow.setSelected(true);
			else buttonSearchLocSet.setSelected(true);
			buttonStrandBoth.setSelected(true);
			radioStandard.setSelected(true);
		}
	}
	
	/**
	 * An item listener fires on both selection and deselection, so one mode switch runs
	 * updateEnabledStates twice. This is harmless because the method recomputes every state from
	 * the current isSelected values.
	 */
	private void initListeners() {
		
		// refresh the box states whenever the search mode selection changes
		radioStandard.addItemListener(new ItemListener() {
			@Override
			public void itemStateChanged(ItemEvent e) {
				updateEnabledStates();
			}
		});
		radioDetailedRepeat.addItemListener(new ItemListener() {
			@Override
			public void itemStateChanged(ItemEvent e) {
				updateEnabledStates();
			}
		});
		radioGappedRepeat.addItemListener(new ItemListener() {
			@Override
			public void itemStateChanged(ItemEvent e) {
				updateEnabledStates();
			}
		});
	}
	
	// update the settings for each box based on selection state
	private void updateEnabledStates() {
		// Each box is coloured from its own button alone. Because the three mode buttons share one
		// group, at most one box is highlighted.
		if (radioStandard.isSelected()) {
			box1.setBackground(selectedBox);
			box1top.setBackground(selectedTop);
		}
		else {
			box1.setBackground(unselectedBox);
			box1top.setBackground(unselectedTop);
		}
		
		// The gapped box's direction buttons and gap spinners are usable only in gapped mode. The
		// standard box has no controls to toggle.
		radioGapDirect.setEnabled(radioGappedRepeat.isSelected());
		radioGapInverted.setEnabled(radioGappedRepeat.isSelected());
		minGapSpin.setEnabled(radioGappedRepeat.isSelected());
		maxGapSpin.setEnabled(radioGappedRepeat.isSelected());
		if (radioGappedRepeat.isSelected()) {
			box2.setBackground(selectedBox);
			box2top.setBackground(selectedTop);
			minGapSpin.setBackground(selectedBox);
			maxGapSpin.setBackground(selectedBox);
		}
		else {
			box2.setBackground(unselectedBox);
			box2top.setBackground(unselectedTop);
			minGapSpin.setBackground(unselectedBox);
			maxGapSpin.setBackground(unselectedBox);
		}
		
		// The detailed box's inverted/direct buttons are usable only in detailed mode.
		radioDetDirect.setEnabled(radioDetailedRepeat.isSelected());
		radioDetInverted.setEnabled(radioDetailedRepeat.isSelected());
		if (radioDetailedRepeat.isSelected()) {
			box3.setBackground(selectedBox);
			box3top.setBackground(selectedTop);
		}
		else {
			box3.setBackground(unselectedBox);
			box3top.setBackground(unselectedTop);
		}
	}
			
	/**
	 * Builds a new SequenceBrowserSettings from the current widgets, replacing any earlier one.
	 * The search string is uppercased and has all whitespace removed, so " acg t" becomes "ACGT".
	 * A Sequence or LocationSet is captured only for the region that uses it. The method always
	 * returns true.
	 */
	public boolean attemptToFinalize() {
		
		seqSubmitted = true;
		
		// settings from the search selection
		boolean plus = false;
		boolean minus = false;
		// getSelection is dereferenced directly, so this relies on initSettings having left a
		// region button selected.
		String action1 = radioButtonsSearch.getSelection().getActionCommand();
		SearchArea searchArea;
		Sequence sequence = null;
		LocationSet ls = null;
		if (action1.equals("plot")) {
			searchArea = SearchArea.CurrentArea;
		}
		else if (action1.equals("seq")) {
			searchArea = SearchArea.FullSequence;
			sequence = seqSet2seqCombo.getCurrentSelectedObject();
		}
		else if (action1.equals("seqSet")) {
			searchArea = SearchArea.SequenceSet;
		}
		else if (action1.equals("locSet")) {
			searchArea = SearchArea.LocationSet;
			ls = ls2seqCombo.getCurrentSelectedObject();
		}
		else {
			// Unrecognised region commands are reported on standard output and treated as
			// FullSequence.
			System.out.println("PROGRAMMER ERROR");
			searchArea = SearchArea.FullSequence;
		}
		
		// "plus" sets only plus and "minus" sets only minus; "both", or any other command, sets
		// both flags.
		String action2 = radioButtonsStrand.getSelection().getActionCommand();
		if (action2.equals("plus")) {
			plus = true;
		}
		else if (action2.equals("minus")) {
			minus = true;
		}
		else {
			plus = true;
			minus = true;
		}
		
		// parse the searched sequence into a usable format
		String submittedSeq = textEditor.getFirstEntry().toUpperCase().replaceAll("\\s", "");
		
		// settings for the search
		String action = radioButtonsSearchMode.getSelection().getActionCommand();
		// The mode's action command picks the SearchMode. Standard carries RepeatType.None, and
		// the two repeat modes take the repeat direction from their own box.
		SearchMode searchMode;
		RepeatType repeatType;
		if (action.equals("standard")) {
			searchMode = SearchMode.Standard;
			repeatType = RepeatType.None;
		}
		else if (action.equals("detailed")) {
			searchMode = SearchMode.DeatiledRepeat;
			if (radioDetDirect.isSelected()) repeatType = RepeatType.DirectRepeat;
			else repeatType = RepeatType.InvertedRepeat;
		}
		else {
			searchMode = SearchMode.GappedRepeat;
			if (radioGapDirect.isSelected()) repeatType = RepeatType.DirectRepeat;
			else repeatType = RepeatType.InvertedRepeat;
		}

		// The gap bounds stay 0 unless gapped mode is chosen, so they are not taken from the
		// disabled spinners.
		int minVal = 0;
		int maxVal = 0;
		if (searchMode == SearchMode.GappedRepeat) {
			minVal = (Integer) minGapSpin.getValue();
			maxVal = (Integer) maxGapSpin.getValue();
		}
		
		// The width is read from the spinner even in location-set configuration, where the spinner
		// is not shown and so still holds its start value. The IUPAC-literal flag is forced to
		// false for detailed repeat.
		this.settings = new SequenceBrowserSettings(
				submittedSeq, 
				searchArea, 
				(Integer) widthSpin.getValue(), 
				plus, 
				minus, 
				minVal, 
				maxVal, 
				ls, 
				repeatType, 
				searchMode, 
				allowOverlappingMatches.isSelected(), 
				searchMode == SearchMode.DeatiledRepeat ? false : iupacExactCheckbox.isSelected(),
				sequence);
		
		return true;
	}
	
	/**
	 * Stacks the text editor, the three search-mode boxes, the region and strand columns, and the
	 * additional settings vertically, then wraps them in a scroll pane.
	 */
	private void initLayout() {
		// a panel arranged vertically in a BoxLayout
		JPanel mainPanel = new JPanel();
		mainPanel.setLayout(new BoxLayout(mainPanel, BoxLayout.PAGE_AXIS));
		
		// Button panels used to contain search buttons arranged horizontally in BoxLayout
		JPanel buttonPanel1 = new JPanel();
		JPanel buttonPanel2 = new JPanel();
		JPanel buttonPanel3 = new JPanel();
		buttonPanel1.setLayout(new BoxLayout(buttonPanel1, BoxLayout.LINE_AXIS));
		buttonPanel2.setLayout(new BoxLayout(buttonPanel2, BoxLayout.LINE_AXIS));
		buttonPanel3.setLayout(new BoxLayout(buttonPanel3, BoxLayout.LINE_AXIS));
		buttonPanel1.setBorder(new BevelBorder(BevelBorder.RAISED));
		buttonPanel2.setBorder(new BevelBorder(BevelBorder.RAISED));
		buttonPanel3.setBorder(new BevelBorder(BevelBorder.RAISED));
		// In location-set configuration, the first region row also holds the location-set combo
		// after horizontal glue.
		if ( ! configureForSeq2LocationSet) buttonPanel1.add(buttonSearchWindow);
		else {
			buttonPanel1.add(buttonSearchLocSet);
			buttonPanel1.add(Box.createHorizontalGlue());
			ls2seqCombo.getJComboBox().setMinimumSize(new Dimension(50,50));
			buttonPanel1.add(ls2seqCombo.getJComboBox());
		}
		buttonPanel2.add(buttonSearchSequence);
		seqSet2seqCombo.getJComboBox().setMinimumSize(new Dimension(50,50));
		buttonPanel2.add(seqSet2seqCombo.getJComboBox());
		buttonPanel3.add(buttonSearchSeqSet);

		// The panels for the three buttons related to search strand 
		JPanel buttonPanel4 = new JPanel();
		JPanel buttonPanel5 = new JPanel();
		JPanel buttonPanel6 = new JPanel();
		buttonPanel4.setLayout(new BoxLayout(buttonPanel4, BoxLayout.X_AXIS));
		buttonPanel5.setLayout(new BoxLayout(buttonPanel5, BoxLayout.X_AXIS));
		buttonPanel6.setLayout(new BoxLayout(buttonPanel6, BoxLayout.X_AXIS));
		
		buttonPanel4.setBorder(new BevelBorder(BevelBorder.RAISED));
		buttonPanel5.setBorder(new BevelBorder(BevelBorder.RAISED));
		buttonPanel6.setBorder(new BevelBorder(BevelBorder.RAISED));
		
		buttonPanel4.add(buttonStrandPlus);
		buttonPanel5.add(buttonStrandMinus);
		buttonPanel6.add(buttonStrandBoth);
				
		// groups the buttons related to search area in a column with titled border
		JPanel buttons1 = new JPanel(new GridLayout(3,1));
		buttons1.add(buttonPanel1);
		buttons1.add(buttonPanel2);
		buttons1.add(buttonPanel3);
		buttons1.setBorder(new CompoundBorder(new BevelBorder(BevelBorder.RAISED), 
				new LineBorder(Color.BLACK, 2) ));
		// setBorder replaces the compound border set just above, so only the titled border is
		// kept; the same happens for the strand column.
		buttons1.setBorder(GuiUtilityMethods.getTitledBorder("Search region"));
		
		// groups the buttons related to search strand in a column with titled border
		JPanel buttons2 = new JPanel(new GridLayout(3,1));
		// The strand rows appear in the order both, plus, minus, which differs from the order the
		// buttons were created.
		buttons2.add(buttonPanel6);
		buttons2.add(buttonPanel4);
		buttons2.add(buttonPanel5);
		buttons2.setBorder(new CompoundBorder(new BevelBorder(BevelBorder.RAISED), 
				new LineBorder(Color.BLACK, 2) ));
		buttons2.setBorder(GuiUtilityMethods.getTitledBorder("Search strand(s)"));
	
		JPanel buttonOuter = new JPanel(new GridLayout(1,2));
		buttonOuter.add(buttons1);
		buttonOuter.add(buttons2);
		
		JPanel spinPanel = null;
		if (! configureForSeq2LocationSet) {
			widthSpin.setToolTipText("Choose the width of the displayed region for selected search hits");
			spinPanel = GuiUtilityMethods.leftAlignUsingBoxLayout(5, widthSpin, " Selection display width (bp)");
			spinPanel.setToolTipText(GuiUtilityMethods.wrapTextWithNewLine("<html>When you click on a search hit in the search table, " +
					"the plot is centered around the hit at this width.  If you'd like to zoom to sequence level, try a value below 200.", 100, "<br>"));
		}
		
		JPanel overlapPanel = GuiUtilityMethods.leftAlignUsingBoxLayout(allowOverlappingMatches);
		
		// The row count matches whether the width-spinner row is added: 3 rows with it, 2 without.
		int numRows = (configureForSeq2LocationSet ? 2 : 3);
		JPanel extraSettingsGrid = new JPanel(new GridLayout(numRows,1));
		extraSettingsGrid.setBorder(GuiUtilityMethods.getTitledBorder("Additional Settings"));
		if (! configureForSeq2LocationSet) extraSettingsGrid.add(spinPanel);
		extraSettingsGrid.add(overlapPanel);
		JPanel cbIupacPanel = GuiUtilityMethods.leftAlignUsingBoxLayout(iupacExactCheckbox);
		extraSettingsGrid.add(cbIupacPanel);
		String tt = "<html>If selected, any IUPAC symbol in the search string will only match the symbol itself, rather than all "
				+ "the bases represented by the symbol.  For example, the symbol 'M' normally matches 'A' and 'C', but when this "
				+ "box is checked it only matches 'M' (and its complement 'K' if the minus strand is also searched).";
									
		iupacExactCheckbox.setToolTipText(GuiUtilityMethods.wrapTextWithNewLine(tt, 100, "<br>"));

			
				
		// the basic box settings		
		box1top.setBorder(new BevelBorder(BevelBorder.RAISED));
	   	box2top.setBorder(new BevelBorder(BevelBorder.RAISED));
	   	box3top.setBorder(new BevelBorder(BevelBorder.RAISED));
	   		
	   	JPanel box1shell = new JPanel(new BorderLayout());
	   	box1shell.setBorder(new BevelBorder(BevelBorder.RAISED));
	   	box1top.setLayout(new BoxLayout(box1top, BoxLayout.LINE_AXIS));
	   	box1top.add(Box.createHorizontalGlue());
	   	box1top.add(radioStandard);
	   	box1top.add(Box.createHorizontalGlue());
	   	box1.setLayout(new BorderLayout());
	   	JLabel innerLabel = new JLabel( "<html><p  align='center'>No additional settings<br>(mouse-over for IUPAC table)");
	   	innerLabel.setHorizontalAlignment(SwingConstants.CENTER);
	   	innerLabel.setFont( innerLabel.getFont().deriveFont(Font.ITALIC, 11f));
	   	innerLabel.setForeground(Color.LIGHT_GRAY);
	   	box1.add(innerLabel, BorderLayout.CENTER);
	   	
	   	box1shell.add(box1top, BorderLayout.NORTH);
	   	box1shell.add(box1, BorderLayout.CENTER);
	   	
	   	JPanel box2shell = new JPanel(new BorderLayout());
	   	box2shell.setBorder(new BevelBorder(BevelBorder.RAISED));
	   	box2top.setLayout(new BoxLayout(box2top, BoxLayout.LINE_AXIS));
	   	box2top.add(Box.createHorizontalGlue());
	   	box2top.add(radioGappedRepeat);
	   	box2top.add(Box.createHorizontalGlue());
	   	box2.setLayout(new BoxLayout(box2, BoxLayout.PAGE_AXIS));
	   	JPanel rgi = GuiUtilityMethods.leftAlignUsingBoxLayout(radioGapInverted);
	   	// The radio buttons and wrapper panels are made non-opaque so the background colour that
	   	// updateEnabledStates sets on box2 shows through them.
	   	radioGapInverted.setOpaque(false);
	   	rgi.setOpaque(false);
	   	box2.add(rgi);
	   	JPanel rgd = GuiUtilityMethods.leftAlignUsingBoxLayout(radioGapDirect);
	   	radioGapDirect.setOpaque(false);
	   	rgd.setOpaque(false);
	   	box2.add(rgd);
	   	// The gap spinners get the same label-beside-field layout as the width spinner, with 4
	   	// passed instead of 5.
	   	JPanel minGapPanel = GuiUtilityMethods.leftAlignUsingBoxLayout(4, minGapSpin, " min gap size (bp)");
	   	minGapPanel.setOpaque(false);
		box2.add(minGapPanel);
	   	JPanel maxGapPanel = GuiUtilityMethods.leftAlignUsingBoxLayout(4, maxGapSpin, " max gap size (bp)");
	   	maxGapPanel.setOpaque(false);
		box2.add(maxGapPanel);
		box2shell.add(box2top, BorderLayout.NORTH);
	   	box2shell.add(box2, BorderLayout.CENTER);
	
	   	JPanel box3shell = new JPanel(new BorderLayout());
	   	box3shell.setBorder(new BevelBorder(BevelBorder.RAISED));
	   	box3top.setLayout(new BoxLayout(box3top, BoxLayout.LINE_AXIS));
	   	box3top.add(Box.createHorizontalGlue());
	   	box3top.add(radioDetailedRepeat);
	   	box3top.add(Box.createHorizontalGlue());
	   	box3.setLayout(new BoxLayout(box3, BoxLayout.PAGE_AXIS));
		// The detailed-repeat buttons are added directly to box3 without wrapper panels.
		box3.add(radioDetInverted);
		box3.add(radioDetDirect);
		box3shell.add(box3top, BorderLayout.NORTH);
		box3shell.add(box3, BorderLayout.CENTER);
		
		// set tooltips for search operations	   	
 	   	radioStandard.setToolTipText(GuiUtilityMethods.wrapTextWithNewLine("<html>A standard sequence search using IUPAC symbols"
 	   			+ " ('ACGTNRYKMSWBDHV').  In this mode you can also stipulate a variable number of bases using brackets surrounding "
 	   			+ "the minimum and maximum values.  For example, a search for 'ACG{2,3}T' would match either 'ACGGT' or 'ACGGGT'.  Note that "
 	   			+ "the search is greedy, so a preference for the larger number is enforced.", 100, "<br>"));
  		radioGappedRepeat.setToolTipText(GuiUtilityMethods.wrapTextWithNewLine("<html>A repeat search using IUPAC symbols "
												+ "('ACGTNRYKMSWBDHV').  A search is conducted for either an inverted or direct repeat constructed "
												+ "from the search term with an intervening variable gap size as defined by the user.", 100, "<br>"));
  		radioDetailedRepeat.setToolTipText(GuiUtilityMethods.wrapTextWithNewLine("<html>A detailed repeat search using IUPAC symbols "
												+ "('ACGTNRYKMSWBDHV') and the character 'P'.  See the manual for details.", 100, "<br>"));
	   	// The label's tooltip shows the IUPAC reference that its text points the user to.
	   	innerLabel.setToolTipText(SequenceUtilities.getIUPACquickRef(true));
				
 		JPanel gridForSearchModes = new JPanel(new GridLayout(1,3));
 		gridForSearchModes.setBorder(GuiUtilityMethods.getTitledBorder("Search Mode"));
 		gridForSearchModes.add(box1shell);
 		gridForSearchModes.add(box2shell);
 		gridForSearchModes.add(box3shell);
 		
 		JPanel midPanel = GuiUtilityMethods.getBasicBoxLayoutPanel();
 		midPanel.add(textEditor);
 		midPanel.add(gridForSearchModes);
 		midPanel.add(buttonOuter);
 		midPanel.add(extraSettingsGrid);
 		midPanel.add(Box.createVerticalGlue());
 		
     	// This panel uses a BorderLayout with the scroll pane filling the centre, so a small
     	// window scrolls the settings instead of clipping them.
     	JScrollPane scroll = new JScrollPane(midPanel);
     	setLayout(new BorderLayout());
     	add(scroll, BorderLayout.CENTER);
	}
	
	/**
	 * Operations to control the setting and retrieval of the most recently chosen search criteria
	 */
	
	public boolean isSeqSubmitted() {
		// Becomes true after the first attemptToFinalize call and stays true afterwards.
		return seqSubmitted;
	}
	
	/**
	 * Returns the most recently finalized settings. Before any submission this is the
	 * constructor's optionalSettings, or null if none were given.
	 */
	public SequenceBrowserSettings getSubmittedSettings() {
		return settings;
	}

	@Override
	public void newSelection(SequenceSet t) {
		seqSet2seqCombo.updateCondition(t);
		ls2seqCombo.updateCondition(t);
	}
}
