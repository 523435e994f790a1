/*
 * Shows a summary of one data set and lets the user edit its name, description, project and data
 * type. Read-only rows list the sequence set and location set, plus the minimum value, maximum
 * value and count of locations with values, which are fetched from the database when the layout is
 * built. Submit, or Enter in the name and description fields, sets the submitted flag and closes
 * the frame; Cancel closes it with the flag still false. The caller then reads isSubmitted and the
 * getters, which report the chosen values without changing the data set.
 */
package gui.manager.summaries;

import annotations.DataSet;
import annotations.DataType;
import annotations.ProjectAnno;
import annotations.indices.AnnoIndex;

import gui.interfaces.UpdateListener;
import gui.menus.components.commonelements.GenericComboBox;
import gui.menus.components.commonelements.MenuPanel;
import gui.menus.components.commonelements.TextEditorPanel;

import io.database.DatabaseFetcher;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.sql.SQLException;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.border.BevelBorder;

import settings.DefaultSettings;

import utilities.gui.GuiUtilityMethods;

public class DataSetSummaryWindow extends MenuPanel{

     private final GenericComboBox<ProjectAnno> projBox;
     private final GenericComboBox<DataType> dtBox;
     private final DataSet dataSet;
     private final TextEditorPanel nameDescPanel;
     /**
      * The sequence set's global project, offered as the first project choice and turned back into
      * null by getProjectAnno.
      */
     private final ProjectAnno globalProject;
     /**
      * Set only by attemptToFinalize, so it stays false when the window closes through Cancel.
      */
     boolean submitted=false;
      
     public DataSetSummaryWindow(DataSet dataSet){
         
        this.dataSet = dataSet;
        
        nameDescPanel = TextEditorPanel.getStandardNameDescMenu();
        globalProject = ProjectAnno.getGlobal(dataSet.getSequenceSet());

        // Enter reaches the submit button both through the panel's keystroke mapping and through
        // the name and description editor's own enter listener, so Enter in either text field
        // submits.
        super.mapEnterKeystrokeToSubmitButton();
        nameDescPanel.addEnterListener(new UpdateListener(){

            @Override
            public void updated(Object o) {
                submitButton.doClick();
            }
            
        });
        
        // The global project goes first, ahead of the projects for this data set's sequence set,
        // so a global data set has an entry to select.
        List<ProjectAnno> projSelection = new ArrayList<ProjectAnno>();      
        projSelection.add(globalProject);
        projSelection.addAll(AnnoIndex.getInstance().projectAnno_GET_BY_SEQUENCESET_ORDERED(dataSet.getSequenceSet()));
        projBox = new GenericComboBox<ProjectAnno>(projSelection);
        
        // Data types whose value type differs from that of the data set's current type are left
        // out, so the combo only offers types holding the same kind of value.
        List<DataType> dtList = new ArrayList<DataType>();
        for(DataType dt: AnnoIndex.getInstance().dataTypes_GET_ALL_ORDERED()){
            if(dt.getValueType() == dataSet.getDataType().getValueType()){
                dtList.add(dt);
            }
        }
        dtBox = new GenericComboBox<DataType>(dtList);
        
         
         initListeners();
         initSettings();
         initLayout();
     }
     
    private void initListeners(){
        
        cancelButton.addActionListener(new ActionListener(){

            @Override
            public void actionPerformed(ActionEvent arg0) {

                GuiUtilityMethods.closeFrame(DataSetSummaryWindow.this);
            }
            
        });

        submitButton.addActionListener(new ActionListener(){
            
            @Override
            public void actionPerformed(ActionEvent arg0) {
                attemptToFinalize();
            }
            
        });
        
    }

    public void initLayout(){
        
        JPanel headerPanel = new JPanel(new BorderLayout());
        JLabel headerLabel = new JLabel("DATA SET SUMMARY");
        headerLabel.setFont(headerLabel.getFont().deriveFont(Font.BOLD | Font.ITALIC, 14));
        headerLabel.setForeground(Color.white);
        headerPanel.setBackground(Color.black);
        headerLabel.setHorizontalAlignment(SwingConstants.CENTER);
        headerPanel.putClientProperty("substancelaf.colorizationFactor", 1.0);
        headerPanel.add(headerLabel, BorderLayout.CENTER);
        headerPanel.setBorder(new BevelBorder(BevelBorder.RAISED));

        // Three parallel lists, one entry per row: a header, its value and its tooltip, kept in
        // step so index i in each list describes the same row.
        List<String> headers = new ArrayList<String>();
        List<String> infos = new ArrayList<String>();
        List<String> tooltips = new ArrayList<String>();
        
        headers.add("Sequence Set: ");
        infos.add(dataSet.getSequenceSet().getName());
        tooltips.add(dataSet.getSequenceSet().getToolTip());
        
        headers.add("Location Set: ");
        infos.add(dataSet.getLocationSet().getName());
        tooltips.add(dataSet.getLocationSet().getToolTip());
        
        // If the min/max query fails, the trace is printed and both values become null, so both
        // rows show "?"; a null in only one slot shows "?" for that row alone.
        Number[] minmax;
        try {
            minmax = DatabaseFetcher.getInstance().dataSet_GET_MIN_MAX(dataSet);
        } catch (SQLException e) {
            e.printStackTrace();
            minmax = new Number[]{null,null};
        }
        
        headers.add("Min Value: ");
        if(minmax[0] != null){
            infos.add(NumberFormat.getInstance().format(minmax[0]));
        }else{
            infos.add("?");
        }
        tooltips.add(null);
        
        headers.add("Max Value: ");
        if(minmax[1] != null){
            infos.add(NumberFormat.getInstance().format(minmax[1]));
        }else{
            infos.add("?");
        }
        tooltips.add(null);
         
        // Formatted with the default locale's number format, so, for example, 12345 may show as
        // "12,345".
        headers.add("# Locations with values: ");
        long count = DatabaseFetcher.getInstance().dataSet_LOCATION_COUNT(dataSet);
        infos.add(NumberFormat.getInstance().format(count));
        tooltips.add(null);
        
        JPanel infogrid = new InfoGrid(headers,infos, tooltips);
        
        JPanel projPanel = new JPanel(new BorderLayout());
        projPanel.setBorder(GuiUtilityMethods.getTitledBorder("Assigned Project"));
        projPanel.add(projBox.getJComboBox(), BorderLayout.CENTER);
        projPanel.setMaximumSize(new Dimension(DefaultSettings.DEFAULT_MAX_MENU_WIDTH, 20));

        JPanel dtPanel = new JPanel(new BorderLayout());
        dtPanel.setBorder(GuiUtilityMethods.getTitledBorder("Assigned Data Type"));
        dtPanel.add(dtBox.getJComboBox(), BorderLayout.CENTER);
        dtPanel.setMaximumSize(new Dimension(DefaultSettings.DEFAULT_MAX_MENU_WIDTH, 20));
        dtPanel.setToolTipText("Data Set can be reassigned to any Value Type of type: "+dataSet.getDataType().getValueType().name());

        JPanel mainPanel = new JPanel();
        mainPanel.setBackground(Color.black);
        mainPanel.setLayout(new BoxLayout(mainPanel, BoxLayout.Y_AXIS));
        mainPanel.add(Box.createVerticalStrut(4));
        mainPanel.add(infogrid);
        mainPanel.add(Box.createVerticalStrut(4));
        mainPanel.add(projPanel);
        mainPanel.add(dtPanel);
        mainPanel.add(nameDescPanel);
        mainPanel.add(Box.createVerticalGlue());

        add(headerPanel, BorderLayout.NORTH);
        add(mainPanel, BorderLayout.CENTER);
    }

    public void initSettings(){

        nameDescPanel.setText(0,dataSet.getName());
        nameDescPanel.setText(1,dataSet.getDescription());
        
        // A global data set selects the global project entry; otherwise the data set's own project
        // is selected.
        if(dataSet.isGlobal()){
            projBox.setObjectAsSelected(globalProject);
        }else{
            projBox.setObjectAsSelected(dataSet.getProjectAnno());
        }
        dtBox.setObjectAsSelected(dataSet.getDataType());
    }

    /**
     * Sets the flag before closing, so a caller checking isSubmitted after the frame closes sees
     * true.
     */
    public void attemptToFinalize(){
        submitted = true;
        GuiUtilityMethods.closeFrame(DataSetSummaryWindow.this);
    }

    public DataType getDataType(){
        return dtBox.getCurrentSelectedObject();
    }
    
    /**
     * Overrides Component.getName to return the edited name, editor slot 0, the same slot
     * initSettings filled with the data set's name.
     */
    @Override
    public String getName(){
        return nameDescPanel.getEntry(0,true);
    }

    public String getDesc(){
        return nameDescPanel.getEntry(1,true);
    }

    /**
     * Compares by identity with the global project entry: selecting it gives null, and any other
     * selection is returned as is.
     */
    public ProjectAnno getProjectAnno(){
        if(projBox.getCurrentSelectedObject() == globalProject){
            return null;
        }else{
            return projBox.getCurrentSelectedObject();
        }
    }
    
    public boolean isSubmitted(){
        return submitted;
    }
}
