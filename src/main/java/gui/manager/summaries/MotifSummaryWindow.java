/*
 * Shows one motif's length, type, bit score, sequence logo and forward and reverse matrices in a
 * three-tab panel, and lets the user edit its name, description, project, source species,
 * preferred cutoff, background frequencies and a display-reverse flag. The constructor reads the
 * motif's optional annotation to seed the combo boxes, spinner and background panel. It then wires
 * listeners, sets the starting widget states in initSettings and builds the tabs in initLayout, in
 * that order. Submit (button or Enter) sets the submitted flag and closes the frame, while cancel
 * only closes it. Afterwards the accessors report what the widgets hold, and isSubmitted tells a
 * submit from a cancel.
 */
package gui.manager.summaries;

import annotations.ProjectAnno;
import annotations.enums.MotifType;
import annotations.enums.Species;
import annotations.indices.AnnoIndex;
import annotations.motifs.MotifAnnotation;
import annotations.motifs.MotifUtilities;
import annotations.motifs.ScorableSeq;
import annotations.motifs.SeqMotifAnno;
import annotations.motifs.SequenceMotif;

import gui.interfaces.UpdateListener;
import gui.menus.components.commonelements.BGFreqPanel;
import gui.menus.components.commonelements.GenericComboBox;
import gui.menus.components.commonelements.JToolTippedSpinner;
import gui.menus.components.commonelements.MenuPanel;
import gui.menus.components.commonelements.TextEditorPanel;
import gui.menus.components.motif.AbstractMotifLogoLabel;
import gui.menus.components.tables.DataColorRenderer;
import gui.table.rendererseditors.TableSorter;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingConstants;
import javax.swing.border.BevelBorder;
import javax.swing.table.DefaultTableModel;

import org.apache.commons.math.util.MathUtils;

import settings.DefaultSettings;

import utilities.gui.GuiUtilityMethods;

/**
 * A MenuPanel whose submitButton and cancelButton are wired here; callers read the edited values
 * through the accessors after the frame closes.
 */
@SuppressWarnings("serial")
public class MotifSummaryWindow extends MenuPanel {

	private final GenericComboBox<ProjectAnno> eaBox;
	private final GenericComboBox<Species> spBox;
	private final ScorableSeq motif;
	private final TextEditorPanel nameDescPanel;
	/**
	 * Sentinel entry at the top of the project box meaning "no project"; getProjectAnno turns it
	 * back into null by identity comparison.
	 */
	private final ProjectAnno globalNonProject;
	private final BGFreqPanel bgFreqPanel;
	private final JCheckBox useBGFreqCheckBox;
	private final JToolTippedSpinner cutoffOverrideSpinner;
	private final JCheckBox useCutoffOverrideCheckBox;
	private final JCheckBox reverseMotifCheckBox;
	/**
	 * Set only in attemptToFinalize, so a cancel or a plain frame close leaves it false.
	 */
	boolean submitted = false;
	
	public MotifSummaryWindow (ScorableSeq motif) {
		
		this.motif = motif;
	
		nameDescPanel = TextEditorPanel.getStandardNameDescMenu();
		super.mapEnterKeystrokeToSubmitButton();
		// Pressing Enter in the name or description field clicks submit, so it runs the same
		// attemptToFinalize path as the button.
		nameDescPanel.addEnterListener(new UpdateListener() {
			public void updated (Object o) {
				submitButton.doClick();
			}	
		});
		
		globalNonProject = new ProjectAnno("-- GLOBAL --", "Motif not associated with any Project", null);
		globalNonProject.setSuppressTooltip(true);
		List<ProjectAnno> allProjectsOrdered = AnnoIndex.getInstance().projectAnnos_GET_ALL_ORDERED();
	
		// The sentinel goes at index 0 so that initSettings' setFirstObjectAsSelected picks "no
		// project" for motifs without one.
		allProjectsOrdered.add(0, globalNonProject);
		eaBox = new GenericComboBox<ProjectAnno>(allProjectsOrdered);
		
		// Works on a copy so the remove and re-insert below never touch the list Species returns;
		// OTHER ends up first, the rest stay sorted by name.
		List<Species> species = new ArrayList<Species>(Species.getSortedByName());
		species.remove(Species.OTHER);
		species.add(0, Species.OTHER);					// put other at top
		spBox = new GenericComboBox<Species>(species);
		
		MotifAnnotation anno = motif.getOptionalAnnotation();
		boolean startBGchecked = false;
		double[] acgt = null;
		// Stored background frequencies are read only for frequency motifs whose annotation has
		// them, and the cast treats such an annotation as a SeqMotifAnno; otherwise acgt stays
		// null for BGFreqPanel and the override starts unchecked.
		if (anno != null && motif.getMotifType()==MotifType.FrequencyMotif && 
				((SeqMotifAnno)anno).getOptionalPreferredBackgroundFrequencies() !=null) {
			startBGchecked = true;
			acgt = ((SeqMotifAnno)anno).getOptionalPreferredBackgroundFrequencies();
		}			
		bgFreqPanel = new BGFreqPanel(acgt);

		useBGFreqCheckBox = new JCheckBox();
		useCutoffOverrideCheckBox = new JCheckBox();
		reverseMotifCheckBox = new JCheckBox("Reverse Motif");
						
		// A stored preferred cutoff wins; without one the spinner starts at 75% of the motif's
		// maximum score, e.g. a maximum of 12.0 gives 9.0.
		boolean startCutoffChecked = anno != null && anno.getOptionalPreferredCutoff() != null;
		double cutoff = startCutoffChecked ? anno.getOptionalPreferredCutoff().doubleValue() : motif.getMaxPossibleScore()*0.75;
		if (motif.getMotifType()==MotifType.FrequencyMotif) {
			// Clamped because SpinnerNumberModel rejects a starting value outside its bounds; e.g.
			// a computed 150 becomes 99 and -8 becomes -5. The int bounds widen to double, so the
			// model holds Double values, which getOptionalPreferredCutoff casts to.
			cutoff = Math.min(99, Math.max(-5.0, cutoff));
			cutoffOverrideSpinner = new JToolTippedSpinner(new SpinnerNumberModel(cutoff, -5, 99, 0.1));	
		} else {
			// Other motif types use a 0 to 1 scale with 0.01 steps; e.g. a maximum score of 1.0
			// gives a starting cutoff of 0.75.
			cutoff = Math.min(1.0, Math.max(0.0, cutoff));
			cutoffOverrideSpinner = new JToolTippedSpinner(new SpinnerNumberModel(cutoff, 0, 1.0, 0.01));
		}
		
		// =============
		// finalize
		// =============
		
		initListeners();
		// Must run after initListeners: selecting a box here fires its item listener, which
		// enables the spinner or background panel, while the unchecked branch disables them
		// directly.
		initSettings(startCutoffChecked, startBGchecked);
		initLayout();		
	}
	
	private void initListeners () {
		cancelButton.addActionListener(new ActionListener() {
			public void actionPerformed (ActionEvent arg0) {
				GuiUtilityMethods.closeFrame(MotifSummaryWindow.this);
			}
		});
		submitButton.addActionListener(new ActionListener() {
			public void actionPerformed (ActionEvent arg0) {
				attemptToFinalize();
			}
		});
		useCutoffOverrideCheckBox.addItemListener(new ItemListener() {
			public void itemStateChanged (ItemEvent e) {
				// Keeps the spinner's enabled state in step with its checkbox.
				cutoffOverrideSpinner.setEnabled(useCutoffOverrideCheckBox.isSelected());
			}
		});
		useBGFreqCheckBox.addItemListener(new ItemListener() {
			public void itemStateChanged (ItemEvent e) {
				bgFreqPanel.setEnabled(useBGFreqCheckBox.isSelected());
			}
		});
	}
	
	/**
	 * Builds the Settings, Advanced and matrix tabs; the Advanced tab's contents depend on the
	 * motif type.
	 */
	public void initLayout () {
		
		JTabbedPane tabPane = new JTabbedPane();
		
		JPanel headerPanel = new JPanel(new BorderLayout());
		JLabel headerLabel = new JLabel("MOTIF SUMMARY");
		headerLabel.setFont(headerLabel.getFont().deriveFont(Font.BOLD | Font.ITALIC, 14.0f));
		headerLabel.setForeground(Color.WHITE);
		headerPanel.setBackground(Color.black);
		headerLabel.setHorizontalAlignment(SwingConstants.CENTER);
		headerPanel.putClientProperty("substancelaf.colorizationFactor", 1.0);	                           	                         
		headerPanel.add(headerLabel, BorderLayout.CENTER);
		headerPanel.setBorder(new BevelBorder(BevelBorder.RAISED));
		
		List<String> headers = new ArrayList<String>();
		List<String> infos = new ArrayList<String>();
		List<String> tooltips = new ArrayList<String>();
		
		// The three lists are parallel, one entry per InfoGrid row at the same index; a null
		// tooltip means the row has none.
		headers.add("Length: ");
		infos.add(motif.getLength()+""); 
		tooltips.add(null);

		headers.add("Type: ");
		infos.add(motif.getMotifType()+""); 
		tooltips.add(null);

		headers.add("# Bits: ");
		// Rounded to three decimals for display, e.g. 7.12345 shows as 7.123.
		infos.add(MathUtils.round(motif.getBitScore(),3)+""); 
		tooltips.add(null);

		JPanel infogrid = new InfoGrid (headers, infos, tooltips);
		
		JPanel projPanel = new JPanel(new BorderLayout());
		projPanel.setBorder(GuiUtilityMethods.getTitledBorder("Assigned Project"));
		projPanel.add(eaBox.getJComboBox(), BorderLayout.CENTER);
		projPanel.setMaximumSize(new Dimension(DefaultSettings.DEFAULT_MAX_MENU_WIDTH, 20));
		
		JPanel spPanel = new JPanel(new BorderLayout());
		spPanel.setBorder(GuiUtilityMethods.getTitledBorder("Source Species"));
		spPanel.add(spBox.getJComboBox(), BorderLayout.CENTER);
		spPanel.setMaximumSize(new Dimension(DefaultSettings.DEFAULT_MAX_MENU_WIDTH, 20));

		JPanel logoPanel = new JPanel();
		logoPanel.setBorder(GuiUtilityMethods.getTitledBorder("Sequence Logo"));
		int width = motif.getLength();
		// Column width for the logo is 440 divided by the motif length, clamped to 5..25: length
		// 10 gives 44 and is capped at 25, length 30 gives 15, length 200 gives 2 and is raised to
		// 5.
		int w = Math.max(5, Math.min(25, (int)Math.round(440.0/(double)width)));
		AbstractMotifLogoLabel label = MotifUtilities.getLogoLabel(motif, 90, w, true, false);
		logoPanel.add(label);
				
		JPanel mainPanel = new JPanel();
		mainPanel.setBackground(Color.black);
		mainPanel.setLayout(new BoxLayout(mainPanel, BoxLayout.Y_AXIS));
		mainPanel.add(Box.createVerticalStrut(4));
		mainPanel.add(infogrid);
		mainPanel.add(Box.createVerticalStrut(4));
		mainPanel.add(projPanel);
		mainPanel.add(spPanel);
		mainPanel.add(logoPanel);
		mainPanel.add(nameDescPanel);
		mainPanel.add(Box.createVerticalGlue());
			
		JPanel tab1 = new JPanel(new BorderLayout());
		tab1.add(headerPanel, BorderLayout.NORTH);
		tab1.add(mainPanel, BorderLayout.CENTER);
		tabPane.add("Settings", tab1);
		
		JPanel tab2 = GuiUtilityMethods.getBasicBoxLayoutPanel();
		
		JPanel optionsPanel = GuiUtilityMethods.getBasicBoxLayoutPanel("Other Settings");
		optionsPanel.add(GuiUtilityMethods.leftAlignUsingBoxLayout(reverseMotifCheckBox));
		reverseMotifCheckBox.setToolTipText(GuiUtilityMethods.wrapTextWithNewLine("<html>Reverses the default orientation of the <b>Motif</b> logo display.", 100, "<br>"));
		tab2.add(optionsPanel);
		
		// Frequency motifs get a LOD cutoff row plus the background frequency override; other
		// types get only a score cutoff row, so their background panel is never shown.
		if (motif.getMotifType()==MotifType.FrequencyMotif) {
		
			JPanel lP = GuiUtilityMethods.getBasicLineAxisBoxLayoutPanel("Use a preferred LOD cutoff");
			lP.add(GuiUtilityMethods.leftAlignUsingBoxLayout(useCutoffOverrideCheckBox, cutoffOverrideSpinner));
			cutoffOverrideSpinner.setPreferredSize(new Dimension(70, 25));
			tab2.add(lP);

			JPanel bgP = GuiUtilityMethods.getBasicLineAxisBoxLayoutPanel("Override background frequencies");
			bgP.add(GuiUtilityMethods.leftAlignUsingBoxLayout(useBGFreqCheckBox, bgFreqPanel));
			tab2.add(bgP);
			
			String lodTT = GuiUtilityMethods.wrapTextWithNewLine("<html>Normally, MochiView suggests a LOD cutoff for <b>Motif</b>s in the <b>NEW PLOT</b> " +
					"menu equal to 75% of the maximum LOD given the current background frequencies.  If this box is checked, the LOD cutoff entered to the right is " +
					"suggested as the default cutoff instead.  In addition, certain utilities that require you to enter a LOD cutoff (e.g. <i>Motif-vs-Motif Distribution</i> utility) " +
					"will either suggest this value as the cutoff (when selecting a single <b>Motif</b>) or will provide the option of overriding the entered value with this value " +
					"(when selecting multiple <b>Motif</b>s).", 125, "<br>");
			String bgTT = GuiUtilityMethods.wrapTextWithNewLine("<html>The background frequencies of the four bases influence LOD score calculation.  Normally, MochiView " +
					"uses either the frequencies from the preferred <b>Location/Sequence Set</b> (set in the <i>Preferences</i> menu) or frequencies from a <b>Location/Sequence Set</b> " +
					"specified within a utility (e.g. <i>Motif Distribution</i> utility).  If this box is checked, the frequencies entered here override those other settings for this particular " +
					"<b>Motif</b> (i.e. all LOD calculations are made using these frequencies).", 125, "<br>");
			bgP.setToolTipText(bgTT);
			useBGFreqCheckBox.setToolTipText("Check to implement background frequency override.");
			lP.setToolTipText(lodTT);
			useCutoffOverrideCheckBox.setToolTipText("Check to implement preferred LOD cutoff override.");
			
		} else {

			JPanel lP = GuiUtilityMethods.getBasicLineAxisBoxLayoutPanel("Use a preferred score cutoff");
			lP.add(GuiUtilityMethods.leftAlignUsingBoxLayout(useCutoffOverrideCheckBox, cutoffOverrideSpinner));
			cutoffOverrideSpinner.setPreferredSize(new Dimension(70, 25));
			tab2.add(lP);
			
			String lodTT = GuiUtilityMethods.wrapTextWithNewLine("<html>Normally, MochiView suggests a cutoff for affinity <b>Motif</b>s in the <b>NEW PLOT</b> " +
					"menu equal 0.2.  If this box is checked, the cutoff entered to the right is " +
					"suggested as the default cutoff instead.  In addition, certain utilities that require you to enter a cutoff (e.g. <i>Motif-vs-Motif Distribution</i> utility) " +
					"will either suggest this value as the cutoff (when selecting a single <b>Motif</b>) or will provide the option of overriding the entered value with this value " +
					"(when selecting multiple <b>Motif</b>s).", 125, "<br>");
			lP.setToolTipText(lodTT);
			useCutoffOverrideCheckBox.setToolTipText("Check to implement preferred score cutoff override.");
			
		}
		
		// Fixed-size gray panel that takes up the space below the option rows.
		JPanel filler = new JPanel();
		filler.setBackground(Color.LIGHT_GRAY);
		filler.setPreferredSize(new Dimension (1000, 600));
		tab2.add(filler);
		
		tab2.add(Box.createVerticalGlue());
		
		tabPane.add("Advanced", tab2);
		
		JTable fwdTable = getTable(true);
		JTable revTable = getTable(false);
		
		JScrollPane fwdScroll = new JScrollPane (fwdTable);
		JScrollPane revScroll = new JScrollPane (revTable);
		
		JPanel grid = new JPanel(new GridLayout(2,1));
		
		fwdScroll.setBorder(GuiUtilityMethods.getSimpleTitledBorder("Forward Matrix"));
		revScroll.setBorder(GuiUtilityMethods.getSimpleTitledBorder("Reverse Matrix"));
		
		grid.add(fwdScroll);
		grid.add(revScroll);
		
		// The third tab's title depends on whether the motif is a SequenceMotif.
		String txt = motif instanceof SequenceMotif ? "Frequency Matrix" : "Affinity Matrix";
		tabPane.add(txt, grid);

		
		add(tabPane, BorderLayout.CENTER);		
		
	}

	/**
	 * Builds a read-only sortable table of the forward matrix or, when fwd is false, of the matrix
	 * reversed by MotifUtilities; column 0 is the 1-based position and the next columns hold the
	 * per-base values rounded to three decimals. E.g. row 0 of {0.25123, 0.5, 0.24877, 0.0}
	 * becomes {1, 0.251, 0.5, 0.249, 0.0}. matrix[0] is read for the width, so the matrix needs at
	 * least one row.
	 */
	private JTable getTable (boolean fwd) {
		
		String[] columns = { "Pos.", "A", "C", "G", "T" };
		double[][] matrix;
		if (fwd) {
			matrix = motif.getFrequencyMatrix();
		} else {
			matrix = MotifUtilities.reverseMatrix(motif.getFrequencyMatrix());
		}
		Number[][] objMatrix = new Number[matrix.length][matrix[0].length + 1];
		for (int pos=0; pos<matrix.length; pos++) {
			objMatrix[pos][0] = pos+1;
			
			for (int base=0; base<matrix[0].length; base++) {
				objMatrix[pos][base+1] = MathUtils.round(matrix[pos][base], 3);
			}
		}
		
		JTable table = new JTable();
		// TableSorter wraps the plain model and uses the header so that clicking a column sorts by
		// it.
		TableSorter model = new TableSorter(new DefaultTableModel(objMatrix, columns), table.getTableHeader());
		table.setModel(model);

		table.getColumnModel().getColumn(0).setPreferredWidth(30);
		for (int i=1; i<table.getColumnCount(); i++) {
			DataColorRenderer dcr = new DataColorRenderer(1);
			table.getColumnModel().getColumn(i).setCellRenderer(dcr);
		}
		// The position column holds Integers (boxed pos+1) and the base columns hold Doubles from
		// MathUtils.round, so each is compared by value; anything else compares as equal.
		model.setColumnComparator(Object.class, new Comparator<Object>() {
			public int compare(Object o1, Object o2) {
				if (o1 instanceof Double) return ((Double)o1).compareTo((Double)o2);
				else if (o1 instanceof Integer) return ((Integer)o1).compareTo((Integer)o2);
				else return 0;
			}
		});
		
		// Column reordering and every kind of selection are turned off, since the table only
		// displays the matrix.
		table.getTableHeader().setReorderingAllowed(false);
		table.setColumnSelectionAllowed(false);
		table.setCellSelectionEnabled(false);
		table.setRowSelectionAllowed(false);
		
		return table;
		
	}
	
	/**
	 * The annotation is optional, so each read of getOptionalAnnotation() is guarded by a null
	 * test.
	 */
	public void initSettings (boolean startCutoffChecked, boolean startBGchecked) {
		
		// Entry 0 of the name/description panel is the name and entry 1 the description, matching
		// getName and getDesc.
		nameDescPanel.setText(0, motif.getName());
		if (motif.getOptionalAnnotation() != null) nameDescPanel.setText(1, motif.getOptionalAnnotation().getDescription());
		
		// Without an annotation or project, the first item, the global sentinel, is selected.
		if (motif.getOptionalAnnotation() == null || motif.getOptionalAnnotation().getProjectAnno() == null) {
			eaBox.setFirstObjectAsSelected();
		} else {
			eaBox.setObjectAsSelected(motif.getOptionalAnnotation().getProjectAnno());
		}
		
		// Without an annotation the species box keeps its default selection.
		if (motif.getOptionalAnnotation() != null) spBox.setObjectAsSelected(motif.getOptionalAnnotation().getSourceSpecies());

		if (startCutoffChecked) {
			useCutoffOverrideCheckBox.setSelected(true);
		} else {
			cutoffOverrideSpinner.setEnabled(false);
		}
		
		if (startBGchecked) {
			useBGFreqCheckBox.setSelected(true);
		} else {
			bgFreqPanel.setEnabled(false);
		}
	}
	
	/**
	 * No validation is done; the flag is set before closing so isSubmitted is true by the time the
	 * frame is gone.
	 */
	public void attemptToFinalize () {
		
		submitted = true;
		GuiUtilityMethods.closeFrame(this);
		
	}
	
	// ============
	// accessors
	// ============
	
	@Override
	public String getName () {
		// Overrides Component.getName, so the Swing component name becomes the text in the name
		// field.
		return nameDescPanel.getEntry(0, true);
	}
	
	public String getDesc () {
		return nameDescPanel.getEntry(1, true);
	}
	
	public Species getSourceSpecies () {
		return spBox.getCurrentSelectedObject();
	}
	
	public ProjectAnno getProjectAnno () {
		// Identity test against the sentinel: choosing "-- GLOBAL --" reports no project as null.
		if (eaBox.getCurrentSelectedObject() == this.globalNonProject) {
			return null;
		}
		return eaBox.getCurrentSelectedObject();
	}
	
	public double[] getOptionalBackgroundFrequencyOverride () {
		// Returns null unless the box is checked and the motif is a frequency motif, the only type
		// whose layout shows the background panel.
		if (useBGFreqCheckBox.isSelected() && motif.getMotifType()==MotifType.FrequencyMotif) {
			return bgFreqPanel.getCurrentBackgroundFrequenceies();
		} else {
			return null;
		}
	}
	
	/**
	 * Returns the spinner's Double only while the override box is checked, otherwise null.
	 */
	public Double getOptionalPreferredCutoff () {
		if (useCutoffOverrideCheckBox.isSelected()) {
			Object o = cutoffOverrideSpinner.getValue();
			if (o != null)
				return (Double)o;
			else
				return null;
		} else {
			return null;
		}
	}
	
	/**
	 * Starts unchecked for every motif, since initSettings never sets this box.
	 */
	public boolean isReverseMotif () {
		return reverseMotifCheckBox.isSelected();
	}
	
	public boolean isSubmitted () {
		return this.submitted;
	}
	
}
