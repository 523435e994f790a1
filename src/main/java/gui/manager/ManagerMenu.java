/*
 * Builds a tabbed manager panel with one table for each kind of annotation: sequence sets,
 * location sets, data sets, tiled sets, data types, projects and motifs. Each table is filled from
 * the annotation index at construction, with motifs coming from the motif index. Each table is
 * handed its own delete and summary buttons, which sit above it in its tab. Deletion listeners
 * keep the tables consistent: removing a data type, project or location set notifies the tables
 * that depend on it, and removing a data set refreshes the location set counts. Switching tabs
 * moves keyboard focus to that tab's table.
 */
package gui.manager;

import annotations.DataSet;
import annotations.DataType;
import annotations.LocationSet;
import annotations.ProjectAnno;
import annotations.SequenceSet;
import annotations.TiledSet;
import annotations.indices.AnnoIndex;
import annotations.indices.MotifIndex;
import annotations.interfaces.AnnotationDeletionListener;
import annotations.motifs.ScorableSeq;

import gui.manager.tables.DataSetTable;
import gui.manager.tables.DataTypeTable;
import gui.manager.tables.LocationSetTable;
import gui.manager.tables.MotifTable;
import gui.manager.tables.ProjectTable;
import gui.manager.tables.SequenceSetTable;
import gui.manager.tables.TiledSetTable;
import gui.menus.components.commonelements.GenericComboBox;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.util.ArrayList;
import java.util.List;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.border.BevelBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import settings.DefaultSettings;
import settings.StaticSettings;

import utilities.gui.ColorStatics;
import utilities.gui.GuiUtilityMethods;

public class ManagerMenu extends JPanel {

    /**
     * The seven tables, each shown in its own tab; they are held as fields because the deletion
     * listeners call from one table into another.
     */
    private final SequenceSetTable seqSetTable;
    private final LocationSetTable locationSetTable;
    private final DataSetTable dataSetTable;
    private final TiledSetTable tiledSetTable;
    private final DataTypeTable dataTypeTable;
    private final ProjectTable projectTable;
    private final MotifTable motifTable;
    
    /**
     * One delete button per table, matched to it by suffix as paired in the constructor. Field
     * initializers run before the constructor body, so these buttons exist by the time the tables
     * are built with them.
     */
    private final JButton delButtonSS = getButton();
    private final JButton delButtonLS = getButton();
    private final JButton delButtonPJ = getButton();
    private final JButton delButtonDT = getButton();
    private final JButton delButtonDS = getButton();
    private final JButton delButtonTS = getButton();
    private final JButton delButtonSM = getButton();
    
    /**
     * Summary buttons, paired with the delete buttons by the same suffix; like them they start
     * disabled and go to the matching table's constructor.
     */
    private final JButton sButtonSS = getSummaryButton();
    private final JButton sButtonLS = getSummaryButton();
    private final JButton sButtonPJ = getSummaryButton();
    private final JButton sButtonDT = getSummaryButton();
    private final JButton sButtonDS = getSummaryButton();
    private final JButton sButtonTS = getSummaryButton();
    private final JButton sButtonSM = getSummaryButton();

    // Combo menu for selecting a sequence set.
    private final GenericComboBox<SequenceSet> seqSetCombo;
    
    /**
     * Loads every table from the indexes in display order, then lays out the tabs and wires the
     * cross-table deletion listeners; the listeners reference all the tables, so they are attached
     * last.
     */
    public ManagerMenu(){
        
        AnnoIndex index = AnnoIndex.getInstance();
        
        List<SequenceSet> seqSets = AnnoIndex.getInstance().sequenceSets_GET_ALL_ORDERED();
        seqSetTable = new SequenceSetTable(seqSets.toArray(new SequenceSet[seqSets.size()]), delButtonSS, sButtonSS);
        
        List<LocationSet> locationSets = index.locationSet_GET_ALL_ORDERED();
        LocationSet[] lsArray = locationSets.toArray(new LocationSet[locationSets.size()]);
        locationSetTable = new LocationSetTable(lsArray, delButtonLS, sButtonLS);

        // Data sets are collected per sequence set, so the table lists the data sets of the first
        // sequence set in index order, then those of the second, and so on; a sequence set with no
        // data sets adds nothing.
        List<DataSet> dataSets = new ArrayList<DataSet>();
        for(SequenceSet ss : index.sequenceSets_GET_ALL_ORDERED()){
            dataSets.addAll(index.dataSet_GET_ALL_FOR_SEQUENCESET_ORDERED(ss));
        }
        dataSetTable = new DataSetTable(dataSets.toArray(new DataSet[dataSets.size()]), delButtonDS, sButtonDS);

        List<TiledSet> tiledSets = index.tiledSet_GET_ALL_ORDERED();
        tiledSetTable = new TiledSetTable(tiledSets.toArray(new TiledSet[tiledSets.size()]), delButtonTS, sButtonTS);
        
        List<ProjectAnno> projects = index.projectAnnos_GET_ALL_ORDERED();
        projectTable = new ProjectTable(projects.toArray(new ProjectAnno[projects.size()]), delButtonPJ, sButtonPJ);
        
        List<DataType> dataTypes = index.dataTypes_GET_ALL_ORDERED();
        dataTypeTable = new DataTypeTable(dataTypes.toArray(new DataType[dataTypes.size()]), delButtonDT, sButtonDT);
        
        List<ScorableSeq> motifs = MotifIndex.getInstance().getMotifsOrderedByName();
        motifTable = new MotifTable(motifs.toArray(new ScorableSeq[motifs.size()]), delButtonSM, sButtonSM);
        
        seqSetCombo = new GenericComboBox<SequenceSet>(index.sequenceSets_GET_ALL_ORDERED());
        
        initLayout();
        initSettings();
        initDeletionListeners();
    }
    
    /**
     * Builds a delete button with the trash icon at a preferred 100 by 34 size; it starts
     * disabled, and this class never enables it itself.
     */
    private JButton getButton() {

        JButton trash = new JButton(StaticSettings.ICON_TRASH);
        trash.setPreferredSize(new Dimension(100, 34));
        trash.setToolTipText("Click to delete selected items");
        trash.setEnabled(false);
        trash.setBackground(Color.orange);
        return trash;
    }
    
    /**
     * Builds a summary button the same size as the delete button, light green and disabled at
     * first, so the two line up in each tab's button bar.
     */
    private JButton getSummaryButton() {

        JButton sb = new JButton(StaticSettings.ICON_SUMMARY);
        sb.setPreferredSize(new Dimension(100, 34));
        sb.setToolTipText("Click to view/modify selected item");
        sb.setEnabled(false);
        sb.setBackground(ColorStatics.LIGHT_GREEN);
        return sb;
    }
    
    /**
     * Connects deletions between tables: a deleted data type reaches the data set and tiled set
     * tables, a deleted project reaches the data set, motif and tiled set tables, and a deleted
     * location set reaches the data set table. A deleted data set only triggers a recount of data
     * sets in the location set table's model.
     */
    private void initDeletionListeners() {

       dataTypeTable.addAnnotationDeletionListener(new AnnotationDeletionListener<DataType>(){
            @Override
            public void annotationDeleted(DataType dt) {
                dataSetTable.dataTypeDeleted(dt);
                tiledSetTable.dataTypeDeleted(dt);
            }
        });

       projectTable.addAnnotationDeletionListener(new AnnotationDeletionListener<ProjectAnno>(){
            @Override
            public void annotationDeleted(ProjectAnno proj) {
                dataSetTable.projectDeleted(proj);
                motifTable.projectDeleted(proj);
                tiledSetTable.projectDeleted(proj);
            }
        });
       
       locationSetTable.addAnnotationDeletionListener(new AnnotationDeletionListener<LocationSet>(){
            @Override
            public void annotationDeleted(LocationSet ls) {
                dataSetTable.locationSetDeleted(ls);
            }
        });
       
       dataSetTable.addAnnotationDeletionListener(new AnnotationDeletionListener<DataSet>(){
            @Override
            public void annotationDeleted(DataSet ds) {
                locationSetTable.getCoreModel().updateDataSetCounts();
            }
        });
       
    }
    
    private void initSettings() {
        
    }

    /**
     * Wraps each table in a scroll pane and places it in a tab with its buttons and background
     * colour.
     */
    private void initLayout() {

        JScrollPane ssScroll = new JScrollPane(seqSetTable);
        JScrollPane lsScroll = new JScrollPane(locationSetTable);
        JScrollPane dsScroll = new JScrollPane(dataSetTable);
        JScrollPane wsScroll = new JScrollPane(tiledSetTable);
        JScrollPane dtScroll = new JScrollPane(dataTypeTable);
        JScrollPane pjScroll = new JScrollPane(projectTable);
        JScrollPane smScroll = new JScrollPane(motifTable);

        JPanel comboPanel = new JPanel(new GridBagLayout());
        comboPanel.setBackground(new Color(255,250,205,150));
        
        GridBagConstraints c = new GridBagConstraints();
        c.gridx = 0; c.gridy = 0; c.weightx=1; c.weighty=1;
        c.fill = GridBagConstraints.HORIZONTAL;

        comboPanel.setBorder(GuiUtilityMethods.getTitledBorder("Select Sequence Set"));
        comboPanel.setMaximumSize(new Dimension(DefaultSettings.DEFAULT_MAX_MENU_WIDTH, 20));
        comboPanel.add(seqSetCombo.getJComboBox(),c);

        JPanel configPanel = new JPanel();
        configPanel.setLayout(new BoxLayout(configPanel, BoxLayout.PAGE_AXIS));
        configPanel.add(comboPanel);
        configPanel.add(Box.createVerticalGlue());

        JTabbedPane tabPane = new JTabbedPane();
        // Tabs are added in a fixed order, with index 0 for Sequence Sets through index 6 for
        // Motifs. The case numbers in the focus listener below depend on this order, so reordering
        // or inserting a tab means updating that switch too.
        tabPane.addTab("Sequence Sets", getTablePanel(ssScroll,delButtonSS, sButtonSS, new Color(185,245,245)));
        tabPane.addTab("Location Sets", getTablePanel(lsScroll,delButtonLS, sButtonLS, new Color(245,235,160)));
        tabPane.addTab("Data Sets",getTablePanel(dsScroll,delButtonDS, sButtonDS, new Color(255,180,140)));
        tabPane.addTab("Tiled Sets", getTablePanel(wsScroll,delButtonTS, sButtonTS, new Color(220,220,255)));
        tabPane.addTab("Data Types", getTablePanel(dtScroll,delButtonDT, sButtonDT, new Color(202,255,112)));
        tabPane.addTab("Projects", getTablePanel(pjScroll,delButtonPJ, sButtonPJ, new Color(255,220,50)));
        tabPane.addTab("Motifs", getTablePanel(smScroll,delButtonSM, sButtonSM, new Color(255,190,225)));

        setLayout(new BorderLayout());
        add(tabPane,BorderLayout.CENTER);

            // Give the table of the newly selected tab the focus
            tabPane.addChangeListener(new ChangeListener() {
                @Override
                public void stateChanged(ChangeEvent e) {

                    // Get the selected tab index
                    int index = tabPane.getSelectedIndex();

                    // getSelectedIndex gives -1 when no tab is selected, in which case there is no
                    // table to focus.
                    if (index < 0) {
                        return;
                    } else {

                        // Maps the selected index back to its table; for example, selecting the
                        // Data Sets tab gives index 2 and focuses dataSetTable.
                        switch (index) {

                            case (0): {
                                seqSetTable.requestFocus();
                                break;
                            }

                            case (1): {
                                locationSetTable.requestFocus();
                                break;
                            }

                            case (2): {
                                dataSetTable.requestFocus();
                                break;
                            }
                                
                            case (3): {
                                tiledSetTable.requestFocus();
                                break;
                            }
                                
                            case (4): {
                                dataTypeTable.requestFocus();
                                break;
                            }
                                
                            case (5): {
                                projectTable.requestFocus();
                                break;
                            }
                                
                            case (6): {
                                motifTable.requestFocus();
                                break;
                            }
                        }
                    }
                }
            });
    }
    
    /**
     * Builds one tab's content: a black, lowered button bar at the top and the scrolled table
     * filling the rest. Glue on both sides centres the summary and delete buttons, with a 10 pixel
     * gap between them.
     */
    private JPanel getTablePanel(JScrollPane tableScroll, JButton delButton, JButton summaryButton, Color bgColor){
        
        JPanel mainPanel = new JPanel(new BorderLayout());
        
        JPanel buttonPanel = new JPanel();
        
        buttonPanel.setBackground(Color.black);
        // Client property read by the Substance look and feel, controlling how strongly the black
        // background is colourized.
        buttonPanel.putClientProperty("substancelaf.colorizationFactor", 1.0);
        buttonPanel.setBorder(new BevelBorder(BevelBorder.LOWERED));
        buttonPanel.setLayout(new BoxLayout(buttonPanel, BoxLayout.LINE_AXIS));
        buttonPanel.add(Box.createHorizontalGlue());
        buttonPanel.add(summaryButton);
        buttonPanel.add(Box.createHorizontalStrut(10));
        buttonPanel.add(delButton);
        buttonPanel.add(Box.createHorizontalGlue());
        
        mainPanel.add(buttonPanel, BorderLayout.NORTH);
        mainPanel.add(tableScroll, BorderLayout.CENTER);    
        mainPanel.setBackground(bgColor);
        // Neither the tab panel nor its button bar takes focus, leaving keyboard focus to the
        // table that the tab listener focuses.
        mainPanel.setFocusable(false);
        buttonPanel.setFocusable(false);

        return mainPanel;
    }
    
}
