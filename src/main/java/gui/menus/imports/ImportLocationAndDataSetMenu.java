/*
 * Collects the choices needed to import one flat file as a Location Set with one Data Set per data
 * column, checks them, and hands them to a background database task. A file choice reaches
 * updated(), which calls scanFile; scanFile fills currentHeaders, then updateDisplayPanel builds
 * one row per header and appends that row's name field and Data Type combo to two lists kept
 * index-aligned with currentHeaders. Submit runs attemptToFinalize, which reads every selection,
 * gathers all problems into one HTML list, and only when there are none maps each kept row's
 * DataSet to its header and runs ImportLocationSetAndDataSetToDB. buttonsEnabled keeps Submit off
 * until a scan yields at least one header.
 */
package gui.menus.imports;

import annotations.DataSet;
import annotations.DataType;
import annotations.LocationSet;
import annotations.ProjectAnno;
import annotations.SequenceSet;
import annotations.enums.ImportFileType;
import annotations.enums.LocationType;
import annotations.enums.ValueType;
import annotations.indices.AnnoIndex;
import annotations.interfaces.Annotated;

import gui.interfaces.SelectionListener;
import gui.interfaces.UpdateListener;
import gui.main.BottomDisplay;
import gui.main.GUIController;
import gui.menus.components.commonelements.BGChoicePanel;
import gui.menus.components.commonelements.FileSelectionPanel;
import gui.menus.components.commonelements.GenericComboBox;
import gui.menus.components.commonelements.GenericConditionalComboBox;
import gui.menus.components.commonelements.NameOptionsBox;
import gui.menus.components.commonelements.TextEditorPanel;
import gui.menus.util.AddDataTypeMenu;
import gui.menus.util.AddProjectMenu;
import gui.menus.workers.DatabaseTask;
import gui.menus.workers.ImportLocationSetAndDataSetToDB;

import io.database.DatabaseFetcher;
import io.flatfiles.ScanFile;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.io.File;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.border.BevelBorder;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;

import settings.DefaultSettings;
import settings.GlobalSettings;
import settings.StaticSettings;

import utilities.gui.GuiUtilityMethods;
import utilities.gui.SoundController;

/**
 * Menu used to import a file into the database as a Location Set together with
 * one Data Set per selected data column.
 */
public class ImportLocationAndDataSetMenu extends JPanel implements UpdateListener {

	/**
	 * Sequence Set choice; it drives the project list through the listener added in initListeners,
	 * and it scopes the right-click template lookups for both Location Set and Data Set names.
	 */
	private final GenericComboBox<SequenceSet> seqSetCombo;
    /**
     * Built from all projects plus a project-to-Sequence-Set map, and registered as a listener of
     * seqSetCombo; its enabled state also decides whether a project is used at submit time.
     */
    private final GenericConditionalComboBox<ProjectAnno, SequenceSet> projectAnnoCombo;
    private final FileSelectionPanel fileSelectionField;
    private final JButton cancelButton;
    private final JButton submitButton;
    private final JButton addProjectButton;
    private final JButton addDataTypeButton;
    /**
     * When cleared, the import is assigned globally: attemptToFinalize then passes a null project
     * to the Location Set and every Data Set.
     */
    private final JCheckBox projectCheckBox;
    private final GenericComboBox<LocationType> locationTypeCombo;
    
	/**
	 * Entry 0 is read at submit time as the Location Set name, entry 1 as its description; both
	 * can be filled from an existing Location Set by right-click.
	 */
	private final TextEditorPanel lsAnno = TextEditorPanel.getStandardNameDescMenu();
    private JPanel displayPanel;
    private JScrollPane displayScroll;

    private final List<String> currentHeaders; //corresponds to DataSet headers found in file
    /**
     * Holds one entry per header, at the same index as in currentHeaders; a disabled field marks
     * an ignored column. Cleared in scanFile and refilled in updateDisplayPanel.
     */
    private final List<TextEditorPanel> currentDataSetNameFields;
    /**
     * Index-aligned with currentHeaders and currentDataSetNameFields; entry i gives the Data Type
     * of column i.
     */
    private final List<GenericComboBox<DataType>> currentDataTypeComboBoxes;
    
    /**
     * Chooses where background frequencies come from (the Sequence Set or manual entry); it is
     * read at submit even when the settings tab is hidden.
     */
    private final BGChoicePanel bgChoice;
    
    /**
     * Decides how the file is scanned, which headers become data columns, the default Location
     * Type and the Decimal-only rule at submit.
     */
    private final ImportFileType fileType;

    /**
     * Constructor.
     * Creates the import menu for the given file type.
     */
    public ImportLocationAndDataSetMenu(ImportFileType fileType) {
        super();
        
        AnnoIndex index = AnnoIndex.getInstance();
        
        this.fileType = fileType;
        //init DB components
        this.seqSetCombo =  new GenericComboBox<SequenceSet>(index.sequenceSets_GET_ALL_ORDERED());
        this.bgChoice = new BGChoicePanel(true, true);
        // Only non-specialized Location Types are offered.
        this.locationTypeCombo = new GenericComboBox<LocationType>(LocationType.getNonSpecializedLocationTypes());
        this.locationTypeCombo.getJComboBox().setOpaque(true);
        
        this.projectAnnoCombo =  new GenericConditionalComboBox<ProjectAnno, SequenceSet>(
        		index.projectAnnos_GET_ALL_ORDERED(), 
        		index.projectAnnos_GET_SEQUENCESET_MAP(),
        		false);
        projectAnnoCombo.getJComboBox().setMaximumRowCount(20);
        
        this.fileSelectionField = new FileSelectionPanel();
        this.cancelButton = new JButton(StaticSettings.ICON_NO);
        this.submitButton = new JButton(StaticSettings.ICON_YES);
        submitButton.setToolTipText("Submit");
        cancelButton.setToolTipText("Cancel");
        
        this.addProjectButton = new JButton(StaticSettings.ICON_ADD_SMALL);
        this.addDataTypeButton = new JButton("Create new Data Type", StaticSettings.ICON_ADD_SMALL);
        this.addProjectButton.setToolTipText("<html>Create a new <b>Project</b> and add it to the pull-down menu.");
        this.addDataTypeButton.setToolTipText("<html>Creates a new <b>Data Type</b> and adds it to the pull-down menus.");
        this.projectCheckBox = new JCheckBox();
        
        this.currentHeaders = new ArrayList<String>();
        this.currentDataSetNameFields = new ArrayList<TextEditorPanel>();
        this.currentDataTypeComboBoxes = new ArrayList<GenericComboBox<DataType>>();
        
        // initToolTips runs after the tool tips set above and replaces them for the two add
        // buttons; initLayout runs last so it places components already configured.
        initToolTips();
        initButtonListeners();
        initListeners();
        initSettings();
        initLayout();  
    }
    
    private void initToolTips() {
    	// These replace the tool tips given to both add buttons in the constructor.
    	this.addProjectButton.setToolTipText("<html>Create a new <b>Project</b>");
    	this.addDataTypeButton.setToolTipText("<html>Create a new <b>Data Type</b>");
    	this.projectCheckBox.setToolTipText(GuiUtilityMethods.
    			wrapTextWithNewLine("<html>Deselect to globally assign data instead of assigning to a specific <b>Project</b>.",
    			100, "<br>"));
    }
    
    private void initListeners() {
    	// Forwards each Sequence Set selection to projectAnnoCombo, which holds the
    	// project-to-Sequence-Set map it was built with.
    	this.seqSetCombo.addListener(projectAnnoCombo);
    	// Any change in the chosen file calls updated(), which rescans it.
    	this.fileSelectionField.addUpdateListener(this);
    	
    	// Right-click template for the Location Set: lists Location Sets of the current Sequence
    	// Set in a modal chooser and copies the chosen one's name and description into lsAnno.
    	ActionListener al = new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent event) {
				SequenceSet obj = seqSetCombo.getCurrentSelectedObject();
				// Without a Sequence Set there is nothing to list, so the click does nothing.
				if (obj == null) {
					return;
				}
                List<? extends Object> list = AnnoIndex.getInstance().locationSet_GET_BY_SEQUENCESET_ORDERED(obj);
                // With no Location Sets for this Sequence Set the user gets an error sound and a
                // two-second status message instead of an empty chooser.
                if (list.isEmpty()) {
                    SoundController.getInstance().playError();
                    BottomDisplay.getInstance().setText("No existing items available...", 2000);
                    return;
                }
                NameOptionsBox box = new NameOptionsBox(list, NameOptionsBox.getTooltipNameDesc("Location Set"));
                GUIController.getInstance().launchInModalFrame(box, new Dimension(400, 450),
                        "Choose existing Location Set as template");
                // Closing the chooser without submitting leaves both fields unchanged.
                if (!box.entrySubmitted()) {
                    return;
                }
                Annotated annotated = (Annotated) box.getSelectedObject();
                SoundController.getInstance().playClick1();
                lsAnno.setText(0, annotated.getName());
                lsAnno.setText(1, annotated.getDescription());
			}
		};
		
		// entry 0 is the name, entry 1 the description
		lsAnno.addRightClickActionListenerToEntry(0, al);
		lsAnno.addRightClickActionListenerToEntry(1, al);
    	
    	// The project combo is usable only when the box is ticked and the combo has entries; an
    	// empty combo stays disabled whatever the box says.
    	this.projectCheckBox.addItemListener(new ItemListener() {
			@Override
			public void itemStateChanged(ItemEvent event) {
				if (projectAnnoCombo.isCurrentlyEmpty()) {
					projectAnnoCombo.getJComboBox().setEnabled(false);
				} else {
					projectAnnoCombo.getJComboBox().setEnabled(projectCheckBox.isSelected());
				}
			}
    		
    	});
    	
    	// A null selection means no project applies, so the box is cleared and locked along with
    	// the combo; otherwise the box is unlocked and the combo follows the box.
    	this.projectAnnoCombo.addListener(new SelectionListener<ProjectAnno>() {
			@Override
			public void newSelection(ProjectAnno object) {
				if (object == null) {
					projectCheckBox.setSelected(false);
					projectCheckBox.setEnabled(false);
					projectAnnoCombo.getJComboBox().setEnabled(false);
				} else {
					projectCheckBox.setEnabled(true);
					projectAnnoCombo.getJComboBox().setEnabled(projectCheckBox.isSelected() && !(projectAnnoCombo.isCurrentlyEmpty()));
				}
			}
    	});
    }
    

    /**
     * Initialize widget layout within the main GUI.
     */
    private void initLayout() {
        // The form goes in a "General" tab next to a "Settings" tab for bgChoice, or alone when
        // the background menu is hidden; the Submit/Cancel row always sits at the bottom.
        this.setLayout(new BorderLayout());
        final JPanel mainPanel = new JPanel();
        mainPanel.setLayout(new BoxLayout(mainPanel, BoxLayout.Y_AXIS));

        mainPanel.add(GuiUtilityMethods.getComboPanel(this.seqSetCombo, "Select Sequence Set"));
        JPanel projectPanel = GuiUtilityMethods.
        		getButtonCheckboxThenComboPanel(this.addProjectButton, this.projectCheckBox, this.projectAnnoCombo.getJComboBox(),
        				"Select Project (optional)", GuiUtilityMethods.wrapTextWithNewLine(
        		    			"<html>Associate the imported <b>Data Set</b>s with a <b>Project</b>.  This is not required, " +
        		    			"and is primarily used for organizing data in tables", 100, "<br>"));
        mainPanel.add(projectPanel);
        
        JPanel annoPanelLocationSet  = new JPanel();
        annoPanelLocationSet.setLayout(new BoxLayout(annoPanelLocationSet, BoxLayout.Y_AXIS));
        annoPanelLocationSet.setBorder(GuiUtilityMethods.getTitledBorder("Enter Annotation for Location Set"));
        // The maximum size caps this block at the default menu width so the vertical BoxLayout
        // does not stretch it across the window.
        annoPanelLocationSet.setMaximumSize(new Dimension(DefaultSettings.DEFAULT_MAX_MENU_WIDTH, 20));
        
        JPanel ltPanel = new JPanel();
        ltPanel.setBackground(new Color(0,0,75));
        ltPanel.setLayout(new BoxLayout(ltPanel, BoxLayout.X_AXIS));
        ltPanel.setBorder(new CompoundBorder(new BevelBorder(BevelBorder.RAISED, Color.DARK_GRAY, Color.LIGHT_GRAY), 
        		new EmptyBorder(5,5,5,5)));
        JComboBox ltBox = this.locationTypeCombo.getJComboBox();
        JLabel ltLabel = new JLabel("Location Type: ");
        ltLabel.setFont(ltLabel.getFont().deriveFont(Font.BOLD | Font.ITALIC, 9f));
        // Asks the Substance look-and-feel to colorize fully, so the dark blue background shows
        // behind the white label.
        ltPanel.putClientProperty("substancelaf.colorizationFactor", 1.0);
        ltLabel.setForeground(Color.white);
        ltPanel.add(ltLabel);
        ltPanel.add(ltBox);
        
        annoPanelLocationSet.add(ltPanel);
        annoPanelLocationSet.add(lsAnno);
        
        mainPanel.add(annoPanelLocationSet);

        fileSelectionField.setBorder(GuiUtilityMethods.getTitledBorder("Select a File"));
        fileSelectionField.setMaximumSize(new Dimension(DefaultSettings.DEFAULT_MAX_MENU_WIDTH, 20));
        mainPanel.add(fileSelectionField);
        
        //DATA COLUMN DISPLAY CONTAINER
        displayPanel = new JPanel();
        displayPanel.setLayout(new BoxLayout(displayPanel, BoxLayout.Y_AXIS));
        displayPanel.setBackground(Color.BLACK);
        JLabel lbl = new JLabel("Your data columns will appear here once you load a file...");
        lbl.setFont(lbl.getFont().deriveFont(Font.ITALIC, 16f));
        lbl.setForeground(Color.DARK_GRAY);
        lbl.setAlignmentX(Component.CENTER_ALIGNMENT);
        lbl.setAlignmentY(Component.CENTER_ALIGNMENT);
        
        displayPanel.add(Box.createVerticalGlue());
        displayPanel.add(lbl);
        displayPanel.add(Box.createVerticalGlue());
        
        displayScroll = new JScrollPane(displayPanel);
        mainPanel.add(displayScroll);
        
        JPanel buttonPanel = new JPanel(new GridLayout(1, 2));
        buttonPanel.add(submitButton);
        buttonPanel.add(cancelButton);
        
        // When this setting hides the background menu, bgChoice is never shown, yet
        // attemptToFinalize still reads its default state.
        if (!GlobalSettings.getInstance().isHideBackgroundCalculationMenu()) {
        	JTabbedPane tabPane = new JTabbedPane();
        	tabPane.addTab("General", mainPanel);
        	JPanel settingsPanel = new JPanel();
        	settingsPanel.setLayout(new BoxLayout(settingsPanel, BoxLayout.Y_AXIS));
        	settingsPanel.add(this.bgChoice);
        	settingsPanel.add(Box.createVerticalGlue());
        	tabPane.addTab("Settings", settingsPanel);
        	this.add(tabPane, BorderLayout.CENTER);
        } else {
        	this.add(mainPanel, BorderLayout.CENTER);
        }
        this.add(buttonPanel, BorderLayout.SOUTH);
    }
    
    /**
     * Sets every row's combo to the given type, including rows marked IGNORE; used by each row's
     * "Apply to all" button.
     */
    private void updateDataTypeBoxes(DataType dataTypeToSelect) {
    	for (GenericComboBox<DataType> dtBox : currentDataTypeComboBoxes) {
    		dtBox.setObjectAsSelected(dataTypeToSelect);
    	}
    }

    /**
     * Adds a right-click ActionListener which selects an existing DataSet name as template.
     * @param anno
     */
    private void addActionListener(final TextEditorPanel anno) {
    	// Like the Location Set template in initListeners, but lists Data Sets of the current
    	// Sequence Set and copies only the name into entry 0 of this row's field.
    	ActionListener al = new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent event) {
				SequenceSet obj = seqSetCombo.getCurrentSelectedObject();
				if (obj == null) {
					return;
				}
                List<? extends Object> list = AnnoIndex.getInstance().dataSet_GET_FOR_SEQUENCESET_ORDERED(obj);
                if (list.isEmpty()) {
                    SoundController.getInstance().playError();
                    BottomDisplay.getInstance().setText("No existing items match current Sequence Set...", 2000);
                    return;
                }
                NameOptionsBox box = new NameOptionsBox(list, NameOptionsBox.getTooltipNameOnly("Data Set"));
                GUIController.getInstance().launchInModalFrame(box, new Dimension(400, 450),
                        "Choose existing Data Set as template");
                if (!box.entrySubmitted()) {
                    return;
                }
                Annotated annotated = (Annotated) box.getSelectedObject();
                SoundController.getInstance().playClick1();
                anno.setText(0, annotated.getName());
			}
    		
    	};
    	anno.addRightClickActionListenerToEntry(0, al);
    	
    }

    /**
     * Update the visualization window to reflect the match columns.
     */
    private void updateDisplayPanel() {
	    // BG_COLOR and BG2_COLOR are the normal row colors; DISABLED_COLOR marks a row switched
	    // off with IGNORE.
	    Color BG_COLOR = new Color(0,0,40);
	    Color BG2_COLOR = new Color(20,20,0);
	    Color DISABLED_COLOR = new Color(50,0,0);
        // Old rows are dropped so a rescan does not stack new rows under old ones; scanFile has
        // already cleared the matching lists.
        displayPanel.removeAll();
        
        JPanel innerPanel = new JPanel();
        innerPanel.setLayout(new BoxLayout(innerPanel, BoxLayout.Y_AXIS));
        
        // Reached after an invalid file or when the file type accepts none of the headers.
        if (currentHeaders.isEmpty()) {
        	JLabel lbl = new JLabel("Your data columns will appear here once you load a file...");
            lbl.setFont(lbl.getFont().deriveFont(Font.ITALIC, 16f));
            lbl.setForeground(Color.DARK_GRAY);
            lbl.setAlignmentX(Component.CENTER_ALIGNMENT);
            lbl.setAlignmentY(Component.CENTER_ALIGNMENT);
            displayPanel.add(Box.createVerticalGlue());
            displayPanel.add(lbl);
            displayPanel.add(Box.createVerticalGlue());
        } else {
        	JPanel addDTPanel = GuiUtilityMethods.centerAlignUsingBoxLayout(addDataTypeButton);
        	addDTPanel.setBackground(Color.BLACK);
        	addDTPanel.putClientProperty( "substancelaf.colorizationFactor", 1.0 );
        	addDTPanel.setBorder(new EmptyBorder(3,0,3,0));
        	innerPanel.add(addDTPanel);
        	
        	// Shown each time a scan yields columns while no Data Types exist, since no row could
        	// then be given a type.
        	if (AnnoIndex.getInstance().dataTypes_GET_ALL().isEmpty()) {
        		SoundController.getInstance().playPop();
        		JOptionPane.showMessageDialog(
        				this, 
        				"Each column of data must be assigned to a Data Type using the associated\n" +
        				"pull-down box.  Your database currently has no Data Types.  Use the 'Create\n" +
        		    	"new Data Type' button to create one.", 
        		    	"", 
        		    	JOptionPane.INFORMATION_MESSAGE);
        	}
        	
        	for (String header : currentHeaders) {
        		// The Data Set name starts as the column header, within
        		// StaticSettings.MAX_NAME_SIZE.
        		final TextEditorPanel nameField =  new TextEditorPanel(header, StaticSettings.MAX_NAME_SIZE, 
				"Data Set Name for Column: " + header);
        		addActionListener(nameField);
        		
        		final JPanel comboPanel = new JPanel(new BorderLayout());
        		final Color c = BG2_COLOR;
        		comboPanel.setBackground(c);
        		final GenericComboBox<DataType> dtCombo = new GenericComboBox<DataType>(
        				AnnoIndex.getInstance().dataTypes_GET_ALL_ORDERED());
        		JComboBox dtBox = dtCombo.getJComboBox();
        		dtBox.setOpaque(true);
        		dtBox.setMaximumSize(new Dimension(2000, 20));
        		final JPanel dtP = GuiUtilityMethods.verticalCenterAlignUsingBoxLayout(dtBox);
        		dtP.setOpaque(false);
        		comboPanel.add(dtP, BorderLayout.CENTER);
        		comboPanel.setBorder(GuiUtilityMethods.getDataBrowserTitledBorder("Select Data Type:"));
        		
        		final JButton applyToAllButton = new JButton("Apply to all");
        		applyToAllButton.setToolTipText(GuiUtilityMethods.
        				wrapTextWithNewLine("<html>Press button to apply <b>Data Type</b> selection to all rows.", 100, "<br>"));
        		applyToAllButton.setFont(applyToAllButton.getFont().deriveFont(9f));
        		// Copies this row's current Data Type to every row; for example picking a type in
        		// row 2 and pressing here sets rows 1 to n to it.
        		applyToAllButton.addActionListener(new ActionListener() {
        			@Override
        			public void actionPerformed(ActionEvent event) {
        				updateDataTypeBoxes(dtCombo.getCurrentSelectedObject());
        			}
        		});
        		
        		final JPanel bP = GuiUtilityMethods.centerAlignUsingBoxLayout(applyToAllButton);
        		bP.setOpaque(false);
        		comboPanel.add(bP, BorderLayout.SOUTH);
        		// The first Data Type is preselected, so rows start with a non-null type whenever
        		// any type exists.
        		dtCombo.setFirstObjectAsSelected();
        		
        		final JPanel rowPanel = new JPanel();
        		rowPanel.setLayout(new GridLayout(1,2));
        		rowPanel.setBackground(c);
        		rowPanel.putClientProperty( "substancelaf.colorizationFactor", 1.0 );
        		
        		JButton ignore = new JButton("IGNORE");
        		// Toggles the column's inclusion using the name field's enabled state as the flag;
        		// attemptToFinalize skips rows whose field is disabled. The Data Type combo stays
        		// enabled, so "Apply to all" from another row still changes it.
        		ignore.addActionListener(new ActionListener() {
					@Override
					public void actionPerformed(ActionEvent event) {
						boolean enable = !nameField.isEnabled();
						applyToAllButton.setEnabled(enable);
						nameField.setEnabled(enable);
						if (!enable) {
							nameField.setBackground(DISABLED_COLOR);
							comboPanel.setBackground(DISABLED_COLOR);
							rowPanel.setBackground(DISABLED_COLOR);
						} else {
							nameField.setBackground(BG_COLOR);
							comboPanel.setBackground(BG2_COLOR);
							rowPanel.setBackground(BG2_COLOR);
						}
					}
        			
        		});
        		JPanel iP = GuiUtilityMethods.verticalCenterAlignUsingBoxLayout(ignore);
				iP.setOpaque(false);
        		
        		JPanel leftPanel = new JPanel(new BorderLayout());
        		leftPanel.setOpaque(false);
        		leftPanel.add(iP, BorderLayout.WEST);
        		leftPanel.add(comboPanel, BorderLayout.CENTER);
        		
        		rowPanel.add(leftPanel);
        		rowPanel.add(nameField);
        		rowPanel.setMaximumSize(new Dimension(2000, 80));
        		innerPanel.add(rowPanel);

        		// Appended in header order, so index i here matches currentHeaders.get(i) in
        		// attemptToFinalize.
        		currentDataSetNameFields.add(nameField);
        		currentDataTypeComboBoxes.add(dtCombo);
        	}
        }
        
        displayPanel.add(innerPanel);
        displayPanel.revalidate();
        displayPanel.repaint();
    }

    /**
     * Initialize default settings for menu parameters prior to display.
     */
    private void initSettings() {
    	// The project box starts ticked only if the project combo has entries at this point.
    	this.projectCheckBox.setSelected(!projectAnnoCombo.isCurrentlyEmpty());
        SequenceSet defaultSeqSet = GlobalSettings.getInstance().getPreferredSequenceSet();
        if (defaultSeqSet != null) {
        	this.seqSetCombo.setObjectAsSelected(defaultSeqSet);
        }
        
        // AgilentSegment files default to BindingRegion; every other type starts on the first
        // Location Type.
        if (this.fileType == ImportFileType.AgilentSegment) {
        	this.locationTypeCombo.setObjectAsSelected(LocationType.BindingRegion);
        } else {
        	this.locationTypeCombo.setFirstObjectAsSelected();
        }
        this.projectAnnoCombo.setFirstObjectAsSelected();
        
        // With no projects the combo is disabled, and attemptToFinalize then treats the import as
        // global.
        if (this.projectAnnoCombo.getCurrentObjectsInCombo().isEmpty()) {
        	this.projectAnnoCombo.getJComboBox().setEnabled(false);
        }
        
        // Submit stays off until a scanned file yields at least one data column; Cancel and the
        // add buttons remain usable.
        buttonsEnabled(false, true, true);
    }

    /**
     * Initialize and add listeners to manage button interaction.
     */
    private void initButtonListeners() {
        cancelButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent event) {
                GuiUtilityMethods.closeFrame(ImportLocationAndDataSetMenu.this);
            }
        });
        submitButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent event) {
                attemptToFinalize();
            }
        });

        addProjectButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent event) {
                attemptToAddProject();
            }
        });
        addDataTypeButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent event) {
                attemptToAddDataType();
            }
        });

    }
    
    /**
     * Takes a snapshot of all Data Types, opens the creation menu in a modal frame, then compares
     * the new list with the snapshot to find an added type.
     */
    private void attemptToAddDataType() {
    	AnnoIndex index = AnnoIndex.getInstance();
        GuiUtilityMethods.disableCloseOfParentalJDialog(this);
        
        // Everything except the modal menu is locked while it is open, and window closing is
        // blocked around it.
        buttonsEnabled(false, false, false);
        Set<DataType> currentDataTypes = index.dataTypes_GET_ALL();
        AddDataTypeMenu menu = new AddDataTypeMenu();
        GUIController.getInstance().launchInModalFrame(menu, new Dimension(600, 400), "Add Data Type");
        GuiUtilityMethods.enableCloseOfParentalJDialog(this);
        List<DataType> newDataTypes = index.dataTypes_GET_ALL_ORDERED();
        // A size change shows something was added; for example 3 types before and 4 after. The
        // first type missing from the snapshot is taken as new.
        if (newDataTypes.size() != currentDataTypes.size()) {
            for (DataType dt : newDataTypes) {
                if (!currentDataTypes.contains(dt)) {
                    // this is the new data type
                	for (GenericComboBox<DataType> dtCombo : currentDataTypeComboBoxes) {
                		DataType current = dtCombo.getCurrentSelectedObject();
                		// Each row's combo is rebuilt with the full list; a row keeps its earlier
                		// choice, and only a row with no choice gets the new type.
                		dtCombo.reinitializeBox(index.dataTypes_GET_ALL_ORDERED());
                		if (current != null) {
                			dtCombo.setObjectAsSelected(current);
                		} else {
                			dtCombo.setObjectAsSelected(dt);
                		}
                	}
                    break;
                }
            }
        }
        // Submit comes back only if the current file produced columns.
        buttonsEnabled(!currentHeaders.isEmpty(), true, true);
    }

    /**
     * Attempts to add a new Project annotation to the database.
     */
    private void attemptToAddProject() {
    	// Same snapshot-and-compare pattern as attemptToAddDataType, for projects; the new project
    	// is offered for the currently chosen Sequence Set.
    	AnnoIndex index = AnnoIndex.getInstance();
        GuiUtilityMethods.disableCloseOfParentalJDialog(this);
        
        buttonsEnabled(false, false, false);
        Set<ProjectAnno> currentProjects = index.projectAnnos_GET_ALL();
        AddProjectMenu menu = new AddProjectMenu(seqSetCombo.getCurrentSelectedObject());
        GUIController.getInstance().launchInModalFrame(menu, new Dimension(500, 400), "Add Project Annotation");
        
        GuiUtilityMethods.enableCloseOfParentalJDialog(this); 
        List<ProjectAnno> newProjects = index.projectAnnos_GET_ALL_ORDERED();
        if (newProjects.size() != currentProjects.size()) {
            for (ProjectAnno proj : newProjects) {
                if (!currentProjects.contains(proj)) {
                    // this is the new project
                	projectAnnoCombo.reinitializeBox(index.projectAnnos_GET_ALL_ORDERED(), 
                			index.projectAnnos_GET_SEQUENCESET_MAP());
                    projectAnnoCombo.setObjectAsSelected(proj);
                    projectCheckBox.setEnabled(true);
                    projectCheckBox.setSelected(true);
                    break;
                }
            }
        }
        
        // Submit comes back only if the current file produced columns.
        buttonsEnabled(!currentHeaders.isEmpty(), true, true);
    }


    /**
     * Scans the selected file and collects the data column headers; shows an error dialog
     * and clears the file selection if the file is invalid.
     * 
     * @param dataFile
     */
	private void scanFile(File dataFile) {
		// All three parallel lists are cleared together so rows from an earlier file never pair
		// with new headers; Submit is off until the scan succeeds.
		currentHeaders.clear();
		currentDataSetNameFields.clear();
		currentDataTypeComboBoxes.clear();
		buttonsEnabled(false, true, true);
		
		ScanFile scanner = new ScanFile(fileType, dataFile, 1);
		scanner.scanFile(false, null);
		
		// A non-null message means the file is invalid: it is shown, the file display is cleared,
		// and currentHeaders stays empty, so the placeholder returns.
		String errMessage = scanner.getErrorHtmlOrNullifValid();
		if (errMessage != null) {		
			JOptionPane optionPane = new JOptionPane();
	        optionPane.setMessage(errMessage);
	        optionPane.setMessageType(JOptionPane.INFORMATION_MESSAGE);
	        JDialog dialog = optionPane.createDialog(getRootPane(), "");
	        dialog.setVisible(true);
	        
	        fileSelectionField.clearFileDisplay();
		} else {
			// The scanner's headers are not consulted for these types, so exactly one row, named
			// SCORE, results.
			if (fileType.isUcscStyle()) { // ucsc files can have scores, so add them as an additional column
				currentHeaders.add("SCORE");
			} else {
				// Only headers that the file type accepts as Data Set columns are kept; if none
				// pass, Submit stays disabled.
				for (String s : scanner.getRemainingHeaders()) {
					if (fileType.isValidDataSetHeader(s)) {
						currentHeaders.add(s);
					}
				}
			}
			
			boolean enableSubmit = !(currentHeaders.isEmpty());
			buttonsEnabled(enableSubmit, true, true);
		}
		// Runs for valid and invalid files alike, so the display always matches currentHeaders.
		updateDisplayPanel();
	}
	
	/**
     * Validates current parameters and attempts to pass to DB.  Errors if parameters are incomplete/contradictory.
     */
    private void attemptToFinalize() {
        String locName = lsAnno.getEntry(0, true);
        String locDesc = lsAnno.getEntry(1, true);
        LocationType locationType = locationTypeCombo.getCurrentSelectedObject();
        SequenceSet finalSeqSet = seqSetCombo.getCurrentSelectedObject();
        // The import stays global unless the project combo is enabled, the box is ticked and a
        // project is selected; all three are needed.
        boolean assignGlobal = true;
        
        //If JComboBox is enabled, the user selected a specific project
        if (projectAnnoCombo.getJComboBox().isEnabled() && 
        		projectCheckBox.isSelected() && projectAnnoCombo.getCurrentSelectedObject() != null) {
        	assignGlobal = false;
        }
        
        ProjectAnno finalProjectAnno = assignGlobal ? null : projectAnnoCombo.getCurrentSelectedObject();
        File sourceFile = fileSelectionField.getSelectedFile();
        double[] acgtBG = null;
        
        // If the Sequence Set option is chosen but no Sequence Set is selected, the manual branch
        // is tried instead, and the missing Sequence Set is reported below.
        if (bgChoice.isUseSequenceSetSelected() && finalSeqSet != null) {
			// On an SQLException the user is told and nothing is imported. acgtBG stays null when
			// neither background option applies.
			try {
				acgtBG = DatabaseFetcher.getInstance().sequenceSet_GET_BG_FREQ(finalSeqSet);
			} catch (SQLException e) {
				e.printStackTrace();
				JOptionPane.showMessageDialog(getRootPane(), "Could not read the background frequencies of the Sequence Set.", "", JOptionPane.ERROR_MESSAGE);
				return;
			}
		} else if (bgChoice.isEnterManuallySelected()) {	
			acgtBG = bgChoice.getManualBackgroundFrequencies();
		}

        // Every failed check adds one list item and sets the flag, so all problems are shown
        // together in one dialog.
        boolean error = false;
        String errMessage = "<html><b>Missing parameter(s):<ul>";

        if (finalSeqSet == null) {
            error = true;
            errMessage += "<li>Sequence Set not selected";
        }

        // The name must be non-empty and not used by any existing Location Set.
        if (locName == null || locName.isEmpty()) {
        	error = true;
        	errMessage += "<li>Need valid Location Set name";
        } else {
        	if (AnnoIndex.getInstance().locationSet_GET_BY_NAME(locName) != null) {
        		error = true;
        		errMessage += "<li>Location Set name already taken";
        	}
        }
        
        if (locationType == null) {
        	error = true;
        	errMessage += "<li>No Location Type selected";
        }

        if (!assignGlobal && finalProjectAnno == null) {
            error = true;
            errMessage += "<li>No Project selected";
        }

        // A missing or deleted file also clears the file display.
        if (sourceFile == null || !sourceFile.exists()) {
            error = true;
            errMessage += "<li>File not found";
            fileSelectionField.clearFileDisplay();
        }
        
        if (bgChoice.isEnterManuallySelected()) {
    		// Manual frequencies must sum to between 0.9 and 1.01; for example four entries of
    		// 0.25 sum to 1.0 and pass, while four of 0.2 sum to 0.8 and fail.
    		if (bgChoice.getSumOfEnteredBackgroundFrequencies() < 0.9) {
    			error = true;
    			errMessage += "<li>Sum of background frequencies should be close to 100%";
    		} else if (bgChoice.getSumOfEnteredBackgroundFrequencies() > 1.01) {
    			error = true;
    			errMessage += "<li>Sum of background frequencies cannot exceed 100%";
    		}
    	}
     
        // the map in which these Data Sets and their unique names are placed (String is column header from file)
        LocationSet temporaryLocationSet = new LocationSet(locName, locDesc, locationType,  finalProjectAnno, finalSeqSet);
        Map<DataSet, String> dataSet2header = new HashMap<DataSet, String>();
        // Tracks names already used in this import, so two rows cannot share a name even when
        // neither exists in the database yet.
        Set<String> namesForDS = new HashSet<String>();
        // Column checks run only when the checks above passed, so row errors can appear on a
        // second attempt.
        if (!error) {
        	int i = 0;
        	for (String header : currentHeaders) {
        		// Ignored rows are skipped, but i still advances so it stays aligned with
        		// currentHeaders.
        		if (!currentDataSetNameFields.get(i).isEnabled()) {
        			i++;
        			continue;
        		}
        		
        		DataType dataType = currentDataTypeComboBoxes.get(i).getCurrentSelectedObject();
        		if (dataType == null) {
        			error = true;
                    errMessage += "<li>No Data Type selected for column: "+header;
        		}
        		
        		// For AgilentSegment imports every kept column's Data Type must have the Decimal
        		// value type.
        		if (fileType == ImportFileType.AgilentSegment && dataType != null && dataType.getValueType() != ValueType.Decimal) {
        			error = true;
        			errMessage += "<li>Value Type for Data Type must be 'Decimal': "+header;
        		}
        		
        		String name = currentDataSetNameFields.get(i).getFirstEntry();
        		// Checked in order: empty, repeated within this form, then already in the
        		// database; only a name passing all three is recorded in namesForDS.
        		if (name.isEmpty()) {
        			error = true;
					errMessage += "<li>Data Set has no name in row: "+header;
				} else if (namesForDS.contains(name)) {
					error = true;
					errMessage += "<li>Duplicate Data Set name entry: " + name;
				} else if (AnnoIndex.getInstance().dataSet_CHECK_IF_NAME_IS_TAKEN(name)) { 
					error = true;
					errMessage += "<li>Data Set name already exists: " + name;
				} else {
					namesForDS.add(name);
				}
        		
        		// The entry is added even for a row with an error; the error flag stops submission
        		// anyway. Each Data Set gets an empty description.
        		dataSet2header.put(new DataSet(finalProjectAnno, temporaryLocationSet, dataType, name, ""), header);
        		i++;
        	}
        	// Reached when every row is marked IGNORE.
        	if (dataSet2header.isEmpty()) {
    			error = true;
    			errMessage += "<li>No data columns selected for entry";
    		}
        	
        }
        

        // Shown as an information dialog; the form stays open for corrections.
        if (error) {
        	 JOptionPane optionPane = new JOptionPane();
             optionPane.setMessage(errMessage);
             optionPane.setMessageType(JOptionPane.INFORMATION_MESSAGE);
             JDialog dialog = optionPane.createDialog(getRootPane(), "");
             dialog.setVisible(true);
            return;
        }

        //add the data with a task
        DatabaseTask task =  new ImportLocationSetAndDataSetToDB(this, 
        		dataSet2header, 
        		temporaryLocationSet,
        		sourceFile, fileType, acgtBG);
        		
        // Runs the import with a modal progress display; the menu closes afterwards only on
        // success and only if the global setting asks for it.
        task.runTaskWithModalProgressDisplay();

        if (task.wasSuccessful() && GlobalSettings.getInstance().isCloseUtilitiesAfterCompletion()) {
            GuiUtilityMethods.closeFrame(ImportLocationAndDataSetMenu.this);
        }
        // Submit is re-enabled because getting this far required at least one column.
        buttonsEnabled(true, true, true);

    }

    /**
     * The file selection panel follows the add-buttons flag, so choosing a file is blocked while a
     * sub-menu is open.
     */
    private void buttonsEnabled(boolean enableSubmit, boolean enableCancel, boolean enableAddButtons) {
        this.cancelButton.setEnabled(enableCancel);
        this.submitButton.setEnabled(enableSubmit);
        this.addProjectButton.setEnabled(enableAddButtons);
        this.addDataTypeButton.setEnabled(enableAddButtons);
        this.fileSelectionField.setEnabled(enableAddButtons);
    }
    
    /**
     * Called when the file selection changes; the updated object is ignored and the
     * currently selected file is rescanned.
     */
	@Override
	public void updated(Object updatedObject) {
		// The argument is ignored; the file is read from the selection panel and scanned again.
		File selectedFile = fileSelectionField.getSelectedFile();
		scanFile(selectedFile);
	}
	
}
