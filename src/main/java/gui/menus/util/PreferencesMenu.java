/*
 * Builds a tabbed preferences panel whose widgets start from the current GlobalSettings and
 * AppSettings values and write each change straight back to those singletons, with no apply or
 * cancel step. The constructor reads all sequence sets from the annotation index and builds
 * per-set combos for gene sets and background frequencies, plus an HTML tooltip of frequencies
 * fetched from the database. It then runs initTable, initListeners, initSettings, initLayout and
 * initToolTips in that order. The table needs the filled maps, and listeners must exist before
 * initSettings so loaded values update dependent widgets. Only the background-frequency override
 * waits until the panel closes, when it is validated and stored.
 */
package gui.menus.util;

import annotations.LocationSet;
import annotations.SequenceSet;
import annotations.enums.LocationType;
import annotations.indices.AnnoIndex;

import gui.interfaces.ClosingOverrideListener;
import gui.interfaces.SelectionListener;
import gui.main.GUIController;
import gui.manager.tables.PreferencesTable;
import gui.menus.components.commonelements.BGFreqPanel;
import gui.menus.components.commonelements.GenericComboBox;
import gui.menus.components.commonelements.JToolTippedSpinner;
import gui.menus.components.commonelements.RadioLeftRightMiniPanel;
import gui.table.preferences.PreferencesTableModel;

import io.database.DatabaseFetcher;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.sql.SQLException;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JColorChooser;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSlider;
import javax.swing.JSpinner;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.SpinnerNumberModel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import plot.browser.data.big.DataBrowserView;

import settings.AppSettings;
import settings.DefaultSettings;
import settings.GlobalSettings;
import settings.StaticSettings;

import utilities.gui.GuiUtilityMethods;
import utilities.gui.SoundController;

/**
 * Implements ClosingOverrideListener so a hosting dialog can call isOkToClose before closing.
 * Apart from the background override, the panel keeps no pending copy of any setting: widgets are
 * loaded from the settings singletons and their listeners store each edit immediately.
 */
public class PreferencesMenu extends JPanel implements ClosingOverrideListener{
	
	/**
	 * Closes the parent window only after validateCurrentBGstate accepts the override state, so
	 * invalid override frequencies keep the panel open.
	 */
	private final JButton closeButton;
	
	/**
	 * Unlike the other checkboxes, toggling this one stores nothing. Its listener only enables the
	 * frequency panel and disables the per-set background combos, and the override is written to
	 * GlobalSettings in validateCurrentBGstate when the panel closes.
	 */
	private final JCheckBox bgOverrideCheckbox;
	/**
	 * Starts with equal frequencies of 0.25 each and is replaced by the stored override in
	 * initSettings when one exists.
	 */
	private final BGFreqPanel bgOverridePanel;
	
	/**
	 * This checkbox and the rest of this group each mirror one boolean in GlobalSettings:
	 * initSettings loads the stored value and a listener in initListeners stores every toggle.
	 */
	private final JCheckBox leaveGeneSetAfterClear;
	private final JCheckBox positionTrackTitlesAboveTracks;
	private final JCheckBox keepYminAboveTracks;
	private final JCheckBox dataBrowserRevertToDefaultWidth;
	private final JCheckBox defaultToGradientTrackStyle;
	private final JCheckBox preCacheLocationSetsByDefault;
	private final JCheckBox showTrackTitlesByDefault;
	private final JCheckBox showProjectNameInTrackTitles;
	private final JCheckBox showModeInTrackTitles;
	private final JCheckBox showTrackBGByDefault;
	private final JCheckBox showGridByDefault;
	private final JCheckBox showSplineByDefault;
	private final JCheckBox showLegendByDefault;
	private final JCheckBox showLineMarkersByDefault;
	private final JCheckBox showBothStrandsByDefault;
	private final JCheckBox hideBackgroundMenu;
	private final JCheckBox defaultBackgroundMenuToSeqSet;
	
	/**
	 * Kept enabled only while showAgilentImportMenus is checked, both at load time in initSettings
	 * and on each toggle of that box.
	 */
	private final JCheckBox applyAgilentPatch;
	private final JCheckBox showAgilentImportMenus;
	/**
	 * The track-height spinner holds Double values and the next three hold Integer values,
	 * matching the casts in their change listeners.
	 */
	private final JSpinner spinnerTrackHeight;
	private final JSpinner spinnerLengthConstrainedSequenceCopySize;
	private final JSpinner spinnerGeneSearchDistance;
	private final JSpinner spinnerMaxZoomWidth;
	/**
	 * Raised just before the zoom listener resets the spinner to the stored width; the change
	 * event caused by that reset sees the flag, clears it and returns without prompting again.
	 */
	private boolean tempZoomOverride=false;	//sometimes used to avoid double popup
	/**
	 * Becomes true once the user accepts the warning for a width above the default maximum span.
	 * After that, later large widths are stored without asking again while this panel exists. The
	 * flag is never written to the settings.
	 */
	private boolean fullZoomOverride=false;
	
	/**
	 * Ranges over 0 to 10 and snaps to whole ticks, so the listener only ever passes integer
	 * volumes to the sound controller and settings.
	 */
	private final JSlider volumeSlider;
	
	/**
	 * Selects the default data-browser view; its listener stores each new choice as the preferred
	 * view.
	 */
	private final GenericComboBox<DataBrowserView> dbvCombo;
	
	/**
	 * Holds only sequence sets that have at least one gene location set, because the gene prep
	 * loop skips sets without any.
	 */
	private final Map<SequenceSet, GenericComboBox<LocationSet>> seqSet2genesets;
	/**
	 * Holds one combo for every sequence set. Each combo lists a pseudo full-sequence-set entry
	 * first, followed by the location sets that have stored background frequencies.
	 */
	private final Map<SequenceSet, GenericComboBox<LocationSet>> seqSet2locationsets;
	/**
	 * Maps every sequence set to its preferred URL prefix, with an empty string when none is
	 * stored. Its key set is the list of rows that initTable builds.
	 */
	private final Map<SequenceSet, String> seqSet2urlPrefixes;
	/**
	 * Display name of the pseudo location set that stands for the sequence set's own background
	 * frequencies.
	 */
	private final String fullSeqSet="-- FULL SEQUENCE SET --";
	private final JCheckBox rememberScreenSize;
	private final JCheckBox rememberScreenPosition;
	/**
	 * Table of per-sequence-set preferences that hosts the gene and background combos and the URL
	 * prefixes. It is built from the maps before the listeners are attached.
	 */
	private final JTable table;
	
	private final JSpinner spinnerMaxStrokeWidth;
	private final JCheckBox paintAxisBoundTracksFirst;
	private final JCheckBox cbSuppressGradientPaint;
	private final JCheckBox cbCheckForUpdates;
	
	private final JSpinner spinnerXAxisFontSize;
	private final JSpinner spinnerSequenceNameFontSize;
	private final JSpinner spinnerYPrimaryAxisFontSize;
	private final JSpinner spinnerYTrackAxisExtFontSize;
	/**
	 * The three left/right panels start on the stored side and report changes through action
	 * listeners that store isLeft().
	 */
	private final RadioLeftRightMiniPanel yPrimaryAxisSide;
	private final RadioLeftRightMiniPanel yTrackAxisExtSide;
	private final RadioLeftRightMiniPanel yTrackAxisIntSide;
	private final JCheckBox cbShowYPrimaryAxis;
	private final JCheckBox cbShowYTrackAxisInt;
	private final JCheckBox cbShowYTrackAxisExt;
	private final JCheckBox cbLimitPrimaryAxisToAreaAboveTracks;
	/**
	 * Each color button's background holds the current color. The chooser dialog opens on that
	 * color, and the button is repainted with the chosen one.
	 */
	private final JButton chartBorderColorButton;
	private final JButton xAxisTextColorButton;
	private final JButton yPrimaryAxisTextColorButton;
	private final JButton yTrackAxisExtTextColorButton;
	private final JCheckBox cbFillTrackOnlyPlot;
	private final JSpinner spinnerGeneFontSize;
	private final JCheckBox cbSuppressTrackShapeInnerText;
	private final JCheckBox cbShowExternalTrackShading;
	/**
	 * The spacer-scale spinners feed track spacing, and their listeners force full plot reloads
	 * rather than a settings refresh.
	 */
	private final JSpinner spinnerTrackNoTitleSpacerScale;
	private final JSpinner spinnerTrackWithTitleSpacerScale;
	private final JCheckBox cbMenusFillWindowSpace;
	/**
	 * Has the inverse meaning of the stored flag: checked means min/max labels only, stored as
	 * "standard ticks = false".
	 */
	private final JCheckBox cbShowYTrackAxisExtMinMax;
	private final JCheckBox cbUseMaximumDeviationFromZeroForTiledSetZoom;
	private final JCheckBox cbCloseUtilitiesAfterCompletion;
	
	/**
	 * Reads all starting values, builds every widget and per-set combo, then wires listeners,
	 * loads settings and lays out the tabs. It talks to the database, so construction may log or
	 * print SQL errors but still completes with placeholder text in the tooltips.
	 */
	public PreferencesMenu(){
		
		// The annotation index supplies the ordered sequence sets and the location sets used by
		// the three prep loops below.
		AnnoIndex index = AnnoIndex.getInstance();
		cbCheckForUpdates = 
				new JCheckBox("Check online for updates when MochiView starts");
		// The stored flag is a Boolean that may be null when never set; null is shown as
		// unchecked.
		Boolean isCheck = AppSettings.getInstance().isCheckForUpdates();
		if(isCheck == null) {
			isCheck = false;
		}
		cbCheckForUpdates.setSelected(isCheck);
		
		// Starting values for the spinners, radio panels and a few checkboxes below come from this
		// instance at construction time. Because no listeners exist yet, setting them here writes
		// nothing back.
		GlobalSettings gs = GlobalSettings.getInstance();
		cbCloseUtilitiesAfterCompletion = 
				new JCheckBox("Auto-close utility menus after operation is complete");
		cbUseMaximumDeviationFromZeroForTiledSetZoom = 
				new JCheckBox("Tiled Set zoom value pre-calculations: default to largest deviation from zero");
		cbFillTrackOnlyPlot = new JCheckBox("Fill track-only plots (see tooltip)");
		cbMenusFillWindowSpace =
				new JCheckBox("Make 'NEW PLOT' and 'MANAGER' fill window");
		cbSuppressGradientPaint = 
				new JCheckBox("Disable color gradient in track backgrounds (for pdfs)");
		// A double initial value and 0.1 step select the double-valued SpinnerNumberModel, so
		// getValue() returns a Double. Font sizes are limited to 6 through 36 points.
		spinnerXAxisFontSize = 
				new JToolTippedSpinner(new SpinnerNumberModel(gs.getPlotXAxisFontSize(), 6, 36, 0.1));
		spinnerSequenceNameFontSize = new JToolTippedSpinner(new SpinnerNumberModel(gs.getPlotBorderSequenceNameFontSize(), 6, 36, 0.1));
		spinnerYPrimaryAxisFontSize = new JToolTippedSpinner(new SpinnerNumberModel(gs.getPlotYPrimaryAxisFontSize(), 6, 36, 0.1));
		
		spinnerYTrackAxisExtFontSize = 
				new JToolTippedSpinner(new SpinnerNumberModel(gs.getPlotYTrackAxisExtFontSize(), 6, 36, 0.1));
		// The boolean argument sets which side starts selected, read from the stored axis-side
		// flags.
		yPrimaryAxisSide = new RadioLeftRightMiniPanel("Primary y-axis side: ", gs.isYPrimaryAxisOnLeft());
		yTrackAxisExtSide = new RadioLeftRightMiniPanel("External track y-axis side: ", gs.isYTrackAxisExtOnLeft());
		yTrackAxisIntSide = new RadioLeftRightMiniPanel("Internal track y-axis side: ", gs.isYTrackAxisIntOnLeft());
		cbShowYPrimaryAxis = new JCheckBox("Show primary track y-axis");
		cbShowYTrackAxisInt = new JCheckBox("Show internal track y-axis");
		cbShowYTrackAxisExt = new JCheckBox("Show external track y-axis");
		cbLimitPrimaryAxisToAreaAboveTracks = new JCheckBox("Limit primary y-axis text to area above tracks");
		chartBorderColorButton = new JButton("Background");
		// A small 8-point font and a look-and-feel colorization client property are applied to
		// each color button, whose background shows the current color.
		chartBorderColorButton.setFont(chartBorderColorButton.getFont().deriveFont(8f));
		chartBorderColorButton.putClientProperty("substancelaf.colorizationFactor", 1.0);
		xAxisTextColorButton = new JButton("Color");
		xAxisTextColorButton.setFont(xAxisTextColorButton.getFont().deriveFont(8f));
		xAxisTextColorButton.putClientProperty("substancelaf.colorizationFactor", 1.0);
		yPrimaryAxisTextColorButton = new JButton("Color");
		yPrimaryAxisTextColorButton.setFont(yPrimaryAxisTextColorButton.getFont().deriveFont(8f));
		yPrimaryAxisTextColorButton.putClientProperty("substancelaf.colorizationFactor", 1.0);
		yTrackAxisExtTextColorButton = new JButton("Color");
		yTrackAxisExtTextColorButton.setFont(yTrackAxisExtTextColorButton.getFont().deriveFont(8f));
		yTrackAxisExtTextColorButton.putClientProperty("substancelaf.colorizationFactor", 1.0);

		spinnerGeneFontSize = new JToolTippedSpinner(new SpinnerNumberModel(gs.getPreferredGeneNameFontSize(), 6, 36, 0.1));
		cbSuppressTrackShapeInnerText = new JCheckBox("Suppress track shape inner text (e.g. annotations)");
		// Set here, before listeners are attached, so this initial selection does not trigger a
		// plot refresh.
		cbSuppressTrackShapeInnerText.setSelected(gs.isSuppressTrackShapeInnerText());
		spinnerTrackWithTitleSpacerScale = new JToolTippedSpinner(
				new SpinnerNumberModel(gs.getTrackTitleSpacerHeightScale100(),0.5, 5.0, 0.1));
		spinnerTrackNoTitleSpacerScale= new JToolTippedSpinner(
				new SpinnerNumberModel(gs.getTrackNoTitleSpacerHeightScale100(),0.1, 5.0, 0.1));
		cbShowExternalTrackShading = new JCheckBox("Show shading on external track y-axis");
		cbShowExternalTrackShading.setSelected(gs.isShowExternalYTrackAxisShading());
		cbShowYTrackAxisExtMinMax = new JCheckBox("Show labels for min/max only");
		// Inverted: a stored "standard ticks" value of true leaves this min/max box unchecked.
		cbShowYTrackAxisExtMinMax.setSelected(!gs.isTrackExtYAxisWithStandardTicks());
		bgOverrideCheckbox = new JCheckBox();
		// Placeholder of four equal frequencies, kept only when initSettings finds no stored
		// override.
		bgOverridePanel = new BGFreqPanel(new double[]{0.25, 0.25,0.25,0.25});
		
		leaveGeneSetAfterClear = new JCheckBox("Leave Gene track selected after 'clear' in New Plot menu");
		positionTrackTitlesAboveTracks = new JCheckBox("Position track titles above tracks");
		keepYminAboveTracks = new JCheckBox("Keep Data Type preferred Y-min. above all tracks");
		dataBrowserRevertToDefaultWidth = new JCheckBox("Revert to default width when jumping to new Location");
		defaultToGradientTrackStyle = new JCheckBox("Default all Data Set tracks to 'Gradient Mode'");
		preCacheLocationSetsByDefault = new JCheckBox("Pre-cache Location Sets when opening a new plot");
		
		
		showTrackTitlesByDefault = new JCheckBox("Show track titles by default");
		showProjectNameInTrackTitles = new JCheckBox("Show Project name in Track titles");
		showModeInTrackTitles = new JCheckBox("Indicate EDIT/GRADIENT mode in Track titles");
		showTrackBGByDefault = new JCheckBox("Show track background fill by default");
		showLineMarkersByDefault = new JCheckBox("Show line shapes by default");
		showGridByDefault = new JCheckBox("Show plot grid by default");
		showLegendByDefault = new JCheckBox("Show plot legend by default");
		showSplineByDefault = new JCheckBox("Smooth lines by default");
		showBothStrandsByDefault = new JCheckBox("Show both DNA strands by default");
		paintAxisBoundTracksFirst = new JCheckBox("Draw axis-bound genes before drawing data");
		
		hideBackgroundMenu = new JCheckBox("Hide 'Choose background frequency calculation method' panels");
		defaultBackgroundMenuToSeqSet = new JCheckBox("Default 'Choose background frequency calculation method' panels to use Sequence Set frequencies");	
		applyAgilentPatch = new JCheckBox("Apply workaround for Agilent format inconsistency");
		showAgilentImportMenus = new JCheckBox("Show Agilent 'Chip Analytics v1.3.1' import menus");
		
		rememberScreenPosition = new JCheckBox("Remember MochiView screen position between sessions");
		rememberScreenSize = new JCheckBox("Remember MochiView window size between sessions");
		
		// Volume range is 0 to 10, starting from the stored volume; a value outside that range
		// would make the slider constructor throw.
		volumeSlider = new JSlider(JSlider.HORIZONTAL,0,10, GlobalSettings.getInstance().getVolume());
		volumeSlider.setMajorTickSpacing(5);
		volumeSlider.setMinorTickSpacing(1);
		volumeSlider.setPaintTicks(true);
		volumeSlider.setPaintTrack(true);
		volumeSlider.setPaintLabels(true);
		// With major ticks every 5 and minor ticks every 1, snapping keeps the value on whole
		// numbers.
		volumeSlider.setSnapToTicks(true);
		volumeSlider.setFont(volumeSlider.getFont().deriveFont(8f));
		
		double trackHeight = GlobalSettings.getInstance().getTrackHeight();
		// The double initial value selects the double model, so values are Double from 1.0 to 25.0
		// in steps of 0.1.
		SpinnerNumberModel spinModelTrack = new SpinnerNumberModel(trackHeight, 1, 25, 0.1); 
		spinnerTrackHeight = new JToolTippedSpinner(spinModelTrack);
		
		int flank = GlobalSettings.getInstance().getLengthConstrainedSequenceToClipboardSize();
		// All-int arguments select the integer model, so getValue() returns Integer; the copy size
		// is kept between 1 and 100,000 bases.
		SpinnerNumberModel spinModel = new SpinnerNumberModel(flank, 1, 100000, 1); 
		spinnerLengthConstrainedSequenceCopySize = new JToolTippedSpinner(spinModel);
		
		int geneSearch = GlobalSettings.getInstance().getGeneSearchDistance();
		// Gene search distance is kept between 1 and 1,000,000 bases.
		SpinnerNumberModel geneSearchDistanceModel = new SpinnerNumberModel(geneSearch, 1, 1000000, 1); 
		spinnerGeneSearchDistance = new JToolTippedSpinner (geneSearchDistanceModel);
		
		int zoomWidth = GlobalSettings.getInstance().getMaxZoomWidth();
		// Max zoom width runs from 100,000 to 1,000,000,000 bases; the upper product fits in an
		// int. Values above DefaultSettings.DEFAULT_MAX_SPAN_LENGTH trigger the warning dialog in
		// the listener.
		SpinnerNumberModel zoomWidthModel = new SpinnerNumberModel(zoomWidth, 100000, 1000*1000*1000, 1); 
		spinnerMaxZoomWidth = new JToolTippedSpinner(zoomWidthModel);
		
		// Maximum line stroke width from 0.75 to 5.0 in steps of 0.01, stored as a float by its
		// listener.
		spinnerMaxStrokeWidth = new JToolTippedSpinner(
				new SpinnerNumberModel(
						GlobalSettings.getInstance().getMaxLineStrokeWidth(), 
						0.75, 5.0,0.01));
		

		
		// The three maps are keyed by sequence set and filled by the prep loops; initTable later
		// reads all three together.
		this.seqSet2urlPrefixes = new HashMap<SequenceSet, String>();
		this.seqSet2genesets = new HashMap<SequenceSet, GenericComboBox<LocationSet>>();
		this.seqSet2locationsets = new HashMap<SequenceSet, GenericComboBox<LocationSet>>();
		
		// All three prep loops walk this same ordered list.
		List<SequenceSet> seqSets = index.sequenceSets_GET_ALL_ORDERED();
		
		//PREP: Prep the URL data
		for (SequenceSet ss : seqSets){
			String val = GlobalSettings.getInstance().getPreferredURLPrefixOrNullIfNone(ss);
			// An empty string stands in for "no prefix" so the table model never receives a null
			// URL.
			if (val==null) val="";			
			seqSet2urlPrefixes.put(ss, val);
		}
		
		//PREP: Prep the gene sets
		for (SequenceSet ss : seqSets){
			List<LocationSet> geneSets = index.locationSet_GET_BY_SEQUENCESET_AND_LOCATIONTYPE_ORDERED(ss, LocationType.Gene);
			// A sequence set without gene sets gets no gene combo; initTable gives it a disabled
			// empty combo instead.
			if (geneSets.isEmpty()) continue;
			
			// The selection listener is attached here, at construction. Selections made later in
			// initSettings can therefore reach setPreferredGeneSet as well.
			this.seqSet2genesets.put(ss, new GenericComboBox<LocationSet>(geneSets));
			seqSet2genesets.get(ss).addListener(new SelectionListener<LocationSet>(){
				public void newSelection(LocationSet object) {
					GlobalSettings.getInstance().setPreferredGeneSet(object);
				}
			});
		}
		
		//PREP: Prep location set backgrounds
		for (SequenceSet ss : seqSets){
			// Every sequence set gets a background combo, even when none of its location sets has
			// frequencies; then the combo holds only the pseudo entry.
			List<LocationSet> locationSets = index.locationSet_GET_BY_SEQUENCESET_ORDERED(ss);
			
			//create fake location set
			LocationSet FULL_SEQUENCESET = new LocationSet(fullSeqSet, "", LocationType.Other, null, ss);
			// The pseudo entry is never stored. Choosing it maps to a null preferred location set,
			// meaning the sequence set's own frequencies.
			FULL_SEQUENCESET.setTooltipOverride(LocationSet.getLocSetAsSeqSetTooltip(ss));
			
			//go through all locationSets
			List<LocationSet> lsWithBG = new ArrayList<LocationSet>();
			// Only location sets with non-null stored frequencies are offered. A set whose lookup
			// throws is printed and left out, so a database error shrinks the list rather than
			// aborting construction.
			for (LocationSet ls : locationSets){
				try {
					if (DatabaseFetcher.getInstance().locationSet_GET_BG_FREQ(ls)!=null) lsWithBG.add(ls);
				} catch (SQLException e) {e.printStackTrace();}
			}
			
			//create the tooltip
			StringBuffer sb = new StringBuffer();
			// Tooltip layout: the sequence set's own frequencies come first, then one bold-named
			// line per location set with frequencies, separated by <br>.
			sb.append("<html><b>");
			sb.append(ss.getName());
			sb.append(": </b>");
			try {
				// A null result prints "-- Not Found --" through bg2string, while an SQL failure
				// is logged and prints "-- Not Available --".
				sb.append(bg2string(DatabaseFetcher.getInstance().sequenceSet_GET_BG_FREQ(ss)));
			}catch (SQLException e){Logger.getLogger("log").log(Level.SEVERE, "Sequence Set BG not found!", e); sb.append("-- Not Available --");}
			// Counts listed entries from 1; it is compared against 30 to cap the tooltip length.
			int num=1;
			for (LocationSet ls : lsWithBG){
				// Past 30 entries, the list is cut short with a single "... N more ..." line,
				// where N = size - num + 1, and the loop stops.
				if (num>30 && num!=lsWithBG.size()){
					// For example, with 40 entries num is 31 at the 31st, so left = 40 - 31 + 1 =
					// 10, covering entries 31 to 40. With exactly 31 entries the second test lets
					// the 31st print in full.
					int left = lsWithBG.size()-num+1;
					sb.append("<br><i>... "+left+"more ...</i>"); 
					break;
				}
				sb.append("<br>"); 
				sb.append("<b>");
				sb.append(ls.getName());
				sb.append(": </b>");
				try {
					sb.append(bg2string(DatabaseFetcher.getInstance().locationSet_GET_BG_FREQ(ls)));
				}catch (SQLException e){Logger.getLogger("log").log(Level.SEVERE, "LocationSet BG not found!", e); sb.append("-- Not Available --");}
				num++;
			}
			
			//add our fake location
			lsWithBG.add(0, FULL_SEQUENCESET);
			
			//create the combo
			GenericComboBox<LocationSet> comboLS = new GenericComboBox<LocationSet>(lsWithBG, false);
			this.seqSet2locationsets.put(ss, comboLS);
			// The tooltip is attached to the inner JComboBox, which is the component placed into
			// the table.
			comboLS.getJComboBox().setToolTipText(sb.toString());
			// Empty combos start disabled. The override checkbox listener repeats the same
			// emptiness test so it never enables an empty combo.
			if (comboLS.isEmpty()) comboLS.getJComboBox().setEnabled(false);
			
			//annoying special condition to point it at special location set
			LocationSet ls = GlobalSettings.getInstance().getPreferredLocationSetForBGFrequencies(ss);
			if (ls==null){
				seqSet2locationsets.get(ss).setObjectAsSelected(FULL_SEQUENCESET);
			} else {
				seqSet2locationsets.get(ss).setObjectAsSelected(ls);
			}
				
			
			
			seqSet2locationsets.get(ss).addListener(new SelectionListener<LocationSet>(){
				public void newSelection(LocationSet object) {
					//special condition to reset to special location set
					if (object.getUNIQUE_ID()==-1){
						GlobalSettings.getInstance().setPreferredLocationSetForBGFrequencies(object.getSequenceSet(), null);
					} else {
						GlobalSettings.getInstance().setPreferredLocationSetForBGFrequencies(object.getSequenceSet(), object);
					}
					
				}
			});
		}
		
		// Offers the browser views in the order returned by getSortedList; the stored preference
		// is selected later in initSettings.
		this.dbvCombo = new GenericComboBox<DataBrowserView>(
				DataBrowserView.getSortedList());
		
		this.closeButton = new JButton(StaticSettings.ICON_YES);
		
		// Must follow the three prep loops, because initTable builds its rows from the filled
		// maps.
		this.table = initTable();
		
		// initListeners runs before initSettings so that loading values with setSelected fires the
		// dependent listeners. For example, a stored override checks bgOverrideCheckbox and its
		// listener then disables the background combos. initLayout comes after both because it
		// needs the table and the finished widgets.
		initListeners();
		initSettings();
		initLayout();
		initToolTips();
		
	}
	
	
	/**
	 * Builds four parallel lists, one entry per sequence set, in the iteration order of the URL
	 * map's key set, and passes them to the table model. Row i of each list refers to the same
	 * sequence set.
	 */
	private JTable initTable(){
		List<JComboBox> comboBoxesGene = new ArrayList<JComboBox>();
		List<JComboBox> comboBoxesBG = new ArrayList<JComboBox>();
		
		List<String> urls = new ArrayList<String>();
		List<SequenceSet> seqSets = new ArrayList<SequenceSet>();
		// All four lists get exactly one element per pass, which keeps their indices aligned.
		for (SequenceSet ss : seqSet2urlPrefixes.keySet()){
			seqSets.add(ss);
			
			if (seqSet2genesets.containsKey(ss)) comboBoxesGene.add(seqSet2genesets.get(ss).getJComboBox());
			else {
				// A disabled empty combo fills the gene column for sequence sets without gene
				// sets, so every row still has a cell object.
				JComboBox emptyBox = new JComboBox();
				emptyBox.setEnabled(false);
				comboBoxesGene.add(emptyBox);
			}
			
			if (seqSet2locationsets.containsKey(ss)) comboBoxesBG.add(seqSet2locationsets.get(ss).getJComboBox());
			else {
				// Same placeholder for the background column, keeping the lists the same length.
				JComboBox emptyBox = new JComboBox();
				emptyBox.setEnabled(false);
				comboBoxesBG.add(emptyBox);
			}
			urls.add(seqSet2urlPrefixes.get(ss));
		}	
		
		//createTable
		PreferencesTableModel model = new PreferencesTableModel(seqSets, comboBoxesBG, comboBoxesGene, urls);
		return new PreferencesTable(model);
	}
	
	/**
	 * Loads stored values into the widgets not already set in the constructor. Listeners are
	 * attached by now, so each setSelected that changes a box's state fires its listener, which
	 * writes the same value back and, for axis boxes, refreshes open plots.
	 */
	private void initSettings(){
		GlobalSettings gs = GlobalSettings.getInstance();
		
		//init the gene sets
		for (SequenceSet ss : seqSet2genesets.keySet()){
			LocationSet geneSet = gs.getPreferredGeneSet(ss);
			if (geneSet!=null) seqSet2genesets.get(ss).setObjectAsSelected(geneSet);
			else seqSet2genesets.get(ss).setFirstObjectAsSelected();
		}
		
		showTrackTitlesByDefault.setSelected(gs.isShowTrackTitlesByDefault());
		showProjectNameInTrackTitles.setSelected(gs.isShowProjectInTrackTitles());
		showModeInTrackTitles.setSelected(gs.isShowModeInTrackTitles());
		showTrackBGByDefault.setSelected(gs.isShowTrackBackgroundByDefault());
		showLegendByDefault.setSelected(gs.isShowLegendByDefault());
		showLineMarkersByDefault.setSelected(gs.isShowLineShapesByDefault());
		showSplineByDefault.setSelected(gs.isShowSplineSmoothingByDefault());
		showGridByDefault.setSelected(gs.isShowGridByDefault());
		showBothStrandsByDefault.setSelected(gs.isShowBothStrandsByDefault());
		paintAxisBoundTracksFirst.setSelected(gs.isDrawGenesFirst());
		preCacheLocationSetsByDefault.setSelected(gs.isPreCacheLocationSets());
		
		leaveGeneSetAfterClear.setSelected(gs.isLeaveGeneSetSelectedWhenClearingNewPlotSettings());
		positionTrackTitlesAboveTracks.setSelected(gs.isPositionTrackTitlesAbove());
		keepYminAboveTracks.setSelected(gs.isKeepYminAboveTracks());
		dataBrowserRevertToDefaultWidth.setSelected(gs.isDataAndGeneBrowserUsesDefaultWidth());
		defaultToGradientTrackStyle.setSelected(gs.isDefaultToSelfGradientTracks());
		
		hideBackgroundMenu.setSelected(gs.isHideBackgroundCalculationMenu());
		defaultBackgroundMenuToSeqSet.setSelected(gs.isBackgroundCalculationMenuDefaultToSeqSet());
		
		applyAgilentPatch.setSelected(gs.isApplyAgilentPatch());
		showAgilentImportMenus.setSelected(gs.isShowAgilentImportOptions());
		// Keeps the patch checkbox in step with the import-menu checkbox at load time, since
		// loading the patch box alone does not enable or disable it.
		applyAgilentPatch.setEnabled(showAgilentImportMenus.isSelected());
		
		rememberScreenSize.setSelected(gs.isRememberWindowSize());
		rememberScreenPosition.setSelected(gs.isRememberScreenPosition());
		
		
		// Selects the stored preferred data-browser view in the combo.
		dbvCombo.setObjectAsSelected(gs.getPreferredDataBrowserView());
		
		// A null return means no override is in effect. The panel is then disabled and the
		// checkbox stays unchecked, so validateCurrentBGstate will clear the override again on
		// close.
		double[] overrideBGfreqs = gs.getOverrideBackgroundFrequenciesIfEnabled();
		if (overrideBGfreqs==null) bgOverridePanel.setEnabled(false);
		else {
			bgOverridePanel.setCurrentBackgroundFrequences(overrideBGfreqs);
			// Checking the box here fires its listener, which enables the frequency panel and
			// disables every background combo in the table.
			bgOverrideCheckbox.setSelected(true);
		}
		
		cbLimitPrimaryAxisToAreaAboveTracks.setSelected(gs.isLimitPrimaryYAxisToAreaAboveTracks());
		
		cbShowYPrimaryAxis.setSelected(gs.isShowPrimaryYAxis());
		cbShowYTrackAxisExt.setSelected(gs.isShowTrackExtYAxis());
		cbShowYTrackAxisInt.setSelected(gs.isShowTrackIntYAxis());
		
		// Button backgrounds hold the stored colors; the color listeners read them back as the
		// chooser's starting color.
		chartBorderColorButton.setBackground(gs.getPlotBorderBackgroundColor());
		xAxisTextColorButton.setBackground(gs.getPlotXAxisTextColor());
		yPrimaryAxisTextColorButton.setBackground(gs.getPlotYPrimaryAxisTextColor());
		yTrackAxisExtTextColorButton.setBackground(gs.getPlotYTrackExtAxisTextColor());
		cbFillTrackOnlyPlot.setSelected(gs.isFillTrackOnlyPlots());
		
		cbMenusFillWindowSpace.setSelected(gs.isMakeManagerAndNewPlotFillWindow());
		cbSuppressGradientPaint.setSelected(gs.isSuppressGradientPaints());
		cbCloseUtilitiesAfterCompletion.setSelected(gs.isCloseUtilitiesAfterCompletion());
		
		cbUseMaximumDeviationFromZeroForTiledSetZoom.setSelected(gs.isUseMaximumDeviationFromZeroForTiledSetZoom());

	}
	
	/**
	 * Only the close button gets its tooltip here; the other tooltips are set while the tab panels
	 * are built.
	 */
	private void initToolTips(){
		closeButton.setToolTipText("Close menu");
	}
	
	/**
	 * Attaches one listener per widget. Apart from the background override and the close button,
	 * each listener stores its widget's new value in GlobalSettings or AppSettings at once.
	 * Plot-appearance listeners also ask the GUI controller to refresh open plots, and the spacer
	 * spinners force full reloads.
	 */
	private void initListeners(){
		final GlobalSettings gs = GlobalSettings.getInstance();
		final GUIController gi = GUIController.getInstance();
		this.bgOverrideCheckbox.addItemListener(new ItemListener(){
			public void itemStateChanged(ItemEvent arg0) {
				// The override and the per-set combos are mutually exclusive: with the override
				// on, each combo is disabled, and with it off each non-empty combo is enabled.
				bgOverridePanel.setEnabled(bgOverrideCheckbox.isSelected());
				for (SequenceSet ss : seqSet2locationsets.keySet()){
					GenericComboBox<LocationSet> combo = seqSet2locationsets.get(ss);
					combo.getJComboBox().setEnabled(!combo.isEmpty() && !bgOverrideCheckbox.isSelected());
				}
				// The combos live inside table cells, so the table is repainted to show their new
				// enabled state.
				table.repaint();
			}
		});
		
		volumeSlider.addChangeListener(new ChangeListener(){
			public void stateChanged(ChangeEvent e) {
				SoundController sc = SoundController.getInstance();
				int vol = volumeSlider.getValue();
				// Sets the controller volume before playing the pop, so the feedback sound plays
				// at the newly chosen level; the value is stored last.
				sc.setVolume(vol);
	    		sc.playPop();
	    		gs.setVolume(vol);
			}
		});
		
		// The listeners below all follow one pattern: read isSelected() when the item state
		// changes and store it in the matching GlobalSettings field.
		this.leaveGeneSetAfterClear.addItemListener(new ItemListener(){
			public void itemStateChanged(ItemEvent e) {
				gs.setLeaveGeneSetSelectedWhenClearingNewPlotSettings(leaveGeneSetAfterClear.isSelected());
			}
		});
		
		this.showTrackTitlesByDefault.addItemListener(new ItemListener(){
			public void itemStateChanged(ItemEvent e) {
				gs.setShowTrackTitlesByDefault(showTrackTitlesByDefault.isSelected());
			}
		});
		this.showProjectNameInTrackTitles.addItemListener(new ItemListener(){
			public void itemStateChanged(ItemEvent e) {
				gs.setShowProjectInTrackTitles(showProjectNameInTrackTitles.isSelected());
			}
		});
		this.showModeInTrackTitles.addItemListener(new ItemListener(){
			public void itemStateChanged(ItemEvent e) {
				gs.setShowModeInTrackTitles(showModeInTrackTitles.isSelected());
			}
		});
		this.showTrackBGByDefault.addItemListener(new ItemListener(){
			public void itemStateChanged(ItemEvent e) {
				gs.setShowTrackBackgroundByDefault(showTrackBGByDefault.isSelected());
			}
		});
		
		this.showLineMarkersByDefault.addItemListener(new ItemListener(){
			public void itemStateChanged(ItemEvent e) {
				gs.setShowLineShapesByDefault(showLineMarkersByDefault.isSelected());
			}
		});
		this.showSplineByDefault.addItemListener(new ItemListener(){
			public void itemStateChanged(ItemEvent e) {
				gs.setShowSplineSmoothingByDefault(showSplineByDefault.isSelected());
			}
		});
		this.showBothStrandsByDefault.addItemListener(new ItemListener(){
			public void itemStateChanged(ItemEvent e) {
				gs.setShowBothStrandsByDefault(showBothStrandsByDefault.isSelected());
			}
		});
		
		this.paintAxisBoundTracksFirst.addItemListener(new ItemListener(){
			public void itemStateChanged(ItemEvent e) {
				gs.setDrawGenesFirst(paintAxisBoundTracksFirst.isSelected());
			}
		});
		
		this.showLegendByDefault.addItemListener(new ItemListener(){
			public void itemStateChanged(ItemEvent e) {
				gs.setShowLegendByDefault(showLegendByDefault.isSelected());
			}
		});
		
		this.showGridByDefault.addItemListener(new ItemListener(){
			public void itemStateChanged(ItemEvent e) {
				gs.setShowGridByDefault(showGridByDefault.isSelected());
			}
		});
		
		this.preCacheLocationSetsByDefault.addItemListener(new ItemListener(){
			public void itemStateChanged(ItemEvent e) {
				gs.setPreCacheLocationSets(preCacheLocationSetsByDefault.isSelected());
			}
		});
		
		this.positionTrackTitlesAboveTracks.addItemListener(new ItemListener(){
			public void itemStateChanged(ItemEvent e) {
				gs.setPositionTrackTitlesAbove(positionTrackTitlesAboveTracks.isSelected());
			}
		});
		
		this.keepYminAboveTracks.addItemListener(new ItemListener(){
			public void itemStateChanged(ItemEvent e) {
				gs.setKeepYminAboveTracks(keepYminAboveTracks.isSelected());
			}
		});
		this.defaultToGradientTrackStyle.addItemListener(new ItemListener(){
			public void itemStateChanged(ItemEvent e) {
				gs.setDefaultToSelfGradientTracks(defaultToGradientTrackStyle.isSelected());
			}
		});
		this.dataBrowserRevertToDefaultWidth.addItemListener(new ItemListener(){
			public void itemStateChanged(ItemEvent e) {
				gs.setDataBrowserUsesDefaultWidth(dataBrowserRevertToDefaultWidth.isSelected());
			}
		});
		
		this.hideBackgroundMenu.addItemListener(new ItemListener(){
			public void itemStateChanged(ItemEvent e) {
				gs.setHideBackgroundCalculationMenu(hideBackgroundMenu.isSelected());
			}
		});
		this.defaultBackgroundMenuToSeqSet.addItemListener(new ItemListener(){
			public void itemStateChanged(ItemEvent e) {
				gs.setBackgroundCalculationMenuDefault(defaultBackgroundMenuToSeqSet.isSelected());
			}
		});
		this.applyAgilentPatch.addItemListener(new ItemListener(){
			public void itemStateChanged(ItemEvent e) {
				gs.setApplyAgilentPatch(applyAgilentPatch.isSelected());
			}
		});
		this.showAgilentImportMenus.addItemListener(new ItemListener(){
			public void itemStateChanged(ItemEvent e) {
				// Stores the menu flag and enables the patch checkbox only while the import menus
				// are shown; the patch value itself is left unchanged.
				gs.setShowAgilentImportOptions(showAgilentImportMenus.isSelected());
				applyAgilentPatch.setEnabled(showAgilentImportMenus.isSelected());
				
			}
		});
		
		this.rememberScreenPosition.addItemListener(new ItemListener(){
			public void itemStateChanged(ItemEvent e) {
				gs.setRememberScreenPosition(rememberScreenPosition.isSelected());
				
			}
		});
		this.rememberScreenSize.addItemListener(new ItemListener(){
			public void itemStateChanged(ItemEvent e) {
				gs.setRememberWindowSize(rememberScreenSize.isSelected());
			}
		});
		
		dbvCombo.addListener(new SelectionListener<DataBrowserView>(){
			public void newSelection(DataBrowserView dbview) {
				gs.setPreferredDataBrowserView(dbview);
			}
		});
		
		this.closeButton.addActionListener(new ActionListener(){
			public void actionPerformed(ActionEvent arg0) {
				// Validates and, when an override is active, stores the override frequencies; on
				// failure a warning is shown and the panel stays open.
				boolean ok = validateCurrentBGstate();
				if (ok) {
					// The parent dialog is told to allow closing before closeFrame is called, so
					// the close is not blocked by the dialog's own close handling.
					GuiUtilityMethods.enableCloseOfParentalJDialog(PreferencesMenu.this);
					GuiUtilityMethods.closeFrame(PreferencesMenu.this);
				}
				
			}
		});
		
		this.spinnerTrackHeight.addChangeListener(new ChangeListener(){
			public void stateChanged(ChangeEvent arg0) {
				// The Double cast matches the double-valued model built for this spinner.
				Double val = (Double)spinnerTrackHeight.getValue();
				if (val==null) return;
				// Values under 1 are ignored rather than stored; the model's minimum is also 1.
				if (val<1) return;
				gs.setTrackHeight(val);
				
			}
		});
		
		this.spinnerLengthConstrainedSequenceCopySize.addChangeListener(new ChangeListener(){
			public void stateChanged(ChangeEvent arg0) {
				// Integer cast matches the all-int model; negative values are ignored.
				Integer val = (Integer)spinnerLengthConstrainedSequenceCopySize.getValue();
				if (val==null) return;
				if (val<0) return;
				gs.setLengthConstrainedSequenceToClipboardSize(val);
				
			}
		});
		
		this.spinnerGeneSearchDistance.addChangeListener(new ChangeListener(){
			public void stateChanged(ChangeEvent arg0) {
				Integer val = (Integer)spinnerGeneSearchDistance.getValue();
				if (val==null) return;
				if (val<0) return;
				gs.setGeneSearchDistance(val);
			}
		});
		
		
		
		// Guards large display widths behind a confirmation dialog. Choosing the first option
		// stores the value and sets fullZoomOverride; any other answer, including closing the
		// dialog, restores the stored width.
		this.spinnerMaxZoomWidth.addChangeListener(new ChangeListener(){
			public void stateChanged(ChangeEvent arg0) {
				// This event comes from the reset below rather than from the user, so it is
				// consumed without prompting or storing.
				if(tempZoomOverride) {
					tempZoomOverride = false;
					return;
				}
				Integer val = (Integer)spinnerMaxZoomWidth.getValue();
				if (val==null) return;
				if (val<0) return;
				
				//is this going to be an issue?
				if (!fullZoomOverride){
					// For example, with no prior acceptance, stepping above
					// DEFAULT_MAX_SPAN_LENGTH opens the dialog. Widths at or below that limit are
					// stored directly.
					if (val> DefaultSettings.DEFAULT_MAX_SPAN_LENGTH){
						Object[] options = {"I'll risk it", "Never mind"};
						int n = JOptionPane.showOptionDialog(
								PreferencesMenu.this,
					    		"Exceeding the recommended display width (" +  NumberFormat.getInstance().format(DefaultSettings.DEFAULT_MAX_SPAN_LENGTH) + 
					    		"bp) can result in \nlong load times (and potentially out of memory errors if displaying a very \nlarge amount of data).  Do you still want to adjust the value?", 
					    		"", 
					    		JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE, 
					    		null, options, options[0]);
						// The first option sits at index 0, which equals YES_OPTION. "Never mind"
						// returns 1 and closing the dialog returns CLOSED_OPTION, so both take the
						// reset branch.
						if (n!=JOptionPane.YES_OPTION){
							// The flag must be raised before setValue, because setValue fires this
							// listener again synchronously.
							tempZoomOverride = true;
							// Restores the last stored width; that value differs from the rejected
							// one, so the change event fires and clears the flag.
							spinnerMaxZoomWidth.setValue(gs.getMaxZoomWidth());
							return;
						}
						else fullZoomOverride=true;
					}
				}
				
				
				// Reached for accepted large widths and for any width within the limit.
				gs.setMaxZoomWidth(val);
			}
		});
		this.chartBorderColorButton.addActionListener(new ActionListener(){
			public void actionPerformed(ActionEvent e) {
				Color current = chartBorderColorButton.getBackground();
				// showDialog returns null when the user cancels, and the null check below then
				// leaves both the setting and the button unchanged.
				Color newColor = JColorChooser.showDialog(PreferencesMenu.this, "Choose background color", current);
				if (newColor!=null && newColor!=current){
					// The color is stored first, then shown on the button, then open plots are
					// refreshed to use it.
					gs.setPlotBorderBackgroundColor(newColor);
					chartBorderColorButton.setBackground(newColor);
					//might need to reload plot
					gi.updateCurrentPlotsToReflectGlobalSettings();
				}
			}
		});

		this.spinnerSequenceNameFontSize.addChangeListener(new ChangeListener(){
			public void stateChanged(ChangeEvent arg0) {
				Double val = (Double)spinnerSequenceNameFontSize.getValue();
				if (val==null) return;
				// Settings keep font sizes as floats, so the spinner's Double is narrowed.
				gs.setPlotBorderSequenceNameFontSize(val.floatValue());
				
				//might need to reload plot
				gi.updateCurrentPlotsToReflectGlobalSettings();	
			}
		});
		
		this.spinnerMaxStrokeWidth.addChangeListener(new ChangeListener(){
			public void stateChanged(ChangeEvent arg0) {
				// Unlike the other spinners, this checks for null before casting and then stores
				// the width as a float.
				if (spinnerMaxStrokeWidth.getValue()==null) return;
				Double width = (Double) spinnerMaxStrokeWidth.getValue();
				gs.setMaxLineStrokeWidth(width.floatValue());
				// Only stroke widths are updated here rather than all plot settings.
				gi.updateCurrentPlotsStrokeWidth();
			}
		});
		
		this.xAxisTextColorButton.addActionListener(new ActionListener(){
			public void actionPerformed(ActionEvent e) {
				Color current = xAxisTextColorButton.getBackground();
				Color newColor = JColorChooser.showDialog(PreferencesMenu.this, "Choose x-axis font color", current);
				if (newColor!=null && newColor!=current){
					gs.setPlotXAxisTextColor(newColor);
					xAxisTextColorButton.setBackground(newColor);
					//might need to reload plot
					gi.updateCurrentPlotsToReflectGlobalSettings();
				}
			}
		});
		
		this.yPrimaryAxisTextColorButton.addActionListener(new ActionListener(){
			public void actionPerformed(ActionEvent e) {
				Color current = yPrimaryAxisTextColorButton.getBackground();
				Color newColor = JColorChooser.showDialog(PreferencesMenu.this, "Choose primary y-axis font color", current);
				if (newColor!=null && newColor!=current){
					gs.setPlotYPrimaryAxisTextColor(newColor);
					yPrimaryAxisTextColorButton.setBackground(newColor);
					//might need to reload plot
					gi.updateCurrentPlotsToReflectGlobalSettings();
				}
			}
		});
		
		this.yTrackAxisExtTextColorButton.addActionListener(new ActionListener(){
			public void actionPerformed(ActionEvent e) {
				Color current = yTrackAxisExtTextColorButton.getBackground();
				Color newColor = JColorChooser.showDialog(PreferencesMenu.this, "Choose track external y-axis font color", current);
				if (newColor!=null && newColor!=current){
					gs.setPlotYTrackExtAxisTextColor(newColor);
					yTrackAxisExtTextColorButton.setBackground(newColor);
					//might need to reload plot
					gi.updateCurrentPlotsToReflectGlobalSettings();
				}
			}
		});
		
		this.spinnerXAxisFontSize.addChangeListener(new ChangeListener(){
			public void stateChanged(ChangeEvent arg0) {
				// The font-size spinners share one pattern: cast to Double, skip null, store as
				// float, refresh open plots.
				Double val = (Double)spinnerXAxisFontSize.getValue();
				if (val==null) return;
				gs.setPlotXAxisFontSize(val.floatValue());
				//might need to reload plot
				gi.updateCurrentPlotsToReflectGlobalSettings();
			}
		});

		this.spinnerYPrimaryAxisFontSize.addChangeListener(new ChangeListener(){
			public void stateChanged(ChangeEvent arg0) {
				Double val = (Double)spinnerYPrimaryAxisFontSize.getValue();
				if (val==null) return;
				gs.setPlotYPrimaryAxisFontSize(val.floatValue());
				//might need to reload plot
				gi.updateCurrentPlotsToReflectGlobalSettings();
			}
			
		});
		
		this.spinnerYTrackAxisExtFontSize.addChangeListener(new ChangeListener(){
			public void stateChanged(ChangeEvent arg0) {
				Double val = (Double)spinnerYTrackAxisExtFontSize.getValue();
				if (val==null) return;
				gs.setPlotYTrackAxisExtFontSize(val.floatValue());
				//might need to reload plot
				gi.updateCurrentPlotsToReflectGlobalSettings();
			}
			
		});
		
		// Each radio panel reports a side change through an action event. Its isLeft() is stored
		// and the open plots are refreshed.
		this.yPrimaryAxisSide.addActionListener(new ActionListener(){
			
			public void actionPerformed(ActionEvent e) {
				gs.setYPrimaryAxisIsLeft(yPrimaryAxisSide.isLeft());
				gi.updateCurrentPlotsToReflectGlobalSettings();
			}
		});
		
		this.yTrackAxisExtSide.addActionListener(new ActionListener(){
			
			public void actionPerformed(ActionEvent e) {
				gs.setYTrackAxisExtIsLeft(yTrackAxisExtSide.isLeft());
				gi.updateCurrentPlotsToReflectGlobalSettings();
			}
		});
		
		this.yTrackAxisIntSide.addActionListener(new ActionListener(){
			
			public void actionPerformed(ActionEvent e) {
				gs.setYTrackAxisIntIsLeft(yTrackAxisIntSide.isLeft());
				gi.updateCurrentPlotsToReflectGlobalSettings();
			}
		});
		
		// The three axis-visibility checkboxes store their flag and refresh open plots so the axis
		// appears or disappears at once.
		this.cbShowYPrimaryAxis.addItemListener(new ItemListener(){
			public void itemStateChanged(ItemEvent e) {
				gs.setShowPrimaryYAxis(cbShowYPrimaryAxis.isSelected());
				//might need to reload plot
				gi.updateCurrentPlotsToReflectGlobalSettings();
			}
		});
		
		this.cbShowYTrackAxisExt.addItemListener(new ItemListener(){
			public void itemStateChanged(ItemEvent e) {
				gs.setShowTrackExtYAxis(cbShowYTrackAxisExt.isSelected());
				//might need to reload plot
				gi.updateCurrentPlotsToReflectGlobalSettings();
			}
		});
		
		this.cbShowYTrackAxisInt.addItemListener(new ItemListener(){
			public void itemStateChanged(ItemEvent e) {
				gs.setShowTrackIntYAxis(cbShowYTrackAxisInt.isSelected());
				//might need to reload plot
				gi.updateCurrentPlotsToReflectGlobalSettings();
			}
		});
		
		this.cbLimitPrimaryAxisToAreaAboveTracks.addItemListener(new ItemListener(){
			public void itemStateChanged(ItemEvent e) {
				gs.setLimitPrimaryYAxisToAreaAboveTracks(cbLimitPrimaryAxisToAreaAboveTracks.isSelected());
				//might need to reload plot
				gi.updateCurrentPlotsToReflectGlobalSettings();
			}
		});
		
		// Stores the flag only; open plots are not refreshed here.
		this.cbFillTrackOnlyPlot.addItemListener(new ItemListener(){
			public void itemStateChanged(ItemEvent e) {
				gs.setFillTrackOnlyPlots(cbFillTrackOnlyPlot.isSelected());
			}
		});
		
		this.cbUseMaximumDeviationFromZeroForTiledSetZoom.addItemListener(new ItemListener(){
			public void itemStateChanged(ItemEvent e) {
				gs.setUseMaximumDeviationFromZeroForTiledSetZoom(cbUseMaximumDeviationFromZeroForTiledSetZoom.isSelected());
			}
		});
		
		this.spinnerGeneFontSize.addChangeListener(new ChangeListener(){
			public void stateChanged(ChangeEvent arg0) {
				Double val = (Double)spinnerGeneFontSize.getValue();
				if (val==null) return;
				gs.setPreferredGeneNameFontSize(val.floatValue());
				//might need to reload plot
				gi.updateCurrentPlotsToReflectGlobalSettings();
			}
		});

		this.cbSuppressTrackShapeInnerText.addItemListener(new ItemListener(){
			public void itemStateChanged(ItemEvent e) {
				gs.setSuppressTrackShapeInnerText(cbSuppressTrackShapeInnerText.isSelected());
				//might need to reload plot
				gi.updateCurrentPlotsToReflectGlobalSettings();
			}
		});
		
		// Spacing changes alter track geometry, so these listeners force full plot reloads instead
		// of a settings refresh.
		this.spinnerTrackNoTitleSpacerScale.addChangeListener(new ChangeListener(){
			public void stateChanged(ChangeEvent arg0) {
				Double val = (Double)spinnerTrackNoTitleSpacerScale.getValue();
				if (val==null) return;
				gs.setTrackNoTitleSpacerHeightScale100(val);
				//might need to reload plot
				gi.forcePlotReloads();
			}
		});
		
		this.spinnerTrackWithTitleSpacerScale.addChangeListener(new ChangeListener(){
			public void stateChanged(ChangeEvent arg0) {
				Double val = (Double)spinnerTrackWithTitleSpacerScale.getValue();
				if (val==null) return;
				gs.setTrackTitleSpacerHeightScale100(val);
				//might need to reload plot
				gi.forcePlotReloads();
			}
		});
		
		this.cbShowExternalTrackShading.addItemListener(new ItemListener(){
			public void itemStateChanged(ItemEvent e) {
				gs.setShowExternalYTrackAxisShading(cbShowExternalTrackShading.isSelected());
				gi.updateCurrentPlotsToReflectGlobalSettings();
			}
		});
		
		this.cbMenusFillWindowSpace.addItemListener(new ItemListener(){
			public void itemStateChanged(ItemEvent e) {
				gs.setMakeManagerAndNewPlotFillWindow(cbMenusFillWindowSpace.isSelected());
			}
		});
		
		this.cbShowYTrackAxisExtMinMax.addItemListener(new ItemListener(){
			public void itemStateChanged(ItemEvent e) {
				// Stores the negation, because checking the box means min/max labels only and not
				// standard ticks.
				gs.setTrackExtYAxisWithStandardTicks(!cbShowYTrackAxisExtMinMax.isSelected());
				gi.updateCurrentPlotsToReflectGlobalSettings();
			}
		});
		this.cbSuppressGradientPaint.addItemListener(new ItemListener(){
			public void itemStateChanged(ItemEvent e) {
				gs.setSuppressGradientPaints(cbSuppressGradientPaint.isSelected());
				gi.updateCurrentPlotsToReflectGlobalSettings();
			}
		});
		
		this.cbCheckForUpdates.addItemListener(new ItemListener() {
			public void itemStateChanged(ItemEvent e) {
				// This one preference goes to AppSettings rather than GlobalSettings, matching
				// where the constructor read it.
				AppSettings.getInstance().setCheckForUpdates(cbCheckForUpdates.isSelected());
			}
		});
		
		this.cbCloseUtilitiesAfterCompletion.addItemListener(new ItemListener() {
			public void itemStateChanged(ItemEvent e) {
				gs.setCloseUtilitiesAfterCompletion(cbCloseUtilitiesAfterCompletion.isSelected());
			}
		});
		
		
	}
	
	/**
	 * Each panel builder places shared field widgets into a new panel. A Swing component has only
	 * one parent, so each builder must run once; a second call would move the widgets away from
	 * the first panel. With rows fixed at 2, GridLayout uses 2 columns for these 3 cells, leaving
	 * the fourth cell empty.
	 */
	private JPanel getPlotXAxisPanel(){
		JPanel panel= new JPanel(new GridLayout(2,2));
		panel.setBorder(GuiUtilityMethods.getSimpleTitledBorder("X-axis font settings"));
		
		JPanel fontColorPanel = GuiUtilityMethods.getBasicLineAxisBoxLayoutPanel();
		fontColorPanel.setToolTipText(
				GuiUtilityMethods.wrapTextWithNewLine("<html>Set color of x-axis text", 100, "<br>"));
		fontColorPanel.add(new JLabel("Font color: "));
		fontColorPanel.add(xAxisTextColorButton);
		panel.add(fontColorPanel);
		
		JPanel fontSizePanel = GuiUtilityMethods.getBasicLineAxisBoxLayoutPanel();
		fontSizePanel.setToolTipText(
				GuiUtilityMethods.wrapTextWithNewLine("<html>Set font size of x-axis text", 100, "<br>"));
		fontSizePanel.add(new JLabel("Font size: "));
		fontSizePanel.add(spinnerXAxisFontSize);
		panel.add(fontSizePanel);
		
		JPanel seqFontSizePanel = GuiUtilityMethods.getBasicLineAxisBoxLayoutPanel();
		seqFontSizePanel.setToolTipText(
				GuiUtilityMethods.wrapTextWithNewLine("<html>Set font size of x-axis sequence name", 100, "<br>"));
		seqFontSizePanel.add(new JLabel("Sequence name font size: "));
		seqFontSizePanel.add(spinnerSequenceNameFontSize);
		panel.add(seqFontSizePanel);
		
		return panel;
	}
	
	/**
	 * A 1-by-2 grid holding a single component ends up with one column, because GridLayout derives
	 * columns from rows: (1 + 1 - 1) / 1 = 1.
	 */
	private JPanel getPlotBorderPanel(){
		JPanel panel= new JPanel(new GridLayout(1,2));
		panel.setBorder(GuiUtilityMethods.getSimpleTitledBorder("Plot border settings"));
		
		JPanel colorPanel = GuiUtilityMethods.getBasicLineAxisBoxLayoutPanel();
		colorPanel.add(new JLabel("Plot border background color: "));
		colorPanel.add(chartBorderColorButton);
		// The glue absorbs extra width so the label and button stay at the left.
		colorPanel.add(Box.createHorizontalGlue());
		panel.add(colorPanel);
		
		
		return panel;
	}
	
	/**
	 * Three checkboxes on a grid with 2 rows: columns = (3 + 2 - 1) / 2 = 2, so the last cell
	 * stays empty.
	 */
	private JPanel getNewPlotSettingsPanel(){
		JPanel panel = new JPanel(new GridLayout(2,2));
		panel.setBorder(GuiUtilityMethods.getSimpleTitledBorder("New Plot configuration settings"));
		
		leaveGeneSetAfterClear.setToolTipText(
				GuiUtilityMethods.wrapTextWithNewLine(
						"<html>The preferred Gene Set will " +
						"remain selected after clicking the 'clear " +
						"selection' button in the 'New Plot' menu", 100, "<br>"));
				
		panel.add(GuiUtilityMethods.getCheckBoxPanelLeftAligned(leaveGeneSetAfterClear));
		
		defaultToGradientTrackStyle.setToolTipText(
				GuiUtilityMethods.wrapTextWithNewLine(
				"<html>When checked, any time you set up a new track from " +
				"the <b>Data Set</b> tab of the <b>NEW PLOT</b> menu, the " +
				"default setting will be for <i>Gradient Mode</i> to be enabled.", 100, "<br>"));
		panel.add(GuiUtilityMethods.getCheckBoxPanelLeftAligned(defaultToGradientTrackStyle));
		
		dataBrowserRevertToDefaultWidth.setToolTipText(
				GuiUtilityMethods.wrapTextWithNewLine(
				"<html>When checked, the default plot width is applied when jumping to a " +
				"new Location using the 'Data Browser' or 'Gene Browser'.  " +
				"Otherwise, the current plot width is retained.", 100, "<br>"));
		
		panel.add(GuiUtilityMethods.getCheckBoxPanelLeftAligned(dataBrowserRevertToDefaultWidth));

		return panel;
	}
	
	/**
	 * Ten components on a grid with 6 rows: columns = (10 + 6 - 1) / 6 = 2, so they fill row by
	 * row and the last two cells stay empty.
	 */
	private JPanel getGeneralAestheticsPanel(){
		JPanel panel= new JPanel(new GridLayout(6,2));
		panel.setBorder(GuiUtilityMethods.getSimpleTitledBorder("General plot aesthetics"));
		
		showTrackBGByDefault.setToolTipText(
				GuiUtilityMethods.wrapTextWithNewLine(
				"<html>Tracks are indicated with transparent background shading by default.", 100, "<br>"));
		panel.add(GuiUtilityMethods.getCheckBoxPanelLeftAligned(showTrackBGByDefault));
		
		showGridByDefault.setToolTipText(
				GuiUtilityMethods.wrapTextWithNewLine(
				"<html>Controls whether a light grey grid is shown in the background of new plots.  " +
				"Note that the grid can always be toggled on/off using <i>'Alt+B'</i>",100, "<br>"));
		panel.add(GuiUtilityMethods.getCheckBoxPanelLeftAligned(showGridByDefault));
		
		
		showLegendByDefault.setToolTipText(
				GuiUtilityMethods.wrapTextWithNewLine(
				"<html>Controls whether the legend is shown by default.  " +
				"Note that the legend can always be toggled on/off using <i>'Alt+N'</i>", 100, "<br>"));
		panel.add(GuiUtilityMethods.getCheckBoxPanelLeftAligned(showLegendByDefault));
		showLineMarkersByDefault.setToolTipText(
				GuiUtilityMethods.wrapTextWithNewLine(
				"<html>Controls whether circles indicating plotted points on a line are shown by default.  " +
				"Note that line shapes can always be toggled on/off using <i>'Alt+V'</i>.", 100, "<br>"));
		panel.add(GuiUtilityMethods.getCheckBoxPanelLeftAligned(showLineMarkersByDefault));
		
		
		showSplineByDefault.setToolTipText(
				GuiUtilityMethods.wrapTextWithNewLine(
				"<html>Controls whether plotted lines are smoothed (natural cubic spline smoothing) by default.  " +
				"Note that smoothing can always be toggled on/off using <i>'Alt+C'</i>",100, "<br>"));
		panel.add(GuiUtilityMethods.getCheckBoxPanelLeftAligned(showSplineByDefault));
		

		showBothStrandsByDefault.setToolTipText(
				GuiUtilityMethods.wrapTextWithNewLine(
				"<html>Both the plus and minus DNA strands are displayed (when sufficiently zoomed in) if this box is " +
				"checked.  Otherwise, only the plus strand is shown.", 100, "<br>"));
		panel.add(GuiUtilityMethods.getCheckBoxPanelLeftAligned(showBothStrandsByDefault));
		
		paintAxisBoundTracksFirst.setToolTipText(
				GuiUtilityMethods.wrapTextWithNewLine(
				"<html>If checked, primary axis data (bars/lines) will be drawn on top of axis-bound genes.  " +
				"(Default is to draw the genes last.)", 100, "<br>"));
		panel.add(GuiUtilityMethods.getCheckBoxPanelLeftAligned(paintAxisBoundTracksFirst));
			
		cbSuppressTrackShapeInnerText.setToolTipText(
				GuiUtilityMethods.wrapTextWithNewLine(
				"<html>Intended as a temporary toggle for taking screen captures without annotations displayed.", 100, "<br>"));
		panel.add(GuiUtilityMethods.getCheckBoxPanelLeftAligned(cbSuppressTrackShapeInnerText));
		
		cbSuppressGradientPaint.setToolTipText(
				GuiUtilityMethods.wrapTextWithNewLine(
				"<html>The 'Save to PDF' option for MochiView plots cannot handle color gradients, " +
				"which are found in some track backgrounds.  Thus, if you want to make a pdf you may " +
				"need to check this box (and close/reopen your plot) or disable the backgrounds.", 100, "<br>"));
		panel.add(GuiUtilityMethods.getCheckBoxPanelLeftAligned(cbSuppressGradientPaint));
		
		// The stroke and gene-font spinners are wrapped with their labels in left-aligned box
		// panels; the tooltip is set on the wrapper panel, not on the spinner.
		JPanel strokePanel = GuiUtilityMethods.leftAlignUsingBoxLayout(5, spinnerMaxStrokeWidth,
				" Maximum line thickness for line style");
		strokePanel.setToolTipText(GuiUtilityMethods.wrapTextWithNewLine(
				"<html>[Default=2.0] Controls the maximum line thickness of each line style element in your plot. " +
				"Lines change thickness depending on zoom state, so at distant zoom the thickness will always reduce " +
				"to the minimum value of 0.75.  For currently open plots the changes will only update when you scroll " +
				"the plot.", 100, "<br>"));
		panel.add(strokePanel);
		
		JPanel spinGeneFontPanel = GuiUtilityMethods.leftAlignUsingBoxLayout(5, spinnerGeneFontSize,
				" Preferred gene font size");
		spinGeneFontPanel.setToolTipText(GuiUtilityMethods.wrapTextWithNewLine(
				"<html>For tracks containing genes this setting controls the preferred font size " +
				"(subject to track height and proximity to other names).", 100, "<br>"));
		panel.add(spinGeneFontPanel);
		
		return panel;
	}
	
	/**
	 * Six components fill this 3-by-2 grid row by row: visibility and area limit, then font color
	 * and size, then side and the y-min checkbox.
	 */
	private JPanel getPlotPrimaryAxisPanel(){
		JPanel panel = new JPanel(new GridLayout(3,2));
		panel.setBorder(GuiUtilityMethods.getSimpleTitledBorder("Primary y-axis settings"));
		
		panel.add(GuiUtilityMethods.leftAlignUsingBoxLayout(cbShowYPrimaryAxis));
		
		this.cbLimitPrimaryAxisToAreaAboveTracks.setToolTipText(
				GuiUtilityMethods.wrapTextWithNewLine(
				"<html>When checked, the primary y-axis text will not be drawn below the top of the highest track",100, "<br>"));
		panel.add(GuiUtilityMethods.leftAlignUsingBoxLayout(cbLimitPrimaryAxisToAreaAboveTracks));
		
		JPanel fontColorPanel = GuiUtilityMethods.getBasicLineAxisBoxLayoutPanel();
		fontColorPanel.add(new JLabel("Font color: "));
		fontColorPanel.add(yPrimaryAxisTextColorButton);
		panel.add(fontColorPanel);
		JPanel fontSizePanel = GuiUtilityMethods.getBasicLineAxisBoxLayoutPanel();
		fontSizePanel.add(new JLabel("Font size: "));
		fontSizePanel.add(spinnerYPrimaryAxisFontSize);
		panel.add(fontSizePanel);
		
		panel.add(this.yPrimaryAxisSide);
		// keepYminAboveTracks is shown among the primary axis settings even though it belongs to
		// the plot-settings checkbox group in the fields.
		this.keepYminAboveTracks.setToolTipText(GuiUtilityMethods.wrapTextWithNewLine(
				"<html>Rather than setting the preferred y-min as the bottom of the y-axis, " +
				"the preferred y-min is set just above the top track in the plot.", 100, "<br>"));
		
		
		panel.add(GuiUtilityMethods.getCheckBoxPanelLeftAligned(keepYminAboveTracks));
		
		return panel;
		
	}
	/**
	 * Six components fill the 3-by-2 grid. The shading tooltip is set after the box is added,
	 * which Swing allows because tooltips can change at any time.
	 */
	private JPanel getPlotExternalTrackAxisPanel(){
		JPanel panel = new JPanel(new GridLayout(3,2));
		panel.setBorder(GuiUtilityMethods.getSimpleTitledBorder("External track y-axis settings"));
		cbShowYTrackAxisExt.setToolTipText(GuiUtilityMethods.wrapTextWithNewLine(
				"<html>For tracks with data plotted on a y-axis, the axis text labels are drawn outside " +
				"of the plot (as for the primary y-axis).", 100, "<br>"));
		
		panel.add(GuiUtilityMethods.leftAlignUsingBoxLayout(cbShowYTrackAxisExt));
		cbShowYTrackAxisExtMinMax.setToolTipText(GuiUtilityMethods.wrapTextWithNewLine(
				"<html>If selected, only the numbers corresponding to the minimum and maximum y-axis values are written.  " +
				"Otherwise, the axis is drawn in a fashion similar to the primary y-axis (with tick marks and multiple " +
				"labels if there is room).", 100, "<br>"));
		
		panel.add(GuiUtilityMethods.getCheckBoxPanelLeftAligned(cbShowYTrackAxisExtMinMax));
		JPanel yte1 = GuiUtilityMethods.getBasicLineAxisBoxLayoutPanel();
		yte1.add(new JLabel("Font color: "));
		yte1.add(yTrackAxisExtTextColorButton);
		panel.add(yte1);
		
		JPanel yte2 = GuiUtilityMethods.getBasicLineAxisBoxLayoutPanel();
		yte2.add(new JLabel("Font size: "));
		yte2.add(spinnerYTrackAxisExtFontSize);
		panel.add(yte2);
		
		
		panel.add(this.yTrackAxisExtSide);
		
		
		panel.add(GuiUtilityMethods.getCheckBoxPanelLeftAligned(this.cbShowExternalTrackShading));
		cbShowExternalTrackShading.setToolTipText(GuiUtilityMethods.wrapTextWithNewLine(
				"<html>If you choose to display track y-axes externally, a small amount of " +
				"shading is drawn to help define the track boundaries.  " +
				"Uncheck this box to remove the shading.", 100, "<br>"));
		
		return panel;
	}
	/**
	 * Two components fill the one-row grid: the visibility checkbox and its side selector.
	 */
	private JPanel getPlotInternalTrackAxisPanel(){
		JPanel panel = new JPanel(new GridLayout(1,2));
		panel.setBorder(GuiUtilityMethods.getSimpleTitledBorder("Internal track y-axis settings"));
		cbShowYTrackAxisInt.setToolTipText(GuiUtilityMethods.wrapTextWithNewLine(
				"<html>For tracks with data plotted on a y-axis, the axis text labels are drawn inside of the plot.", 100, "<br>"));
		
		panel.add(GuiUtilityMethods.leftAlignUsingBoxLayout(cbShowYTrackAxisInt));
		panel.add(this.yTrackAxisIntSide);
	
		
		return panel;
	}
	
	/**
	 * Eight components exactly fill this 4-by-2 grid: three spinners, the fill checkbox and four
	 * title checkboxes.
	 */
	private JPanel getTrackTitlesAndSpacingPanel(){
		JPanel panel = new JPanel(new GridLayout(4,2));
		panel.setBorder(GuiUtilityMethods.getSimpleTitledBorder("Track titles, heights, and inter-track spacing"));
		
		JPanel spinTrackTitleSpace = GuiUtilityMethods.leftAlignUsingBoxLayout(5, spinnerTrackWithTitleSpacerScale,
				" Preferred inter-track spacing when titles present (% of plot)");
		// A fixed preferred size of 70 by 24 keeps these spinners compact inside their box-layout
		// rows.
		spinnerTrackWithTitleSpacerScale.setPreferredSize(new Dimension(70, 24));
		spinTrackTitleSpace.setToolTipText(
				GuiUtilityMethods.wrapTextWithNewLine(
				"<html>Enter a value from to adjust the default space (by % of vertical space in the plot) between tracks when " +
				"titles are present (this controls the font size of the track titles). ", 100, "<br>"));
		panel.add(spinTrackTitleSpace);
		
		JPanel spinTrackNoTitleSpace = GuiUtilityMethods.leftAlignUsingBoxLayout(5, spinnerTrackNoTitleSpacerScale,
				" Preferred inter-track spacing when no titles present (% of plot)");
		spinnerTrackNoTitleSpacerScale.setPreferredSize(new Dimension(70, 24));
		spinTrackNoTitleSpace.setToolTipText(
				GuiUtilityMethods.wrapTextWithNewLine(
				"<html>Enter a value from to adjust the default space (by % of vertical space " +
				"in the plot) between tracks when no titles are present. ", 100, "<br>"));
		panel.add(spinTrackNoTitleSpace);
		
		JPanel spinTrackPanel = GuiUtilityMethods.leftAlignUsingBoxLayout(5, spinnerTrackHeight,
		" Preferred track height (% of plot)");
		spinnerTrackHeight.setPreferredSize(new Dimension(70, 24));
		spinTrackPanel.setToolTipText(GuiUtilityMethods.wrapTextWithNewLine(
			"<html>Enter a value from 1.0 to 25.0 to adjust the default height when creating new " +
			"tracks.  The number represents the percentage of the display height devoted to the track, " +
			"but is subject to change depending on the track type and the presence of other space constraints.", 100, "<br>"));
		panel.add(spinTrackPanel);
		
		cbFillTrackOnlyPlot.setToolTipText(
				GuiUtilityMethods.wrapTextWithNewLine(
				"<html>IMPORTANT: DNA sequence and search highlight markers will not appear when this mode is " +
				"active!  When this box is checked any plot that contains only tracks will automatically fill " +
				"the full vertical space of the tracks.", 100, "<br>"));
		panel.add(GuiUtilityMethods.getCheckBoxPanelLeftAligned(cbFillTrackOnlyPlot));
		
		showTrackTitlesByDefault.setToolTipText(
				GuiUtilityMethods.wrapTextWithNewLine(
				"<html>Track titles will be displayed on new plots.  " +
				"Note that titles can always be toggled on/off using <i>'Alt+T'</i>.", 100, "<br>"));
		panel.add(GuiUtilityMethods.getCheckBoxPanelLeftAligned(showTrackTitlesByDefault));
		
		showProjectNameInTrackTitles.setToolTipText(
				GuiUtilityMethods.wrapTextWithNewLine(
				"<html>If enabled, the <b>Project</b> name will be appended to the beginning of a " +
				"track title (unless all elements within the plot belong to the same <b>Project</b>).", 100, "<br>"));
		panel.add(GuiUtilityMethods.getCheckBoxPanelLeftAligned(showProjectNameInTrackTitles));
		showModeInTrackTitles.setToolTipText(
				GuiUtilityMethods.wrapTextWithNewLine(
				"<html>If enabled, any track that utilizes <i>GRADIENT</b> mode or <b>EDIT</b> mode will "+
				"indicate this using text appended to the beginning of a track title.", 100, "<br>"));
		panel.add(GuiUtilityMethods.getCheckBoxPanelLeftAligned(showModeInTrackTitles));
		
		positionTrackTitlesAboveTracks.setToolTipText(
				GuiUtilityMethods.wrapTextWithNewLine(
				"<html>If checked, title names are drawn above tracks, otherwise they are drawn " +
				"inside of the track.", 100, "<br>"));
		panel.add(GuiUtilityMethods.getCheckBoxPanelLeftAligned(positionTrackTitlesAboveTracks));
	
		return panel;
	}
	
	/**
	 * Builds the titled volume box that holds the centered slider.
	 */
	private JPanel getSoundPanel(){
		JPanel soundPanel =  GuiUtilityMethods.getBasicBoxLayoutPanel("Volume");
		JPanel sliderPanel = GuiUtilityMethods.centerAlignUsingBoxLayout(volumeSlider);
		// The wrapper is made transparent so the surrounding panel shows behind the slider.
		sliderPanel.setOpaque(false);
		/*substance tweak*/
		volumeSlider.setBackground(volumeSlider.getBackground().darker().darker());
		volumeSlider.putClientProperty("substancelaf.colorizationFactor", 1.0);
		
		soundPanel.add(sliderPanel);
		soundPanel.setToolTipText(GuiUtilityMethods.wrapTextWithNewLine(
				"<html>Adjust interface feedback volume (dial to zero to turn off sound completely).", 100, "<br>"));
		return soundPanel;
	}
	
	/**
	 * Three checkboxes on a 2-row grid give two columns, so the last cell stays empty.
	 */
	private JPanel getWindowSettingsPanel(){
		JPanel panel =  new JPanel(new GridLayout(2,2));
		panel.setBorder(GuiUtilityMethods.getSimpleTitledBorder("Window size/position settings"));
		
		rememberScreenPosition.setToolTipText(GuiUtilityMethods.wrapTextWithNewLine(
				"<html>If selected, MochiView will remember its relative position " +
				"on your screen (e.g. top left) between uses and open at " +
				"the same position (if necessary, adjustments are made " +
				"to ensure that the full window is visible).  Otherwise, " +
				"MochiView will be centered on your screen when opened.", 100, "<br>"));
		
		panel.add(GuiUtilityMethods.getCheckBoxPanelLeftAligned(rememberScreenPosition));
		rememberScreenSize.setToolTipText(GuiUtilityMethods.wrapTextWithNewLine(
				"<html>If selected, MochiView will remember the size of its window "+
				"(e.g. 900x700) between uses.  Otherwise, MochiView defaults to filling " +
				"most of your screen when opened.", 100, "<br>"));
		panel.add(GuiUtilityMethods.getCheckBoxPanelLeftAligned(rememberScreenSize));
		cbMenusFillWindowSpace.setToolTipText(GuiUtilityMethods.wrapTextWithNewLine(
				"<html>If selected, the 'NEW PLOT' and 'MANAGER' windows will fill most of your monitor " +
				"(allowing you to see a lot more of the information in the tables)", 100, "<br>"));
		panel.add(GuiUtilityMethods.getCheckBoxPanelLeftAligned(cbMenusFillWindowSpace));
		
		return panel;
	}
	
	/**
	 * Nine components on a grid with 8 rows: columns = (9 + 8 - 1) / 8 = 2, so the grid is 8 by 2
	 * and fills row by row. The first row holds the update and auto-close checkboxes.
	 */
	private JPanel getOtherSettingsPanel(){
		JPanel panel =  new JPanel(new GridLayout(8,1));
		panel.setBorder(GuiUtilityMethods.getSimpleTitledBorder("Miscellaneous settings"));
		
		cbCheckForUpdates.setToolTipText(GuiUtilityMethods.wrapTextWithNewLine(
				"<html>If selected, when MochiView starts it will check with the MochiView website to " +
				"see whether a new version is available.  The check occurs at most once per day, and " +
				"silently fails if the website cannot be contacted within 1 second.", 100, "<br>"));
		panel.add(GuiUtilityMethods.getCheckBoxPanelLeftAligned(cbCheckForUpdates));
		
		cbCloseUtilitiesAfterCompletion.setToolTipText(GuiUtilityMethods.wrapTextWithNewLine(
				"<html>If selected, utility windows will automatically close after the operation is successfully " +
				"completed.  (This might prove annoying if you are using the utility multiple times in succession, " +
				"since then you have to reopen the utility and re-adjust the settings.)", 100, "<br>"));
		panel.add(GuiUtilityMethods.getCheckBoxPanelLeftAligned(cbCloseUtilitiesAfterCompletion));
		
		cbUseMaximumDeviationFromZeroForTiledSetZoom.setToolTipText(GuiUtilityMethods.wrapTextWithNewLine(
				"<html>This setting controls the default approach to pre-calculating distant-zoom values in " +
				"a number of <b>Tiled Set</b> import menus.  If not chosen, the default is to use average " +
				"values, but please note the caveats to this approach detailed in the description of the " +
				"<i>Import->Tiled Set->Format: WIG</i> utility in the manual.", 100, "<br>"));
		panel.add(GuiUtilityMethods.getCheckBoxPanelLeftAligned(cbUseMaximumDeviationFromZeroForTiledSetZoom));
		
		hideBackgroundMenu.setToolTipText(GuiUtilityMethods.wrapTextWithNewLine(
				"<html>Most menus that allow the import of <b>Location Set</b>s contain a panel " +
				"titled <i>Choose background frequency calculation method</i>.  This panel is only " +
				"useful if you are working with very large <b>Sequence Set</b>s (~250MB+).  " +
				"If you work with smaller <b>Sequence Set</b>s, check this box and you'll never have " +
				"to see the panel again.", 100, "<br>"));
		panel.add(GuiUtilityMethods.getCheckBoxPanelLeftAligned(hideBackgroundMenu));
		
		defaultBackgroundMenuToSeqSet.setToolTipText(GuiUtilityMethods.wrapTextWithNewLine(
				"<html>This panel typically defaults to using the imported <b>Location</b>s " +
				"to calculate background frequencies.  If this box is checked, the default is " +
				"changed to using the frequencies associated with the <b>Sequence Set</b> (even " +
				"if the panel is hidden using the checkbox above).", 100, "<br>"));
		panel.add(GuiUtilityMethods.getCheckBoxPanelLeftAligned(defaultBackgroundMenuToSeqSet));
		
		preCacheLocationSetsByDefault.setToolTipText(GuiUtilityMethods.wrapTextWithNewLine(
				"<html>If selected, MochiView loads entire <b>Location Set</b>s into memory when a new " +
				"plot is opened.  This pre-caching causes a slight delay in display of the plot, but " +
				"also results in faster browsing.  A maximum of " + 
				NumberFormat.getInstance().format(StaticSettings.MAX_NUMBER_OF_LOCS_TO_PRECACHE)+
				" <b>Location</b>s will be cached.", 100, "<br>"));
		panel.add(GuiUtilityMethods.getCheckBoxPanelLeftAligned(preCacheLocationSetsByDefault));
		
		JPanel spinFlankPanel = GuiUtilityMethods.leftAlignUsingBoxLayout(5, spinnerLengthConstrainedSequenceCopySize,
				" # bp to include for length-constrained sequence-to-clipboard copy");
		this.spinnerLengthConstrainedSequenceCopySize.setPreferredSize(new Dimension(70,24));
		spinFlankPanel.setToolTipText(
				GuiUtilityMethods.wrapTextWithNewLine(
				"<html>When a plot Location is clicked while holding 'Ctrl' and 'Shift', " +
				"this setting controls how many bases of sequence centered at the midpoint of the clicked " +
				"Location will be copied to the clipboard.  (Note that the midpoint is always rounded down.)", 
				100, "<br>"));
		
		
		panel.add(spinFlankPanel);
		
		JPanel spinGenePanel = GuiUtilityMethods.leftAlignUsingBoxLayout(5, spinnerGeneSearchDistance,
				" Preferred gene search distance (bp)");
		spinnerGeneSearchDistance.setPreferredSize(new Dimension(70,24));
		spinGenePanel.setToolTipText(GuiUtilityMethods.wrapTextWithNewLine(
				"<html>In the <i>Data Browser</i> and some export utilities, " +
				"MochiView annotates a Location with information about nearby genes.  " + 
				"This setting controls the maximum distance from each edge of the Location " +
				"that MochiView will search for neighboring genes (specifically, for the transcription start " +
				"of the gene).", 100, "<br>"));
		panel.add(spinGenePanel);
		

		
		
		JPanel maxZoomPanel = GuiUtilityMethods.leftAlignUsingBoxLayout(5, spinnerMaxZoomWidth," Maximum zoom width (bp)");
		// Wider than the other spinners to fit values up to ten digits.
		spinnerMaxZoomWidth.setPreferredSize(new Dimension(100,24));
		maxZoomPanel.setToolTipText(GuiUtilityMethods.wrapTextWithNewLine(
				"<html>Controls the maximum displayable width in a plot.  Note that displaying " + 
				"too much data at one time can lead to substantial load wait times and possible memory issues.", 100, "<br>"));
		panel.add(maxZoomPanel);
		
		
		
		return panel;
	}
	
	/**
	 * The import-menu checkbox sits beside the patch checkbox it enables or disables.
	 */
	private JPanel getLegacyPanel(){
		JPanel panel = new JPanel(new GridLayout(1,2));
		panel.setBorder(GuiUtilityMethods.getSimpleTitledBorder("Chip Analytics v1.3.1 support"));
		applyAgilentPatch.setToolTipText(GuiUtilityMethods.wrapTextWithNewLine(
				"<html>You can probably ignore this (and leave it unchecked)... it is " +
				"a workaround for an inconsistency in file formats (zero-based vs 1-based coordinates) " +
				"used by the Harrow Lab.", 100, "<br>"));
		panel.add(GuiUtilityMethods.getCheckBoxPanelLeftAligned(applyAgilentPatch));
		showAgilentImportMenus.setToolTipText(GuiUtilityMethods.wrapTextWithNewLine(
				"<html>When selected, the import menu will contain options to " +
				"import files created by v1.3.1 of Agilent's Chip Analytics software.  "+ 
				" (These menus are provided to support an old format utilized by the Harrow laboratory.)", 100, "<br>"));
		panel.add(GuiUtilityMethods.getCheckBoxPanelLeftAligned(showAgilentImportMenus));
		return panel;
	}
	
	/**
	 * Assembles five tabs in fixed order: the sequence-set table with the override panel, plot
	 * settings, axis settings, additional settings and legacy settings. The close button sits
	 * below all tabs.
	 */
	private void initLayout(){
		JTabbedPane tabPane = new JTabbedPane();
		
		JPanel mainPanel = new JPanel(); 
		mainPanel.setLayout(new BoxLayout(mainPanel, BoxLayout.PAGE_AXIS));
		
		// The table scrolls inside a viewport painted dark gray; making the viewport opaque lets
		// that color show under short tables.
		JScrollPane scroll = new JScrollPane(table);
		
		scroll.getViewport().setBackground((Color.DARK_GRAY));
		scroll.getViewport().setOpaque(true);
		
		//setup and add to tab 1
		JPanel tab1p = new JPanel(new BorderLayout());
		tab1p.add(scroll);
		
		// The override checkbox and frequency panel sit together below the table, since the
		// override disables the table's background combos.
		JPanel bgP = GuiUtilityMethods.leftAlignUsingBoxLayout(
				this.bgOverrideCheckbox, bgOverridePanel);
		bgP.setBorder(GuiUtilityMethods.getSimpleTitledBorder(
				"Override Sequence Set-specific Background Frequencies"));
		tab1p.add(bgP, BorderLayout.SOUTH);
		bgP.setToolTipText(GuiUtilityMethods.wrapTextWithNewLine(
				"<html>When selected, the entered background frequencies are used instead " +
				"of the background frequencies chosen " +
				"from the pull-down menu above.  Note that these frequencies can be overridden in two cases: " +
				"[1] if you have enabled a background frequency override for an individual Motif in the " +
				"MANAGER menu, and [2] in certain menus you can explicitly choose to use background frequencies " +
				"taken from a Location Set selected in a pull-down menu.", 100, "<br>"));
		
		
		JPanel tabPlotSettings = GuiUtilityMethods.getBasicBoxLayoutPanel();
		
		tabPlotSettings.add(getGeneralAestheticsPanel());
		
		tabPlotSettings.add(getTrackTitlesAndSpacingPanel());
		
		tabPlotSettings.add(getNewPlotSettingsPanel());
		
		JPanel dbViewPanel = GuiUtilityMethods.getComboPanel(dbvCombo, "Default 'Data Browser' view");
		dbViewPanel.setToolTipText(GuiUtilityMethods.wrapTextWithNewLine(
				"<html>This setting controls the default appearance of the 'Data Browser' " +
				"in new plots.  This default is ignored if you open the NEW PLOT menu while plots are currently " +
				"open (it uses the setting of the currently opened tab) or if you load saved settings from within the menu.", 100, "<br>"));
		tabPlotSettings.add(dbViewPanel);
		
		// Each tab ends with a greedy spacer so its panels pack at the top instead of stretching.
		GuiUtilityMethods.addGreedySpacer(tabPlotSettings);
		
		JPanel tabPlotAxisSettings = GuiUtilityMethods.getBasicBoxLayoutPanel();
		tabPlotAxisSettings.add(this.getPlotBorderPanel());
		tabPlotAxisSettings.add(getPlotXAxisPanel());
		tabPlotAxisSettings.add(getPlotPrimaryAxisPanel());		
		
		tabPlotAxisSettings.add(getPlotExternalTrackAxisPanel());
		tabPlotAxisSettings.add(getPlotInternalTrackAxisPanel());
		
		GuiUtilityMethods.addGreedySpacer(tabPlotAxisSettings);
		
		JPanel tabOtherSettings = new JPanel();
		tabOtherSettings.setLayout(new BoxLayout(tabOtherSettings, BoxLayout.Y_AXIS));
		tabOtherSettings.add(getSoundPanel());
		tabOtherSettings.add(getWindowSettingsPanel());
		tabOtherSettings.add(getOtherSettingsPanel());
		GuiUtilityMethods.addGreedySpacer(tabOtherSettings);
	
		JPanel tabLegacySettings = new JPanel();
		tabLegacySettings.setLayout(new BoxLayout(tabLegacySettings, BoxLayout.Y_AXIS));
		tabLegacySettings.add(getLegacyPanel());
		GuiUtilityMethods.addGreedySpacer(tabLegacySettings);
		
		tabPane.add("Sequence Set Preferences",tab1p);
		tabPane.add("Plot Settings",tabPlotSettings);
		tabPane.add("Plot Axis Settings", tabPlotAxisSettings);
		tabPane.add("Additional Settings", tabOtherSettings);
		tabPane.add("Legacy Settings", tabLegacySettings);

		// BorderLayout gives the tabs all extra space and keeps the close button along the bottom
		// edge.
		setLayout(new BorderLayout());
		add(tabPane, BorderLayout.CENTER);
		add(closeButton, BorderLayout.SOUTH);
	}
	
	/**
	 * Formats four frequencies in A, C, G, T order as whole percentages. A null array gives "--
	 * Not Found --", and an array shorter than four would throw. For example, {0.25, 0.25, 0.25,
	 * 0.25} gives "[A=25%, C=25%, G=25%, T=25%]".
	 */
	private String bg2string(double[] ACGT){
		if (ACGT==null) return "-- Not Found --";
		StringBuffer sb = new StringBuffer();
		sb.append("[A=");
		// The int cast truncates toward zero, so 0.256 becomes 25.6 and prints as 25; the four
		// printed numbers can sum to less than 100.
		sb.append((int)(ACGT[0]*100));
		sb.append("%, C=");
		sb.append((int)(ACGT[1]*100));
		sb.append("%, G=");
		sb.append((int)(ACGT[2]*100));
		sb.append("%, T=");
		sb.append((int)(ACGT[3]*100));
		sb.append("%]");
		return sb.toString();
	}
	
	/**
	 * Returns whether closing may proceed, storing the override state as a side effect. It is
	 * called by the close button and by isOkToClose, so both ways of closing apply the same rule.
	 */
	private boolean validateCurrentBGstate(){
		if (!this.bgOverrideCheckbox.isSelected()){
			//check to see if we need to reset
			GlobalSettings.getInstance().setOverrideBackgroundFrequencies(null);
			return true;
		}
		//check that the current BGfreq is ok
		double[] bg = bgOverridePanel.getCurrentBackgroundFrequenceies();
		// A null message means the frequencies passed BGFreqPanel's own check; any text is the
		// reason they failed.
		String error = BGFreqPanel.validateBGfrequenciesReturnErrorMessageIfNotOK(bg);
		
		if (error!=null) {
			// A warning is shown and false is returned, so nothing is stored and the panel stays
			// open for correction.
			JOptionPane.showMessageDialog(this, error, "Invalid State", JOptionPane.WARNING_MESSAGE);
			return false;
		}
		// Stored only after validation, so an invalid override never reaches GlobalSettings.
		GlobalSettings.getInstance().setOverrideBackgroundFrequencies(bg);
		
		return true;
	}
	
	/**
	 * Last chance to intercept closing 
	 * this component (if inside a dialog).  
	 * Return true if ok to proceed with
	 * close
	 */
	public boolean isOkToClose(){
		// Delegates to validateCurrentBGstate, so a dialog-initiated close stores or clears the
		// override exactly as the close button does.
		return validateCurrentBGstate();
	}
	
	public boolean noNeedToOpenInDialog(){
		// Returns false in every case.
		return false;
	}
	
}
