/*
 * Builds a Swing panel that collects the settings for creating a Tiled Set: a data type, an
 * optional project, the compression, zoom and zero handling, sign adjustment, log2, a multiplier,
 * and a name and description. The constructor stores its allow and show flags, builds the widgets,
 * then runs the init steps in a fixed order: tooltips, button listeners, listeners, default
 * settings, and finally layout. Outside code passes the chosen sequence set in through
 * newSelection, which the project combo, the add-project button, the template lookup and
 * validation all depend on. Callers read the result through getErrorStringIfNotValidState or
 * getConfiguration, which returns null while the state is invalid. Both methods treat a disabled
 * project combo as global assignment.
 */
package gui.menus.components.commonelements;

import annotations.DataType;
import annotations.ProjectAnno;
import annotations.SequenceSet;
import annotations.enums.ValueType;
import annotations.indices.AnnoIndex;
import annotations.interfaces.Annotated;

import gui.interfaces.SelectionListener;
import gui.main.BottomDisplay;
import gui.main.GUIController;
import gui.menus.util.AddDataTypeMenu;
import gui.menus.util.AddProjectMenu;

import io.flatfiles.tiled.TiledCompression;
import io.flatfiles.tiled.TiledSign;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JPanel;
import javax.swing.SpinnerNumberModel;

import settings.DefaultSettings;
import settings.GlobalSettings;
import settings.StaticSettings;

import utilities.gui.GuiUtilityMethods;
import utilities.gui.SoundController;

public class TiledSetConfigPanel extends JPanel implements SelectionListener<SequenceSet> {

	/**
	 * Stays null until newSelection receives a non-null set. While it is null, adding a project,
	 * choosing a template and validation cannot succeed.
	 */
	SequenceSet currentSelectedSequenceSet = null;

	private final JButton addDataTypeButton;
	private final GenericComboBox<DataType> dataTypeCombo;

	private final JCheckBox projectCheckBox;
	private final JButton addProjectButton;
	private final GenericConditionalComboBox<ProjectAnno, SequenceSet> projectAnnoCombo;

	private final GenericComboBox<TiledCompression> tiledCombo;
	private final JCheckBox useLargestDeviationFromZeroCheckBox;
	private final JCheckBox applyLogTransformationCheckBox;
	private final JCheckBox applyMultiplierCheckBox;
	private final JCheckBox omitZerosFromFinalTiledSetCheckBox;
	private final JToolTippedSpinner multiplierSpinner;
	private final GenericComboBox<TiledSign> signsCombo;
	private final TextEditorPanel tsAnno = TextEditorPanel.getStandardNameDescMenu();

	/**
	 * The allow flags filter the data type list and set the border text. The show flags, fixed at
	 * construction, decide which widgets are laid out and which settings getConfiguration copies.
	 */
	private final boolean allowDataTypeInteger;
	private final boolean allowDataTypeDecimal;
	private final boolean showLog2;
	private final boolean showMultiplier;
	private final boolean showSignAdjustment;
	private final boolean showAnnotation;
	private final boolean showOmitZeros;

	/**
	 * @param allowDataTypeInteger (true if user should be allowed to set data for this tiled set as integers)
	 * @param allowDataTypeDecimal (true if user should be allowed to set data for this tiled set as decimals)
	 */
	public TiledSetConfigPanel(boolean allowDataTypeInteger, boolean allowDataTypeDecimal, boolean showLog2, boolean showMultiplier, boolean showSignAdjustment, boolean showAnnotation, boolean showOmitZeros) {

		this.allowDataTypeInteger = allowDataTypeInteger;
		this.allowDataTypeDecimal = allowDataTypeDecimal;
		this.showLog2 = showLog2;
		this.showMultiplier = showMultiplier;
		this.showSignAdjustment = showSignAdjustment;
		this.showAnnotation = showAnnotation;
		this.showOmitZeros = showOmitZeros;

		AnnoIndex index = AnnoIndex.getInstance();

		// The list holds only the data types whose Value Type is allowed by the allowDataType flags.
		Set<ValueType> types = new HashSet<ValueType>();
		// Only the value types allowed by the flags go into the filter. If both flags are false,
		// the set is empty and is passed on as it is.
		if (allowDataTypeDecimal) types.add(ValueType.Decimal);
		if (allowDataTypeInteger) types.add(ValueType.Integer);
		List<DataType> newDataTypes = index.dataTypes_GET_FOR_TYPES_ORDERED(types);

		dataTypeCombo = new GenericComboBox<DataType>(newDataTypes);
		addDataTypeButton = new JButton(StaticSettings.ICON_ADD_SMALL);
		projectCheckBox = new JCheckBox();
		addProjectButton = new JButton(StaticSettings.ICON_ADD_SMALL);
		// The project list and the project-to-sequence-set map are read once here. Later changes
		// reach the combo only through reinitializeBox in attemptToAddProject.
		projectAnnoCombo = new GenericConditionalComboBox<ProjectAnno, SequenceSet>(index.projectAnnos_GET_ALL_ORDERED(), index.projectAnnos_GET_SEQUENCESET_MAP(), false);
		projectAnnoCombo.getJComboBox().setMaximumRowCount(20);
		tiledCombo = new GenericComboBox<TiledCompression>(TiledCompression.getOrderedList());
		useLargestDeviationFromZeroCheckBox = new JCheckBox("When zoomed out display largest deviation from zero (see tooltip)");
		useLargestDeviationFromZeroCheckBox.setToolTipText(GuiUtilityMethods.wrapTextWithNewLine("<html>When zooming out on a <b>Tiled Set</b>, many values have to be displayed at the width of a single pixel.  By default, the average value is displayed, but it may be desirable to display the value that deviates most significantly from zero instead.  Since these values are pre-calculated during creation of the <b>Tiled Set</b>, you have to decide your preference now.",100,"<br>"));
		omitZerosFromFinalTiledSetCheckBox = new JCheckBox("Omit zero-value entries from final Tiled Set");
		omitZerosFromFinalTiledSetCheckBox.setToolTipText(GuiUtilityMethods.wrapTextWithNewLine("<html>If checked, any tile assigned a value of zero will not be entered into the final <b>Tiled Set</b>.  In many cases, this results in considerable file-space savings and can speed plot performance.  For this reason, <u>this setting is recommended for large genomes</u>.  There is one downside: line graph plots will not connect the lines through the zeros (this isn't an issue with bar graphs).",100,"<br>"));
		signsCombo = new GenericComboBox<TiledSign>(TiledSign.getOrderedList());
		applyLogTransformationCheckBox = new JCheckBox("Apply log2 transformation (see tooltip for details)");
		applyMultiplierCheckBox = new JCheckBox("Apply multiplier (see tooltip for details)");
		// The multiplier starts at 1.0 and ranges from 0.001 to 1,000,000 in steps of 0.001. It
		// stays disabled until the multiplier check box is ticked.
		multiplierSpinner = new JToolTippedSpinner(new SpinnerNumberModel(1.0, .001, 1000000.0, .001));
		multiplierSpinner.setEnabled(false);

		// Listeners are registered before initSettings, so its setSelected call on the project
		// check box fires the item listener and sets the combo's enabled state. Layout comes last,
		// once every widget is configured.
		initToolTips();
		initButtonListeners();
		initListeners();
		initSettings();
		initLayout();
	}

	private void initToolTips() {
		addProjectButton.setToolTipText("<html>Create a new <b>Project</b>");
		addDataTypeButton.setToolTipText(GuiUtilityMethods.wrapTextWithNewLine("<html>Create a new <b>Data Type</b> (only <b>Data Types</b> of <b>Value Type</b> <i>Integer</i> or <i>Decimal</i> are allowed)",100,"<br>"));
		projectCheckBox.setToolTipText(GuiUtilityMethods.wrapTextWithNewLine("<html>Deselect to globally assign data instead of assigning to a specific <b>Project</b>.",100,"<br>"));
	}

	private void initListeners() {

		if (showAnnotation) {
			ActionListener al = new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {

					// Templates are listed per sequence set, so a right-click does nothing until a
					// set has been chosen.
					if (currentSelectedSequenceSet == null) return;

					List<? extends Object> list = AnnoIndex.getInstance().tiledSet_GET_ALL_FOR_SEQUENCESET_ORDERED(currentSelectedSequenceSet);
					// With no Tiled Sets for this sequence set, an error sound and a timed status
					// message replace the chooser dialog.
					if (list.isEmpty()) {
						SoundController.getInstance().playError();
						BottomDisplay.getInstance().setText("No existing Tiled Sets available...", 2000);
						return;
					}

					NameOptionsBox box = new NameOptionsBox(list, NameOptionsBox.getTooltipNameDesc("Tiled Set"));
					GUIController.getInstance().launchInModalFrame(box, new Dimension(400,450), "Choose existing Tiled Set as template");

					// The result is read right after the modal launch. A cancelled dialog leaves
					// the name and description untouched.
					if (!box.entrySubmitted()) return;
					Annotated annotated = (Annotated) box.getSelectedObject();
					SoundController.getInstance().playClick1();

					// Entry 0 holds the name and entry 1 the description. Validation and
					// getConfiguration read the same indices.
					tsAnno.setText(0, annotated.getName());
					tsAnno.setText(1, annotated.getDescription());
				}
			};
			// The same listener is attached to both entries, so a right-click on either one fills
			// both fields.
			tsAnno.addRightClickActionListenerToEntry(0, al);
			tsAnno.addRightClickActionListenerToEntry(1, al);
		}

		this.applyMultiplierCheckBox.addItemListener(new ItemListener() {
			@Override
			public void itemStateChanged(ItemEvent e) {
				// The spinner's enabled state always follows the check box. Its value is used only
				// when the box is ticked.
				multiplierSpinner.setEnabled(applyMultiplierCheckBox.isSelected());
			}});

		this.projectCheckBox.addItemListener(new ItemListener() {
			@Override
			public void itemStateChanged(ItemEvent e) {
				// The combo is enabled only if it has entries and the box is ticked. That enabled
				// state is what later decides between project and global assignment.
				if (projectAnnoCombo.isCurrentlyEmpty()) projectAnnoCombo.getJComboBox().setEnabled(false);
				else projectAnnoCombo.getJComboBox().setEnabled(projectCheckBox.isSelected());
			}});

		this.projectAnnoCombo.addListener(new SelectionListener<ProjectAnno>() {
			@Override
			public void newSelection(ProjectAnno object) {
				// A null selection forces the box off and disables both controls, which means
				// global assignment. A non-null selection re-enables the box but keeps the combo
				// disabled unless the box is ticked and the combo has entries.
				if (object == null) {
					projectCheckBox.setSelected(false);
					projectCheckBox.setEnabled(false);
					projectAnnoCombo.getJComboBox().setEnabled(false);
				} else {
					projectCheckBox.setEnabled(true);
					projectAnnoCombo.getJComboBox().setEnabled(projectCheckBox.isSelected() && !projectAnnoCombo.isCurrentlyEmpty());
				}				
			}});

		// Sets the starting state when no projects are available at all, so the user cannot tick
		// the box.
		if (this.projectAnnoCombo.isCurrentlyEmpty()) {
			this.projectCheckBox.setSelected(false);
			this.projectCheckBox.setEnabled(false);
			this.projectAnnoCombo.getJComboBox().setEnabled(false);
		}
	}

	private void initLayout() {

		JPanel mainPanel = new JPanel();
		mainPanel.setLayout(new BoxLayout(mainPanel, BoxLayout.Y_AXIS));

		JPanel projectPanel = GuiUtilityMethods.getButtonCheckboxThenComboPanel(addProjectButton, projectCheckBox, projectAnnoCombo.getJComboBox(), "Select Project (optional)", GuiUtilityMethods.wrapTextWithNewLine("<html>Associate the imported <b>Data Set</b>s with a <b>Project</b>.  This is not required, and is primarily used for organizing data in tables",100,"<br>"));
		mainPanel.add(projectPanel);

		JPanel dtPanel = new JPanel();
		dtPanel.setLayout(new BoxLayout(dtPanel, BoxLayout.LINE_AXIS));
		dtPanel.add(addDataTypeButton);
		dtPanel.add(dataTypeCombo.getJComboBox());
		// The border text stays empty if neither data type flag is set.
		String dtText = "";
		if (allowDataTypeDecimal && allowDataTypeInteger) dtText = "Select Data Type (with Value Type of 'Integer' or 'Decimal')";
		else if (allowDataTypeDecimal) dtText = "Select Data Type (with Value Type of 'Decimal')";
		else if (allowDataTypeInteger) dtText = "Select Data Type (with Value Type of 'Integer')";
		dtPanel.setBorder(GuiUtilityMethods.getTitledBorder(dtText));
		// The row is capped at a height of 20 so the box layout does not stretch it vertically.
		dtPanel.setMaximumSize(new Dimension(DefaultSettings.DEFAULT_MAX_MENU_WIDTH, 20));
		mainPanel.add(dtPanel);

		JPanel storageSettingsPanel = GuiUtilityMethods.getBasicBoxLayoutPanel("Tiled Set storage settings");

		JPanel compPanel = GuiUtilityMethods.getComboPanel(tiledCombo, "Select data compression type", GuiUtilityMethods.INNER_TITLED_BORDER_COLOR);
		compPanel.setToolTipText(GuiUtilityMethods.wrapTextWithNewLine("<html>Wiggle files are often quite large, and are thus stored in a compressed file to conserve space and speed retrieval.  Some data fidelity can be lost, depending on the extent of the compression and the range of data values (see the manual for details).",100,"<br>"));
		storageSettingsPanel.add(compPanel);

		storageSettingsPanel.add(Box.createVerticalStrut(3));
		storageSettingsPanel.add(GuiUtilityMethods.leftAlignUsingBoxLayout(useLargestDeviationFromZeroCheckBox));
		// When showOmitZeros is false the box is never shown, and the final configuration keeps
		// its own default for this setting.
		if (showOmitZeros) storageSettingsPanel.add(GuiUtilityMethods.leftAlignUsingBoxLayout(omitZerosFromFinalTiledSetCheckBox));

		if (showSignAdjustment) {
			JPanel signPanel = GuiUtilityMethods.getComboPanel(signsCombo, "Adjust signs of values in final Tiled Set?",GuiUtilityMethods.INNER_TITLED_BORDER_COLOR);
			signPanel.setToolTipText(GuiUtilityMethods.wrapTextWithNewLine("<html>Because <b>Tiled Set</b>s lack any strand assignment, it is sometimes useful to artificially indicate a minus strand assignment using negative values.  Using this trick, one can display two <b>Tiled Set</b>s in an intuitive bar track displaying plus and minus strand data.  (This approach is not appropriate if your <b>Tiled Set</b> includes both negative and positive values.)",100,"<br>"));
			storageSettingsPanel.add(signPanel);
		}

		if (showLog2) {
			JPanel logPanel = GuiUtilityMethods.leftAlignUsingBoxLayout(applyLogTransformationCheckBox);
			applyLogTransformationCheckBox.setToolTipText(GuiUtilityMethods.wrapTextWithNewLine("<html>If your data cover a broad range of values, it may be useful to apply a log (base 2) transformation to help visualize the full range of data in a plot.  If this box is checked, the transformation is applied to your data before it is stored in the database (and before the 'adjust signs' option is applied).  Any value greater than zero and less than two is given a value of '0.5'.  Any value less than or equal to zero is given a value of '0'.",100,"<br>"));
			storageSettingsPanel.add(Box.createVerticalStrut(3));
			storageSettingsPanel.add(logPanel);
		}

		if (showMultiplier) {
			JPanel multiplier = GuiUtilityMethods.leftAlignUsingBoxLayout(applyMultiplierCheckBox, multiplierSpinner);
			applyMultiplierCheckBox.setToolTipText(GuiUtilityMethods.wrapTextWithNewLine("<html>This option is offered in case you would like to multiply each entry in the input file by a certain value (e.g. to normalize RNA-Seq or ChIP-Seq reads so that they can be compared in the same track.  (If the option to log-transform is also selected, note that this multiplier is applied before transformation.)",100,"<br>"));
			storageSettingsPanel.add(multiplier);
		}

		// The glue takes up any spare vertical space below the storage options.
		storageSettingsPanel.add(Box.createVerticalGlue());

		mainPanel.add(storageSettingsPanel);

		if (this.showAnnotation) {
			JPanel annoPanelLocationSet = new JPanel();
			annoPanelLocationSet.setLayout(new BoxLayout(annoPanelLocationSet, BoxLayout.Y_AXIS));
			annoPanelLocationSet.setBorder(GuiUtilityMethods.getTitledBorder("Enter Annotation for Tiled Set"));
			annoPanelLocationSet.add(tsAnno);
			mainPanel.add(annoPanelLocationSet);
		}
		mainPanel.add(Box.createVerticalGlue());
		this.setLayout(new BorderLayout());
		this.add(mainPanel,BorderLayout.CENTER);
	}

	private void initSettings() {
		// Clears the sequence set, disables the add-project button and passes null to the project
		// combo.
		newSelection(null);
		// Ticks the box only when projects exist, and the item listener then enables the combo.
		// For example, with zero projects the box stays unticked, the combo stays disabled, and
		// data is assigned globally.
		projectCheckBox.setSelected(!projectAnnoCombo.isCurrentlyEmpty());
		dataTypeCombo.setFirstObjectAsSelected();
		// The defaults are triple-byte compression and no sign change. The zoom check box starts
		// from the global setting.
		tiledCombo.setObjectAsSelected(TiledCompression.TRIPLE_BYTE);
		projectAnnoCombo.setFirstObjectAsSelected();
		signsCombo.setObjectAsSelected(TiledSign.DoNotAdjust);
		useLargestDeviationFromZeroCheckBox.setSelected(GlobalSettings.getInstance().isUseMaximumDeviationFromZeroForTiledSetZoom());
	}

	private void initButtonListeners() {
		this.addProjectButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				attemptToAddProject();
			}});

		addDataTypeButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				attemptToAddDataType();
			}
		});
	}

	private void attemptToAddDataType() {
		AnnoIndex index = AnnoIndex.getInstance();
		// Stops the parent dialog from closing while the modal menu is open. Closing is enabled
		// again after the menu returns.
		GuiUtilityMethods.disableCloseOfParentalJDialog(this);

		// Uses the same value-type filter as the constructor, so the before and after lists can be
		// compared directly.
		Set<ValueType> types = new HashSet<ValueType>();
		if (allowDataTypeDecimal) types.add(ValueType.Decimal);
		if (allowDataTypeInteger) types.add(ValueType.Integer);
		List<DataType> currentDataTypes = index.dataTypes_GET_FOR_TYPES_ORDERED(types);

		AddDataTypeMenu menu = new AddDataTypeMenu();
		GUIController.getInstance().launchInModalFrame(menu, new Dimension(600,400), "Add Data Type");

		GuiUtilityMethods.enableCloseOfParentalJDialog(this);

		List<DataType> newDataTypes = index.dataTypes_GET_FOR_TYPES_ORDERED(types);
		// New data types are detected by a change in count. The loop picks the first entry in the
		// ordered new list that was absent before, reloads the combo with the new list and selects
		// that entry. If the counts are equal, the combo is left unchanged.
		if (newDataTypes.size() != currentDataTypes.size()) {

			// select the first data type that was not there before
			for (DataType dt : newDataTypes) {
				if (currentDataTypes.contains(dt)) continue;
				dataTypeCombo.reinitializeBox(newDataTypes);
				dataTypeCombo.setObjectAsSelected(dt);
				break;
			}
		}
	}

	private void attemptToAddProject() {
		// The add-project button is disabled while no set is selected (see newSelection), and this
		// guard covers any other call.
		if (currentSelectedSequenceSet == null) return;

		AnnoIndex index = AnnoIndex.getInstance();
		GuiUtilityMethods.disableCloseOfParentalJDialog(this);

		// The old projects are held as a Set, so the membership test in the loop below is a Set
		// lookup against the new ordered list.
		Set<ProjectAnno> currentProjects = index.projectAnnos_GET_ALL();
		AddProjectMenu menu = new AddProjectMenu(currentSelectedSequenceSet);
		GUIController.getInstance().launchInModalFrame(menu, new Dimension(500,400), "Add Project Annotation");

		GuiUtilityMethods.enableCloseOfParentalJDialog(this);

		List<ProjectAnno> newProjects = index.projectAnnos_GET_ALL_ORDERED();
		if (newProjects.size() != currentProjects.size()) {

			// select the first project that was not there before
			for (ProjectAnno proj : newProjects) {
				if (currentProjects.contains(proj)) continue;
				// Reloads both the list and the sequence-set map so the new project can be shown.
				// The check box is then enabled and ticked, so the new project is assigned rather
				// than global data.
				projectAnnoCombo.reinitializeBox(index.projectAnnos_GET_ALL_ORDERED(), index.projectAnnos_GET_SEQUENCESET_MAP());
				projectAnnoCombo.setObjectAsSelected(proj);
				projectCheckBox.setEnabled(true);
				projectCheckBox.setSelected(true);
				break;
			}				
		}			
	}

	/**
	 * @return (null if currently valid; otherwise, a string listing the errors)
	 */
	public String getErrorStringIfNotValidState() {

		DataType dataType = dataTypeCombo.getCurrentSelectedObject();
		// A disabled combo means global assignment, so no project is required. getConfiguration
		// uses the same rule.
		boolean assignGlobal = !projectAnnoCombo.getJComboBox().isEnabled();
		ProjectAnno finalProjectAnno = assignGlobal ? null : projectAnnoCombo.getCurrentSelectedObject();

		boolean error = false;
		// Each failed check appends an HTML list item, so one message can report several problems.
		// Null is returned only when no check fails.
		String errMessage = "";

		if (currentSelectedSequenceSet == null) {
			error = true;
			errMessage += "<li>Sequence Set not selected";
		}

		if (showAnnotation) {
			String tsName = tsAnno.getEntry(0, true);
			if (tsName == null || tsName.isEmpty()) {
				error = true;
				errMessage += "<li>Need valid Tiled Set name";
			} else if (AnnoIndex.getInstance().tiledSet_CHECK_IF_NAME_IS_TAKEN(tsName)) {
				error = true;
				errMessage += "<li>Name already taken (Tiled Set name cannot match existing Tiled/Location/Data Set names)";
			}
		}

		if (dataType == null) {
			error = true;
			errMessage += "<li>No Data Type selected";
		} else if (dataType.getValueType() != ValueType.Decimal) {
			if (showLog2 && this.applyLogTransformationCheckBox.isSelected()) {
				error = true;
				errMessage += "<li>Data Type must be of Value Type <i>Decimal</i> if log2-transformation is applied.";
			}
			if (showMultiplier && this.applyMultiplierCheckBox.isSelected()) {
				error = true;
				errMessage += "<li>Data Type must be of Value Type <i>Decimal</i> if multiplier is applied.";
			}
		}

		// Catches an enabled project combo that has no current selection.
		if (!assignGlobal && finalProjectAnno == null) {
			error = true;
			errMessage += "<li>No Project selected";
		}

		if (error) return errMessage;
		return null;
	}

	/**
	 * @return (the configuration, or null if the current state is not valid)
	 */
	public TiledSetConfiguration getConfiguration() {
		// Runs validation again, so invalid input yields null rather than a partly filled
		// configuration.
		if (getErrorStringIfNotValidState() != null) return null;

		// Compression, sequence set and data type are passed to the constructor. Every other
		// setting is applied afterwards through setters.
		TiledSetConfiguration config = new TiledSetConfiguration(tiledCombo.getCurrentSelectedObject(), currentSelectedSequenceSet, dataTypeCombo.getCurrentSelectedObject());

		boolean assignGlobal = !projectAnnoCombo.getJComboBox().isEnabled();
		// Uses the same enabled-combo rule as validation, so a project that passed validation is
		// the one stored here.
		ProjectAnno proj = assignGlobal ? null : projectAnnoCombo.getCurrentSelectedObject();
		config.setProject(proj);
		config.setUseLargestDeviationFromZeroForZoom(useLargestDeviationFromZeroCheckBox.isSelected());

		// The spinner model was built from double values, so its value casts to Double. The setter
		// is skipped when the box is unticked.
		if (this.showMultiplier && applyMultiplierCheckBox.isSelected()) config.setOptionalMultiplier((Double)multiplierSpinner.getValue());
		// Unlike the multiplier, log2 is always set when shown, including the false case.
		if (this.showLog2) config.setDoLog2(applyLogTransformationCheckBox.isSelected());
		if (showSignAdjustment) config.setTiledSign(signsCombo.getCurrentSelectedObject());
		if (showAnnotation) {
			config.setName(tsAnno.getEntry(0, true));
			config.setDesc(tsAnno.getEntry(1, true));
		}
		// The omit-zeros box is laid out, and its value read, only when showOmitZeros is
		// set.
		if (showOmitZeros) config.setOmitZerosFromFinalTiledSet(omitZerosFromFinalTiledSetCheckBox.isSelected());

		return config;
	}
	/**
	 * Updates current selected sequence set & reinitializes box with ProjectAnnos that match the newly selected SequenceSet
	 */
	@Override
	public void newSelection(SequenceSet ss) {
		// A null set is allowed here. It resets the panel to a state that fails validation.
		this.currentSelectedSequenceSet = ss;
		// Adding a project needs a sequence set, because AddProjectMenu is given the current one.
		addProjectButton.setEnabled(ss != null);
		// The conditional combo receives the new set, and the project listener registered in
		// initListeners adjusts the check box and combo states.
		projectAnnoCombo.newSelection(ss);
	}
}
