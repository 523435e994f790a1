/*
 * Builds a Swing panel that scans a chosen Location Set, or a whole Sequence Set, for one primary
 * motif and then profiles where each selected query motif occurs around every primary hit, drawing
 * one distribution plot per query motif. The constructor creates the widgets, then wires
 * listeners, applies defaults and lays out three tabs. Pressing GO runs attemptToFinalize, which
 * validates the inputs and starts a MotifScanTask; when that worker finishes, its listener hands
 * the hits to motifScanRequested, which adds empty graphs to the results table and runs a
 * MotifDistributionProfileTask that fills them. The fields searchInProgress, currentMotifScanTask
 * and currentTask are shared by these steps and by the abort, cancel and clear buttons, and
 * updateButtons derives the button states from them.
 */
package gui.menus.util.motifDistanceProfiler;

import annotations.LocationSet;
import annotations.SequenceSet;
import annotations.enums.LocationType;
import annotations.indices.AnnoIndex;
import annotations.indices.MotifIndex;
import annotations.location.Location;
import annotations.motifs.MotifUtilities;
import annotations.motifs.ScorableSeq;
import annotations.motifs.SequenceMotif;

import gui.interfaces.SelectionListener;
import gui.menus.components.commonelements.GenericComboBox;
import gui.menus.components.commonelements.GenericConditionalComboBox;
import gui.menus.components.commonelements.JToolTippedSpinner;
import gui.menus.components.commonelements.MyFileChooser;
import gui.menus.components.commonelements.SelectAndSearchButtonPanel;
import gui.menus.components.tables.MotifSelectorTable;
import gui.menus.util.motifFinder.ProgressRibbon;

import io.database.DatabaseFetcher;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.io.IOException;
import java.sql.SQLException;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.imageio.ImageIO;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JColorChooser;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingConstants;
import javax.swing.SwingWorker;
import javax.swing.border.BevelBorder;
import javax.swing.border.CompoundBorder;
import javax.swing.border.LineBorder;

import org.apache.commons.math.util.MathUtils;

import settings.DefaultSettings;
import settings.GlobalSettings;
import settings.StaticSettings;

import utilities.gui.GuiUtilityMethods;
import utilities.gui.SoundController;
import utilities.motiffinding.MotifFinderTask;

/**
 * Compare the positional bias of one sequence motif vs. many motifs
 * 
 */
public class MotifVersusMotifDistributionUtility extends JPanel {

	/**
	 * Query-motif picker; its selected and visible rows become the query motifs of a run, and
	 * motifButtons is hooked to it in initListeners.
	 */
	private final MotifSelectorTable motifSelectionTable;
	private final SelectAndSearchButtonPanel motifButtons;
	private final GenericComboBox<SequenceSet> seqSetCombo;
	/**
	 * Location Set chooser filtered by the selected Sequence Set; its selection decides whether GO
	 * can be enabled and which region is scanned.
	 */
	private final GenericConditionalComboBox<LocationSet,SequenceSet> ls2ssCombo;
	
	private final GenericComboBox<ScorableSeq> motifCombo;
	private final GenericComboBox<FiveColorScheme> colorCombo;
	/**
	 * Bootstrap count, minimum coverage percent for p-values and minimum y-axis percent; all use
	 * integer models, so attemptToFinalize casts their values to Integer.
	 */
	private final JToolTippedSpinner bootstrapSpinner, minimalSeqCoverageToIncludeInPvalCalcsSpinner, minPercentOfMaxLODtoShowOnYAxis;
	/**
	 * The five color buttons and lineColorButton act as the color store: getCurrentPlotColors
	 * reads their background colors, so whatever sets a background changes the next plot.
	 */
	private final JButton cancelButton, submitButton, abortButton, c1button, c2button, c3button, 
		c4button, c5button, lineColorButton;
	private final JToolTippedSpinner widthSpinner, heightSpinner;
	private final JCheckBox checkBoxUseColorScheme, adjustColorScaleCheckbox; 
	private final JCheckBox checkBoxUseLocationSetBG, includePartialOverlapsCheckbox, maskOverlapFromPValueCalculationCheckbox;
	private final JToolTippedSpinner smoothingSpanSpinner, scoreCutoffSpinner, flankToExamineSpinner;
	
	/**
	 * Shared display name for the pseudo Location Sets that stand for an entire Sequence Set; each
	 * one carries its own Sequence Set, so several sets share this name.
	 */
	public static String seqSetLSName = "-- FULL SEQUENCE SET --";
	/**
	 * Holds exactly the pseudo Location Sets built in the constructor; membership is how
	 * attemptToFinalize tells a whole-Sequence-Set scan from a real Location Set.
	 */
	private final Set<LocationSet> globalLocSets;
	
	private final JButton saveToImageButton, clearTableButton;
	private final ProgressRibbon ribbon;
	/**
	 * True from the moment a scan starts until searchEnded runs; updateButtons uses it to enable
	 * abort and to block GO and image saving.
	 */
	boolean searchInProgress = false;
	/**
	 * The running profile task and the running scan task are kept so abort, close and clear can
	 * cancel them; the scan task is set back to null when it finishes.
	 */
	private MotifDistributionProfileTask currentTask = null;
	private MotifScanTask currentMotifScanTask = null;

	public final JTabbedPane tabPane;
	/**
	 * Holds one DistributionGraph per query motif per run; graphs from earlier runs stay until
	 * Clear Table, and their pixels count toward the size limit in attemptToFinalize.
	 */
	private final MotifDistributionTable resultTable;

	/**
	 * Creates every component before the init methods run, because initListeners, initSettings and
	 * initLayout all touch these final fields; the listeners are wired before initSettings so that
	 * any notifications from the default selections already reach the dependent combo and color
	 * buttons.
	 */
	public MotifVersusMotifDistributionUtility() {
		AnnoIndex ai = AnnoIndex.getInstance();
		
		cancelButton = new JButton(StaticSettings.ICON_NO);
		submitButton = new JButton(StaticSettings.ICON_GO);
		abortButton = new JButton("Cancel Calculation");
		c1button = new JButton();
		c2button = new JButton();
		c3button = new JButton();
		c4button = new JButton();
		c5button = new JButton();
		lineColorButton = new JButton();
		// Each color button gets the shared "Adjust" label and a color-chooser handler; their
		// start colors come from the color scheme applied in initSettings.
		loadColorButton(c1button);
		loadColorButton(c2button);
		loadColorButton(c3button);
		loadColorButton(c4button);
		loadColorButton(c5button);
		loadColorButton(lineColorButton);
		
		ImageIcon sIcon = GuiUtilityMethods.rescaleIcon(StaticSettings.ICON_SAVE, 18, 18);
		saveToImageButton = new JButton(sIcon);
		clearTableButton = new JButton("Clear Table");
		clearTableButton.setFont(clearTableButton.getFont().deriveFont(10f));
		
		includePartialOverlapsCheckbox = new JCheckBox("Include Locations with partial data in smoothing spans");
		checkBoxUseLocationSetBG = new JCheckBox("Use the background frequencies of the selected Location Set rather than the global default");

		checkBoxUseColorScheme = new JCheckBox("");
		adjustColorScaleCheckbox = new JCheckBox("Adjust color scale to emphasize rare motifs");
		
		maskOverlapFromPValueCalculationCheckbox = new JCheckBox("Exclude region of motif overlap from p-value calculation");
		
		tabPane = new JTabbedPane();
		ribbon = new ProgressRibbon();
		// The primary-motif combo and the query table both list the motifs in name order from the
		// motif index.
		List<ScorableSeq> allMotifs = MotifIndex.getInstance().getMotifsOrderedByName();
		motifSelectionTable = new MotifSelectorTable(allMotifs.toArray(new ScorableSeq[allMotifs.size()]));
		
		seqSetCombo = new GenericComboBox<SequenceSet>(ai.sequenceSets_GET_ALL_ORDERED());
		List<LocationSet> locSets = ai.locationSet_GET_ALL_ORDERED();
		// The map from Sequence Set to its Location Sets feeds the conditional combo; the loop
		// below also adds entries to the sets inside it.
		Map<SequenceSet, Set<LocationSet>> ss2ls = ai.locationSets_GET_SEQUENCESET_MAP();
		
		//add dud location sets that cover the entire Sequence Set
		globalLocSets = new HashSet<LocationSet>();
		// For each Sequence Set a pseudo Location Set is created whose type is Other and whose
		// fourth argument is null; it is added to that set's choices, to the front of the full
		// list and to globalLocSets.
		for(SequenceSet ss: ss2ls.keySet()){
			LocationSet seqSetAsLS = new LocationSet(seqSetLSName, "Scan entire Sequence Set", LocationType.Other, null, ss);
			seqSetAsLS.setTooltipOverride(LocationSet.getLocSetAsSeqSetTooltip(ss) );
			ss2ls.get(ss).add(seqSetAsLS);
			// Inserting at index 0 on every pass puts all pseudo sets ahead of the real Location
			// Sets, with the last Sequence Set visited ending up first.
			locSets.add(0, seqSetAsLS);
			globalLocSets.add(seqSetAsLS);
		}
		
		ls2ssCombo = new GenericConditionalComboBox<LocationSet, SequenceSet>(locSets,ss2ls);

		colorCombo = new GenericComboBox<FiveColorScheme>(FiveColorScheme.getSortedList());
		motifCombo = new GenericComboBox<ScorableSeq>(MotifIndex.getInstance().getMotifsOrderedByName());
		motifButtons = new SelectAndSearchButtonPanel();
		// Bootstrap count defaults to and cannot go below 10,000, and steps by 1,000 up to
		// 10,000,000; with 10,000 runs the highest -log10 p-value shown is about 4.0.
		bootstrapSpinner = new JToolTippedSpinner(new SpinnerNumberModel(10000, 10000, 10000000, 1000));
		// Coverage percent runs 5 to 100 with default 95, meaning a position is used for p-values
		// when at least 95% of the Locations cover it.
		minimalSeqCoverageToIncludeInPvalCalcsSpinner = new JToolTippedSpinner(new SpinnerNumberModel(95, 5, 100, 1));
		minPercentOfMaxLODtoShowOnYAxis = new JToolTippedSpinner(new SpinnerNumberModel(0, 0, 90, 1));
		// Smoothing span in base pairs, 1 to 10,000; at or below a motif's width the tooltip says
		// no smoothing happens.
		smoothingSpanSpinner = new JToolTippedSpinner(new SpinnerNumberModel(1, 1, 10000, 1));
		// Plot width 250 to 2000 and height 100 to 1000 pixels; a single plot is therefore at most
		// 2,000,000 pixels against the 20,000,000 total cap in attemptToFinalize.
		widthSpinner = new JToolTippedSpinner(new SpinnerNumberModel(970, 250, 2000, 1));
		heightSpinner = new JToolTippedSpinner(new SpinnerNumberModel(300, 100, 1000, 1));
		// The score cutoff uses a double model, 0.0 to 10.0 in steps of 0.1, so its value is read
		// as a Double; the flank is an integer from 20 to 10,000 bp in steps of 10.
		scoreCutoffSpinner = new JToolTippedSpinner(new SpinnerNumberModel(3.0, 0.0, 10.0, 0.1));
		flankToExamineSpinner = new JToolTippedSpinner(new SpinnerNumberModel(200, 20, 10000, 10));
		
		this.resultTable = new MotifDistributionTable();
		
		initTooltips();
		initListeners();
		initSettings();
		initLayout();
	}

	/**
	 * Builds three tabs in a fixed order, Main Settings, Additional Settings and Results Display,
	 * so the results tab is index 2; setBackgroundAt, setToolTipTextAt and the tab switch in
	 * attemptToFinalize all rely on that index.
	 */
	public void initLayout(){
		setLayout(new BorderLayout());
		JPanel selectionPanel = new JPanel();
		selectionPanel.setLayout(new BoxLayout(selectionPanel, BoxLayout.Y_AXIS));
		
		JPanel ssComboPanel = GuiUtilityMethods.getComboPanel(seqSetCombo, "Select Sequence Set");
		// The Location Set box also carries the background-frequency checkbox, since that option
		// decides where attemptToFinalize takes the frequencies from.
		JPanel outerLsPanel = GuiUtilityMethods.getBasicBoxLayoutPanel("Select Location Set to Scan");
		JPanel lsComboPanel = GuiUtilityMethods.getComboPanelWithSearch(ls2ssCombo, null);
		outerLsPanel.add(lsComboPanel);
		outerLsPanel.add(GuiUtilityMethods.leftAlignUsingBoxLayout(checkBoxUseLocationSetBG) );
		outerLsPanel.add(Box.createVerticalGlue());
		
		JPanel motifComboPanel = new JPanel();
		motifComboPanel.setLayout(new BoxLayout(motifComboPanel, BoxLayout.PAGE_AXIS));
		motifComboPanel.setBorder(GuiUtilityMethods.getTitledBorder("Select Primary Motif", GuiUtilityMethods.TITLED_BORDER_COLOR));
		motifComboPanel.setMaximumSize(new Dimension(DefaultSettings.DEFAULT_MAX_MENU_WIDTH, 20));
		motifComboPanel.add(GuiUtilityMethods.getComboPanelWithSearchSelectButton(motifCombo, null));
		
		motifComboPanel.add(Box.createVerticalStrut(2));
		motifComboPanel.add(GuiUtilityMethods.leftAlignUsingBoxLayout(scoreCutoffSpinner, " Select Motif score cutoff for scan"));
		motifComboPanel.add(Box.createVerticalStrut(2));
		// The flank value is passed to MotifScanTask as the distance searched on each side of
		// every primary hit's midpoint.
		motifComboPanel.add(GuiUtilityMethods.leftAlignUsingBoxLayout(flankToExamineSpinner, " Select distance from primary Motif midpoint to search for query Motifs"));

		selectionPanel.add(ssComboPanel);
		selectionPanel.add(outerLsPanel);
		selectionPanel.add(motifComboPanel);

		ssComboPanel.setToolTipText(GuiUtilityMethods.wrapTextWithNewLine("<html>The selected <b>Sequence Set</b> determines which <b>Location Set</b>s are displayed in the pull-down menu below.",100, "<br>"));
		lsComboPanel.setToolTipText(GuiUtilityMethods.wrapTextWithNewLine("<html>The selected <b>Location Set</b> will be scanned using the  primary <b>Motif</b> selected in the pull-down menu below.",100, "<br>"));
		motifComboPanel.setToolTipText(GuiUtilityMethods.wrapTextWithNewLine("<html>Each occurrence (greater than or equal to the <b>Motif</b> score cutoff) of the primary <b>Motif</b> in the <b>Location Set</b> selected above will serve as the center of a region (extended with flank size entered below) that will be scanned by the query <b>Motif</b>s selected in the table below.",100, "<br>"));

		
		JPanel motifPanel = new JPanel();
		motifPanel.setLayout(new BorderLayout());
		motifPanel.setBackground(new Color(255,255,200));
		motifPanel.setBorder(GuiUtilityMethods.getTitledBorder("Select Query Motif(s)"));
		
		// The table sits in a scroll pane with a dark viewport and the search/select buttons below
		// it, making up the query-motif block of the first tab.
		JScrollPane motifScroll = new JScrollPane(motifSelectionTable);
		motifScroll.getViewport().setBackground(Color.DARK_GRAY);
		motifScroll.getViewport().setOpaque(true);
		motifScroll.setBorder(new CompoundBorder(new LineBorder(Color.BLACK),new BevelBorder(BevelBorder.RAISED)) );
		motifPanel.add(motifScroll, BorderLayout.CENTER);
		motifPanel.add(motifButtons, BorderLayout.SOUTH);
		selectionPanel.add(motifPanel);
		motifPanel.setToolTipText("<html>Each selected <b>Motif</b> will be scanned against the regions defined by the occurrences of the primary <b>Motif</b> selected above.");
		JPanel outerSelectionPanel = new JPanel(new BorderLayout());
		outerSelectionPanel.add(selectionPanel, BorderLayout.CENTER);
		
		tabPane.addTab("Main Settings", outerSelectionPanel);
		
		JPanel extraSelectionPanel = GuiUtilityMethods.getBasicBoxLayoutPanel();
		JPanel smoothSettings = GuiUtilityMethods.getBasicBoxLayoutPanel("Smoothing settings");
		smoothSettings.add(GuiUtilityMethods.leftAlignUsingBoxLayout(BoxLayout.PAGE_AXIS, smoothingSpanSpinner, " Smoothing span (bp)") );
		smoothSettings.add(Box.createVerticalStrut(2));
		smoothSettings.add(GuiUtilityMethods.leftAlignUsingBoxLayout(includePartialOverlapsCheckbox) );
		includePartialOverlapsCheckbox.setToolTipText(GuiUtilityMethods.wrapTextWithNewLine("<html>(Not recommended.) When the smoothing span covers a range that only partially includes a <b>Location</b>, the <b>Location</b> is ignored unless this box is checked.",100, "<br>"));
		extraSelectionPanel.add( smoothSettings);
		smoothSettings.setToolTipText(GuiUtilityMethods.wrapTextWithNewLine("<html>Looking at positional effects on a per-motif-window basis is typically too fine grained to spot trends."
				+ "  Thus, it is typically desirable to consider the highest <b>Motif</b> score among all the windows within a smoothing span that surrounds the central window."
				+ "  This panel allows you to set the width in base pairs of this span (if it is equal to or below the width of a motif, no smoothing occurs)."
				+ "  Note that smoothing settings have no influence on the p-value calculation.",100, "<br>"));

		JPanel moreSettings = GuiUtilityMethods.getBasicBoxLayoutPanel("Additional settings");
		
		// Bootstrap, coverage, y-axis floor and the overlap mask are grouped here; only the
		// bootstrap count and coverage feed the p-value test directly, while the mask is passed as
		// an excluded width.
		JPanel bootstrapPanel = GuiUtilityMethods.leftAlignUsingBoxLayout(BoxLayout.PAGE_AXIS, bootstrapSpinner, " Number of bootstrap simulations");
		bootstrapPanel.setToolTipText(GuiUtilityMethods.wrapTextWithNewLine("<html>(NOTE: default is low for speed!.)  The p-values (displayed as -log10 transformed) are calculated by comparing the uniformity of the position distribution of motif hits against randomly sampled distributions."
				+ "  This settings dictates the number of simulations conducted, and therefore influences the calculation speed and the maximum value of the transformed p-value.",100, "<br>"));
		JPanel pvalPanel = GuiUtilityMethods.leftAlignUsingBoxLayout(BoxLayout.PAGE_AXIS, minimalSeqCoverageToIncludeInPvalCalcsSpinner, " Minimum coverage (%) to include window in p-value calculations");
		pvalPanel.setToolTipText(GuiUtilityMethods.wrapTextWithNewLine("<html>The default p-value calculation considers only those x-axis positions in which at least 95% of the <b>Location</b>s overlap the motif scan window.  For positions with less than 100% coverage, the algorithm uses a conservative"
				+ " approach  that assumes that all unscored windows yielded a uniformly distributed motif hit frequency equal to the frequency observed in all of the scored windows.",100, "<br>"));
		maskOverlapFromPValueCalculationCheckbox.setToolTipText(GuiUtilityMethods.wrapTextWithNewLine("<html>Typically the region in which the query motif overlaps with the primary motif at the center of each sequence will give a skewed score distribution that is not biologically interesting.  "
				+ "If this box is checked, the region of overlap (represented by a light gray shading on the x-axis legend) is ignored during analysis of non-uniform distribution (and the motif occurrences within the region are not included in the hit tally).",100, "<br>"));
		JPanel minYAxisPanel = GuiUtilityMethods.leftAlignUsingBoxLayout(BoxLayout.PAGE_AXIS, minPercentOfMaxLODtoShowOnYAxis, " Minimum y-axis value (in terms of % of maximum motif score)");
		minYAxisPanel.setToolTipText(GuiUtilityMethods.wrapTextWithNewLine("<html>By the default (0%), the <b>Motif</b> score at the bottom of the y-axis for each plot is zero.  This setting provides the option to raise this value such that the y-axis only covers values ranging from the maximum score to the entered percentage of the maximum score.",100, "<br>"));

		moreSettings.add(bootstrapPanel);
		moreSettings.add(Box.createVerticalStrut(3));
		moreSettings.add(pvalPanel);
		moreSettings.add(Box.createVerticalStrut(3));
		moreSettings.add(minYAxisPanel);
		moreSettings.add(Box.createVerticalStrut(3));
		moreSettings.add( GuiUtilityMethods.leftAlignUsingBoxLayout(maskOverlapFromPValueCalculationCheckbox));

		extraSelectionPanel.add( moreSettings  );

		JPanel colorPanel = GuiUtilityMethods.getBasicBoxLayoutPanel("Adjust plot colors");
		// The color panel shows a row of labels above the six color buttons, then the scheme combo
		// with its enabling checkbox, then the rare-motif scale option.
		colorPanel.add(getColorPanel());
		JPanel comboPanel = GuiUtilityMethods.getInternalComboPanel(checkBoxUseColorScheme, colorCombo.getJComboBox(), "Pre-defined color schemes");
		colorPanel.add(comboPanel);
		
		JPanel colorCB = GuiUtilityMethods.leftAlignUsingBoxLayout(adjustColorScaleCheckbox);
		colorCB.setToolTipText(GuiUtilityMethods.wrapTextWithNewLine("<html>Check this box if you expect occurrences of your <b>Motif</b> to be rare.  In such cases, the color range of interest is from ~80%-100%,"
				+ " so the color scale is shifted upwards to emphasize that span.",100, "<br>"));
		colorPanel.add(colorCB);
		
		extraSelectionPanel.add(colorPanel);
		
		JPanel dimPanel = GuiUtilityMethods.getBasicBoxLayoutPanel("Adjust plot dimensions");
		dimPanel.add(GuiUtilityMethods.leftAlignUsingBoxLayout(BoxLayout.PAGE_AXIS, widthSpinner, " width (pixels)") );
		dimPanel.add(Box.createVerticalStrut(5));
		dimPanel.add(GuiUtilityMethods.leftAlignUsingBoxLayout(BoxLayout.PAGE_AXIS, heightSpinner, " height (pixels)") );
		extraSelectionPanel.add(dimPanel);
		
		extraSelectionPanel.add( Box.createVerticalGlue() );
		tabPane.addTab("Additional Settings", extraSelectionPanel );

		// The results tab holds the graph table with Clear Table and Save beside each other in a
		// single row below it.
		JPanel resultsPanel = new JPanel(new BorderLayout());
		JScrollPane tableScroll = new JScrollPane(resultTable);
		resultsPanel.add(tableScroll, BorderLayout.CENTER);
		JPanel rButPanel = new JPanel(new GridLayout(1,2));
		
		rButPanel.add(clearTableButton);
		rButPanel.add(saveToImageButton);
		rButPanel.setBorder( new LineBorder(Color.BLACK, 2, true) );
		rButPanel.setBackground(Color.BLACK);
		
		resultsPanel.add(rButPanel,BorderLayout.SOUTH );
		tabPane.addTab("Results Display", resultsPanel );

		// Index 2 is the Results Display tab added just above; the highlight only works because
		// exactly three tabs exist by this point.
		tabPane.setBackgroundAt(2, Color.YELLOW);
		
		clearTableButton.setToolTipText("Remove all plots from the table.");
		saveToImageButton.setToolTipText(GuiUtilityMethods.wrapTextWithNewLine("<html>Save each plot to a separate 'png' file.  "
				+ "You will be prompted for the destination directory and the file name prefix.",100, "<br>"));
		
		// GO, abort and exit sit in one row under the tabs, with the progress ribbon below
		// everything.
		JPanel buttonPanel = new JPanel(new GridLayout(1,3));
		buttonPanel.add(submitButton);
		buttonPanel.add(abortButton);
		buttonPanel.add(cancelButton);
		
		JPanel outer = new JPanel(new BorderLayout());
		outer.add(tabPane, BorderLayout.CENTER);
		outer.add(buttonPanel, BorderLayout.SOUTH);
		
		add(outer, BorderLayout.CENTER);
		add(ribbon, BorderLayout.SOUTH);
		
		String tt = "<html><hr><h3>Results Tab</h3><hr>"
				+ "<h4>X-AXIS</h4>"
				+ "The x-axis represents the positional distribution of <b>Motif</b> occurrences relative to the primary motif.<br>"
				+ "The distance is calculated from the center of the <b>Motif</b>s, and the light gray box on the axis represents<br>"
				+ "the region of overlap between the two <b>Motif</b>s, and the dark gray box represents the span of<br>"
				+ "the primary <b>Motif</b>.  "
				+ "<h4>Y-AXIS</h4>"
				+ "The y-axis represents the <b>Motif</b> score cutoff.  For the line (see below), the y-axis represents the percentage<br> of total submitted sequences included."
				+ "<h4>COLORS</h4>"
				+ "The color scale represents the cumulative distribution of motif hits relative to score.<br>"
				+ "For example, at a given (x,y) coordinate in the plot, the color indicates the percentage of sequences <br>"
				+ "that had a score at that x-axis position that was less than or equal to the score value at<br>"
				+ "that y-axis position."
				+ "<h4>LINE</h4>"
				+ "The line represents the percentage of sequences that extended to that position offset.  It is<br>"
				+ "important to note that p-values are only calculated for the region that includes ALL of the<br>"
				+ "sequences (i.e. 100% on the y-axis) unless you choose otherwise in the <i>Additional Settings</i> tab.<br>"
				+ "(The value will only fall below 100% if one or more motif hits were at the edge of a <b>Sequence</b>.)"
				+ "<h4>P-VALUES</h4>"
				+ "Once the plot is finished drawing, a bootstrapped chi-squared goodness of fit test is used<br>"
				+ "to check for non-uniformity in distribution of <b>Motif</b> hits at the cutoff levels equal to 50%, 60%, 70%,<br> 80%, "
				+ "90%, and 100% of the maximum score.  The -log10-transformed p-value is displayed when for<br> each cutoff when the "
				+ "calculation is completed.  The number of motif hits at each cutoff is also provided<br>"
				+ "(this tally does not include the region of overlap between primary and query motif if you have<br>"
				+ "selected to exclude this region from the test for non-uniform distribution).";
		// The long HTML help text goes on the results tab itself, so it shows when hovering over
		// that tab header.
		tabPane.setToolTipTextAt(2, tt);
		
	}
	
	public void initTooltips(){
		submitButton.setToolTipText("Start scan");
		cancelButton.setToolTipText("Exit utility");
		abortButton.setToolTipText("Cancels current scan");
	}
	
	/**
	 * Wires buttons, combos and checkboxes; the color scheme is applied through two paths that end
	 * in the same six setBackground calls.
	 */
	public void initListeners(){
		cancelButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent event) {
				// Running workers are cancelled before the window closes so they do not keep
				// updating a closed panel.
				cancelExistingTasks();
				GuiUtilityMethods.closeFrame(MotifVersusMotifDistributionUtility.this);
			}
		});
		
		submitButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent event) {
				attemptToFinalize();
			}
		});

		abortButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent event) {
				cancelExistingTasks();
			}
		});
		
		motifSelectionTable.hookUpButtonPanel(motifButtons);

		// Registers the conditional combo with the Sequence Set combo, so the Location Set choices
		// follow the chosen Sequence Set.
		seqSetCombo.addListener(ls2ssCombo);
		

		colorCombo.addListener(new SelectionListener<FiveColorScheme>() {
			public void newSelection(FiveColorScheme cs) {
				// If scheme use is off, ticking the checkbox fires its ItemListener, which copies
				// the current scheme into the buttons; if it is already on, the colors are copied
				// here directly.
				if(checkBoxUseColorScheme.isSelected() == false){
					checkBoxUseColorScheme.setSelected(true);
				}else{
					c1button.setBackground(cs.getC1());
					c2button.setBackground(cs.getC2());
					c3button.setBackground(cs.getC3());
					c4button.setBackground(cs.getC4());
					c5button.setBackground(cs.getC5());
					lineColorButton.setBackground(cs.getLineColor());
				}
			}});

		checkBoxUseColorScheme.addItemListener(new ItemListener(){
			public void itemStateChanged(ItemEvent e) {
				// Only the change to selected applies a scheme; unticking leaves the current
				// button colors as they are, which is how hand-picked colors survive.
				if(checkBoxUseColorScheme.isSelected()){
					FiveColorScheme cs = colorCombo.getCurrentSelectedObject();
					c1button.setBackground(cs.getC1());
					c2button.setBackground(cs.getC2());
					c3button.setBackground(cs.getC3());
					c4button.setBackground(cs.getC4());
					c5button.setBackground(cs.getC5());
					lineColorButton.setBackground(cs.getLineColor());
				}
			}
		});

		motifCombo.addListener(new SelectionListener<ScorableSeq>() {
			public void newSelection(ScorableSeq motif) {
				// A motif with a stored preferred cutoff overwrites the score cutoff spinner;
				// motifs without one leave the previous cutoff in place.
				if(motif.getOptionalAnnotation().getOptionalPreferredCutoff() != null){
					scoreCutoffSpinner.setValue( motif.getOptionalAnnotation().getOptionalPreferredCutoff() );
				}
			}});
		
		clearTableButton.addActionListener(new ActionListener() {
			
			public void actionPerformed(ActionEvent e) {
				// Clearing also cancels any running worker; its graphs are gone from the table, so
				// only the task is left to stop.
				resultTable.getCoreModel().clearGraphs();
				cancelExistingTasks();
				updateButtons();
			}
		});
		
		saveToImageButton.addActionListener(new ActionListener() {
			
			public void actionPerformed(ActionEvent e) {
				// Does nothing when there are no graphs; otherwise asks for a directory and a
				// prefix, picks every file name first and then writes the PNGs in table order.
				List<DistributionGraph> graphs = resultTable.getCoreModel().getGraphs();
				if(graphs.isEmpty()) return;
				JFileChooser fc = new MyFileChooser();
				fc.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
				int rVal = fc.showSaveDialog(MotifVersusMotifDistributionUtility.this);
				if(rVal == JFileChooser.APPROVE_OPTION){
					File destinationDir = fc.getSelectedFile();
					// The chooser may return a path that does not exist or is not a folder, so
					// both are checked before any file is planned.
					if(destinationDir == null || destinationDir.exists() == false || destinationDir.isDirectory() == false){
						JOptionPane.showMessageDialog(MotifVersusMotifDistributionUtility.this, "Could not find directory?", "", JOptionPane.ERROR_MESSAGE);
						return;
					}
					String s = (String) JOptionPane.showInputDialog(MotifVersusMotifDistributionUtility.this, "Enter the desired file prefix:\n"
							+ "(final name: 'PREFIX_####.png')", "", JOptionPane.PLAIN_MESSAGE, null, null, "PLOT");
					// A null result means the prefix dialog was cancelled; an empty prefix is
					// allowed and drops the prefix and underscore from the name.
					if(s == null) return;
					
					List<File> validFiles = new ArrayList<File>();
					NumberFormat formatter = new DecimalFormat("0000");
					int num=0;
					// Names are numbered from 1 and padded to four digits; with prefix PLOT the
					// third graph becomes PLOT_0003.png, or PLOT_0003.2.png, PLOT_0003.3.png and
					// so on if earlier names already exist.
					for(DistributionGraph graph: graphs){
						num++;
						StringBuilder sb = new StringBuilder();
						if(s.isEmpty() == false){
							sb.append(s);
							sb.append("_");
						}
						sb.append(formatter.format(num));
						String base = sb.toString();
						//we will try to save the file without an index first...
						File f = new File(destinationDir + File.separator + base + ".png");
						int x=2;
						while(f.exists()){
							f = new File(destinationDir + File.separator + base + "." + x + ".png");
							x++;
						}
						validFiles.add(f);
					}
					int i=0;
					// Writes one file per graph, advancing only after a successful write; the
					// first IOException shows an error and stops, leaving files already written in
					// place.
					while(i < graphs.size()){
						File f = validFiles.get(i);
						DistributionGraph graph = graphs.get(i);
						try {
							ImageIO.write(graph.getGraph(), "png", f);
							i++;
						} catch (IOException e1) {
							JOptionPane.showMessageDialog(MotifVersusMotifDistributionUtility.this, "File Error!\n" + e1.getMessage(), "", JOptionPane.ERROR_MESSAGE);
							e1.printStackTrace();
							return;
						}
					}
					// The message is plural only when more than one file was planned, e.g. one
					// graph gives "File saved".
					String msg = validFiles.size() > 1 ? "Files saved." : "File saved";
					// On Windows the user is offered to open the folder in Explorer; any failure
					// to launch it ends in an error dialog instead of an exception.
					if (System.getProperty("os.name").startsWith("Windows")) {
						String[] options = {"Yes", "No"};
						int n = JOptionPane.showOptionDialog(MotifVersusMotifDistributionUtility.this.getRootPane(), msg + " Open Folder?", "", 
								JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE, null, options, options[1]);
						if(n == JOptionPane.YES_OPTION){
							boolean success = false;
							try {
								Runtime.getRuntime().exec(new String[]{"explorer.exe", destinationDir.getPath()});
								success = true;
							} catch (Exception e1) {
								e1.printStackTrace();
							}
							if(success == false){
								JOptionPane.showMessageDialog(MotifVersusMotifDistributionUtility.this, "Could not open folder.", "", JOptionPane.ERROR_MESSAGE);
							}
						}
					}else{
						JOptionPane.showMessageDialog(MotifVersusMotifDistributionUtility.this, msg, "", JOptionPane.INFORMATION_MESSAGE);
					}
					
				}
			}
		});
	}

	/**
	 * Applies start state: GO and exit on, abort and save off, the preferred Sequence Set if one
	 * is stored or else the first, first motif and scheme, and both the Location Set background
	 * and overlap mask ticked.
	 */
	public void initSettings(){
		buttonsEnabled(true, true, false);
		saveToImageButton.setEnabled(false);
		SequenceSet ss = GlobalSettings.getInstance().getPreferredSequenceSet();
		if(ss != null){
			seqSetCombo.setObjectAsSelected(ss);
		}else{
			seqSetCombo.setFirstObjectAsSelected();
		}
		
		motifCombo.setFirstObjectAsSelected();
		colorCombo.setFirstObjectAsSelected();
		ribbon.setText(" Choose one or more Motifs and Location Sets and press 'GO' to start the analysis.");
		checkBoxUseLocationSetBG.setSelected(true);
		maskOverlapFromPValueCalculationCheckbox.setSelected(true);

	}

	/**
	 * Common end of every scan path, whether it succeeded, failed, found nothing or was cancelled;
	 * it clears the busy flag, stops the ribbon, lets the parent dialog close again and recomputes
	 * the buttons.
	 */
	private void searchEnded(){
		searchInProgress = false;
		ribbon.setProgressEnabled(false);
		GuiUtilityMethods.enableCloseOfParentalJDialog(this);
		updateButtons();
	}
	
	/**
	 * GO needs no scan running and a Location Set selected; Save needs no scan running and at
	 * least one graph; exit stays enabled in every state.
	 */
	private void updateButtons(){				
		boolean enableAbort = searchInProgress;
		boolean enableSubmit = !searchInProgress && ls2ssCombo.getCurrentSelectedObject() != null;
		saveToImageButton.setEnabled(!searchInProgress && resultTable.getCoreModel().getGraphs().isEmpty() == false);
		buttonsEnabled(enableSubmit, true, enableAbort);
	}
	
	/**
	 * Cancels the current task, if possible
	 */
	private void cancelExistingTasks() {
		// cancel(false) does not interrupt a running worker; each task's DONE listener still
		// fires, sees isCancelled or its own status, and calls searchEnded.
		if(currentMotifScanTask != null) currentMotifScanTask.cancel(false);
		if(currentTask!= null) currentTask.cancel(false);
	}

	private void buttonsEnabled(boolean enableSubmit, boolean enableCancel, boolean enableAbort) {
		cancelButton.setEnabled(enableCancel);
		submitButton.setEnabled(enableSubmit);
		abortButton.setEnabled(enableAbort);
	}

	/**
	 * Validates the settings, scans the selected Location Set for the primary motif and then
	 * profiles the query motifs around each hit.
	 */
	public void attemptToFinalize(){
		SoundController.getInstance().playClick1();
		buttonsEnabled(false,false,false);
		boolean includePartialOverlaps = includePartialOverlapsCheckbox.isSelected();
		boolean useLocationSetBackground = checkBoxUseLocationSetBG.isSelected();
		int smoothingSpan = (Integer) smoothingSpanSpinner.getValue();
		LocationSet selectedLocationSet = ls2ssCombo.getCurrentSelectedObject();
		int plotWidth = (Integer) widthSpinner.getValue();
		int plotHeight = (Integer) heightSpinner.getValue();
		
		
		int numBootsrapSimulations = (Integer) bootstrapSpinner.getValue();
		int minCoverageForPval = (Integer) minimalSeqCoverageToIncludeInPvalCalcsSpinner.getValue();
		
		PlotColors colors = getCurrentPlotColors();

		ScorableSeq temp = motifCombo.getCurrentSelectedObject();
		// The primary motif and each query motif are taken through getCopy, and the background
		// frequencies below are applied to these results rather than to what the combo and table
		// hand out.
		ScorableSeq primaryMotif = temp == null ? temp : temp.getCopy();
		
		List<ScorableSeq> origMotifs = motifSelectionTable.getCoreModel().getCurrentlySelectedAndVisibleMotifs();

		List<ScorableSeq> selectedMotifs = new ArrayList<ScorableSeq>( );
		for(ScorableSeq m: origMotifs){
			selectedMotifs.add( m.getCopy() );
		}
		// Query motifs are sorted by name, so the graphs and saved file numbers follow
		// alphabetical motif order.
		MotifUtilities.sortByName(selectedMotifs);
		
		double[] bg = null;
		if(selectedLocationSet != null){
			if(useLocationSetBackground){
				try {
					// A pseudo Location Set covers the whole Sequence Set, so its frequencies come
					// from the Sequence Set query; a real Location Set has its own query.
					if(globalLocSets.contains( selectedLocationSet )){
						bg = DatabaseFetcher.getInstance().sequenceSet_GET_BG_FREQ(selectedLocationSet.getSequenceSet());	
					}else{
						bg = DatabaseFetcher.getInstance().locationSet_GET_BG_FREQ(selectedLocationSet);
					}
				} catch (SQLException e) {
					// A database failure is reported and the scan is not started.
					e.printStackTrace();
					JOptionPane.showMessageDialog(MotifVersusMotifDistributionUtility.this, "Could not load background frequencies.\n" + e.getMessage(), "", JOptionPane.ERROR_MESSAGE);
					buttonsEnabled(true, true, false);
					return;
				}
			}else{
				// With the checkbox off, the preferred frequencies stored for the Sequence Set are
				// used instead of a database lookup.
				bg = GlobalSettings.getInstance().getPreferredBGFrequencies(selectedLocationSet.getSequenceSet());
			}
			// Any missing background falls back to uniform frequencies of 0.25 for each of the
			// four bases before LOD scores are updated.
			if(bg == null) bg = new double[]{0.25,0.25,0.25,0.25};
			MotifUtilities.applyBGFreqsAndUpdateLODwhereAppropriate(bg, selectedMotifs, false);
			
			// Only a SequenceMotif primary gets its background updated here; other ScorableSeq
			// kinds keep their scoring as copied.
			if(primaryMotif != null && primaryMotif instanceof SequenceMotif){
				((SequenceMotif)primaryMotif).setCurrentBackgroundFrequenciesAndUpdateLOD(bg);
			}
		}
			
			// The long cast keeps the product from overflowing int; five query motifs at 970 by
			// 300 add 1,455,000 pixels, plus every graph already in the table, against a
			// 20,000,000 cap.
			long pixNumber = (long) plotWidth * plotHeight * selectedMotifs.size();
			List<DistributionGraph> graphs = resultTable.getCoreModel().getGraphs();
			for (DistributionGraph graph : graphs) {
				pixNumber += graph.getNumberPixels();
			}
			boolean error = false;
			// All failed checks are gathered into one HTML list so the user sees every problem in
			// a single dialog.
			String errMessage = "<html><b>Missing parameter(s):<ul>";
			if(pixNumber > 20000000){
				error = true;
				if(graphs.isEmpty()){
					errMessage += "<li>Too much data... reduce number of motifs and/or plot size";
				}else{
					errMessage += "<li>Too much data... reduce number of motifs, plot size, and/or clear table";
				}
			}
			if(primaryMotif == null){
				error = true;
				errMessage += "<li>No primary Motif selected";
			}
			if(selectedMotifs.isEmpty()){
				error = true;
				errMessage += "<li>No query Motifs selected";
			}
			
			if(selectedLocationSet == null){
				error = true;
				errMessage += "<li>No Location Set selected";
			}

			
			// A modal dialog shows the list, then GO and exit are re-enabled and no task starts.
			if(error){
				
				JOptionPane optionPane = new JOptionPane();
			     optionPane.setMessage(errMessage);
			     optionPane.setMessageType(JOptionPane.INFORMATION_MESSAGE);
			     JDialog dialog = optionPane.createDialog(MotifVersusMotifDistributionUtility.this.getRootPane(), "");
			     dialog.setVisible(true);
				
				buttonsEnabled(true, true, false);
				return;
			}
		
		// From here a scan is running: the ribbon spins indeterminately, closing the parent dialog
		// is blocked and the results tab is brought forward.
		searchInProgress = true;
		ribbon.setProgressEnabled(true);
		ribbon.setProgress(0);
		ribbon.setIndeterminate(true);
		updateButtons();
		GuiUtilityMethods.disableCloseOfParentalJDialog(this);
		saveToImageButton.setEnabled(false);
		tabPane.setSelectedIndex(2);
		
		int MAX_NUMBER_HITS = 1000000;
		
		// A null Location Set tells the scan task to cover the whole Sequence Set, which is how a
		// pseudo set is passed on.
		LocationSet ls = globalLocSets.contains(selectedLocationSet) ? null : selectedLocationSet;
		final MotifScanTask msTask = new MotifScanTask(selectedLocationSet.getSequenceSet(), ls, primaryMotif, (Integer)flankToExamineSpinner.getValue(), MAX_NUMBER_HITS, (Double) scoreCutoffSpinner.getValue() );
		// Stored so abort, close and clear can reach the scan while it runs.
		currentMotifScanTask = msTask; //needed if the task is cancelled
		
		
		final int minYaxisMotifScore = (Integer) minPercentOfMaxLODtoShowOnYAxis.getValue();
		ribbon.setText(" Fetching and refining sequence...");
		SoundController.getInstance().playClick1();
		
		msTask.addPropertyChangeListener(new PropertyChangeListener(){
			
			public void propertyChange(PropertyChangeEvent evt) {
				// Only the DONE state matters here; other state changes pass through without
				// action.
				if (evt.getNewValue() == SwingWorker.StateValue.DONE) {
					ribbon.setIndeterminate(false);
					
					currentMotifScanTask = null;
					
					if (msTask.isCancelled() == false) {
						try {
							// get() returns the primary-motif hits; an empty list ends the run, up
							// to MAX_NUMBER_HITS hits go on to profiling, and more ends it with a
							// message.
							List<Location> locs = msTask.get();
							if(locs.isEmpty()){
								JOptionPane.showMessageDialog(MotifVersusMotifDistributionUtility.this, "No motif hits.");
								searchEnded();
							}else if(locs.size() <= MAX_NUMBER_HITS){
								ribbon.setText(" Found " + locs.size() + " motif matches");
								motifScanRequested( selectedLocationSet,  locs,primaryMotif,selectedMotifs,
										RelativeStrand.BothStrands,  minCoverageForPval, numBootsrapSimulations, includePartialOverlaps,
										smoothingSpan, DistributionOffsetType.Middle, colors, plotWidth, plotHeight,maskOverlapFromPValueCalculationCheckbox.isSelected(), minYaxisMotifScore);
							}else{
								JOptionPane.showMessageDialog(MotifVersusMotifDistributionUtility.this, "Too many motif hits (max. " + NumberFormat.getInstance().format(MAX_NUMBER_HITS) + ")");
								searchEnded();
									return;
							}
				               
						} catch (Exception e) {
							String msg = e.getMessage();
							// The greedy pattern strips everything up to the last "ption:" and its
							// spaces, so "java.sql.SQLException: timeout" becomes "timeout"; a
							// message-less exception shows "Error!" and prints its stack trace.
							msg = msg != null ? msg.replaceAll("^.*ption:\\s*", "") : "Error!";
							if(e.getMessage() == null){
								e.printStackTrace();
							}
							
							JOptionPane.showMessageDialog(MotifVersusMotifDistributionUtility.this, msg);
							ribbon.setText(" Scan aborted.");
							searchEnded();
							return;
						} 
					} else {
						ribbon.setText(" Cancelled...");
						searchEnded();
					}
				}
			}});
		msTask.execute();
	}

	/**
	 * Second stage: turns the primary hits into a profile task over all query motifs, makes one
	 * graph per motif ahead of time so the task can stream into them, and sets p-values on each
	 * graph once the task finishes.
	 */
	private void motifScanRequested(LocationSet selectedLocationSet, List<Location> locations, ScorableSeq primaryMotif, List<ScorableSeq> selectedMotifs,  RelativeStrand strand, 
			int minCoverageForPVal, int numBootstrapSimulations, boolean includePartialOverlaps, int smoothingSpan, 
			DistributionOffsetType selectedDot, PlotColors colors, int width, int height, boolean excludeMotifOverlapFromPvalues,
			int minYaxisMotifScore){
		// The smallest possible bootstrap p-value is 1/(n+1); for n = 10,000 this gives
		// -log10(1/10001), about 4.00004, rounded to 4.0.
		double maxPval = MathUtils.round(-Math.log10(1/((double)numBootstrapSimulations+1)), 2);
		String baseText = " Scanning " + selectedLocationSet + " using " + selectedMotifs.size() + " motif(s): ";
		ribbon.setText(baseText);
		
		Integer optionalExclude = null;
		// When masking is on, the primary motif's length is passed as the region to leave out of
		// the p-value test; otherwise null leaves nothing out.
		if(excludeMotifOverlapFromPvalues){
			optionalExclude = primaryMotif.getLength();
		}
		
		// Both strand flags are derived from one enum: BothStrands sets both true, TopStrand turns
		// off the bottom strand and BottomStrand turns off the top; the graph margin is taken off
		// the width first.
		final MotifDistributionProfileTask task = new MotifDistributionProfileTask(
				selectedLocationSet, 
				locations.toArray(new Location[locations.size()]), 
				selectedMotifs.toArray(new ScorableSeq[selectedMotifs.size()]), 
				numBootstrapSimulations, 
				minCoverageForPVal, 
				strand != RelativeStrand.BottomStrand, 
				strand != RelativeStrand.TopStrand, 
				includePartialOverlaps, smoothingSpan, selectedDot, width - DistributionGraph.getMarginSize(), optionalExclude, baseText);

		
		Map<ScorableSeq, DistributionGraph> motif2graph = new HashMap<ScorableSeq, DistributionGraph>();
		Double spanOfPrimary = (primaryMotif.getLength()/2d);
		for(ScorableSeq m: selectedMotifs){
			// Centers closer than half of each motif's length combined minus one overlap; a 10 bp
			// primary and an 8 bp query give 5 + 4 - 1 = 8, and the primary half-width 5 is passed
			// alongside.
			Double overlapBroad = spanOfPrimary + m.getLength()/2d - 1;
			DistributionGraph graph = new DistributionGraph(m, selectedLocationSet, selectedDot, width, height, smoothingSpan, 
					locations.size(), colors, new Double[]{overlapBroad, spanOfPrimary} , primaryMotif.getName() + " vs ", minYaxisMotifScore);
			motif2graph.put(m, graph);
			task.addListenerForMotif(graph, m);
			// Graphs join the table before the task starts, so they appear at once and fill in as
			// the task reports to each one.
			resultTable.getCoreModel().addGraph(graph);
		}

		task.addPropertyChangeListener(new PropertyChangeListener(){
			
			public void propertyChange(PropertyChangeEvent evt) {
				// Progress events move the ribbon bar, status reports replace the ribbon text, and
				// the DONE state handles the result.
				if ("progress".equals( evt.getPropertyName() ) ) {
					ribbon.setProgress( (Integer) evt.getNewValue());
				}else if( MotifFinderTask.STATUS_REPORT.equals(evt.getPropertyName()) ){
					ribbon.setText(evt.getNewValue().toString());
				}else if (evt.getNewValue() == SwingWorker.StateValue.DONE) {
					
					// A task that refused the search area for exceeding 100,000,000 bases reports
					// that instead of p-values, and its graphs stay in the table.
					if(task.isTooManyBases()){
						JOptionPane.showMessageDialog(MotifVersusMotifDistributionUtility.this, "Search area covers too many bases (max 100,000,000)", "", JOptionPane.ERROR_MESSAGE);
						ribbon.setText(" Cancelled...");
					}else{
						ribbon.setText(" Scan complete!");
						for(ScorableSeq m: motif2graph.keySet()){
							// Each graph gets the maximum -log10 p-value together with the task's
							// p-values and hit counts for its motif, which may be absent if the
							// task did not produce them.
							motif2graph.get(m).setPValues(maxPval, task.getPvaluesIfAvailable(m), task.getNumHitsIfAvailable(m) );
						}
					}
					searchEnded();
				}
			}});
		
		// Stored before execute so abort or close can cancel the profile task.
		currentTask = task; //needed if the task is cancelled
		currentTask.execute();
	}
	
	/**
	 * Picking a color by hand unticks the scheme checkbox first, so choosing a scheme later ticks
	 * it again and reapplies scheme colors; cancelling the chooser keeps the old color.
	 */
	private void loadColorButton(final JButton button){
		
		button.setFont(button.getFont().deriveFont(9f));
		button.setText("Adjust");
		button.addActionListener(new ActionListener() {
			
			public void actionPerformed(ActionEvent event) {
				checkBoxUseColorScheme.setSelected(false);
				Color c = JColorChooser.showDialog(MotifVersusMotifDistributionUtility.this, "Choose color", button.getBackground());
				if(c == null) return;
				button.setBackground(c);
			}
		});
		
		
	}

	

	/**
	 * Reads the six button backgrounds plus the rare-motif scale flag at the moment of the call,
	 * so color changes made after a run starts do not affect that run.
	 */
	private PlotColors getCurrentPlotColors(){
		return new PlotColors(c1button.getBackground(), c2button.getBackground(), c3button.getBackground(),c4button.getBackground(), c5button.getBackground(), lineColorButton.getBackground(), adjustColorScaleCheckbox.isSelected() );
	}
	
	/**
	 * Builds a centered white-on-black header label with a light gray beveled border; the
	 * colorization property is a look-and-feel client hint.
	 */
	private JLabel getColorLabel(JButton button, String text){
		JLabel lbl = new JLabel(text);
		lbl.setOpaque(true);
		lbl.putClientProperty( "substancelaf.colorizationFactor", 1.0 );
		lbl.setHorizontalAlignment(SwingConstants.CENTER);
		lbl.setBorder( new CompoundBorder(new LineBorder(Color.LIGHT_GRAY,1),new BevelBorder(BevelBorder.RAISED) ));
		lbl.setBackground(Color.BLACK);
		lbl.setForeground(Color.WHITE);
		return lbl;
	}

	/**
	 * Two six-column grids, labels above and buttons below, so each header lines up over its color
	 * button.
	 */
	private JPanel getColorPanel(){
		JPanel gridPanel1 = new JPanel(new GridLayout(1,6));
		JPanel gridPanel2 = new JPanel(new GridLayout(1,6));
		gridPanel1.add(getColorLabel(c1button,"Color#1"));
		gridPanel1.add(getColorLabel(c2button,"Color#2"));
		gridPanel1.add(getColorLabel(c3button,"Color#3"));
		gridPanel1.add(getColorLabel(c4button,"Color#4"));
		gridPanel1.add(getColorLabel(c5button,"Color#5"));
		gridPanel1.add(getColorLabel(lineColorButton,"Line"));
		
		gridPanel2.add(c1button);
		gridPanel2.add(c2button);
		gridPanel2.add(c3button);
		gridPanel2.add(c4button);
		gridPanel2.add(c5button);
		gridPanel2.add(lineColorButton);
		JPanel outerPanel = new JPanel();
		outerPanel.setLayout(new BoxLayout(outerPanel, BoxLayout.PAGE_AXIS));
		outerPanel.add(gridPanel1);
		outerPanel.add(gridPanel2);
		return outerPanel;
	}

}
