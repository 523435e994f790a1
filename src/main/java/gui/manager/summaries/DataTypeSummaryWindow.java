/*
 * Shows a read-only summary of a DataType (its value type and how many data sets and tiled sets
 * the annotation index links to it) above editable fields for the preferred Y-axis range, the name
 * and the description. The constructor seeds both spinners from the data type, hooks the buttons
 * and the Enter key to submission, fills the text fields and then builds the layout. Edits are not
 * applied to the DataType here: the caller checks isSubmitted once the frame closes, then reads
 * getYmin, getYmax, getName and getDesc. Cancel and submit both close the frame, but only submit
 * sets the flag.
 */
package gui.manager.summaries;

import annotations.DataSet;
import annotations.DataType;
import annotations.TiledSet;
import annotations.indices.AnnoIndex;

import gui.interfaces.UpdateListener;
import gui.menus.components.commonelements.JToolTippedSpinner;
import gui.menus.components.commonelements.MenuPanel;
import gui.menus.components.commonelements.TextEditorPanel;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingConstants;
import javax.swing.border.BevelBorder;

import utilities.gui.GuiUtilityMethods;

/**
 *  A minor GUI for editing the name, description, etc. of a DataType.
 */
public class DataTypeSummaryWindow extends MenuPanel {

    /**
     * Both spinners accept values from -10,000,000 to 10,000,000 in steps of 0.1, starting from
     * the data type's stored preferred bounds.
     */
    private final JSpinner yMinSpin, yMaxSpin;
    private final DataType dataType;
    private final TextEditorPanel nameDescPanel;
    /**
     * Set only by attemptToFinalize and stays false when the frame is closed through cancel, so
     * false means the edits should be discarded.
     */
    boolean submitted = false;

    public DataTypeSummaryWindow(DataType dataType) {

        // Initialize.
        this.dataType = dataType;
        nameDescPanel = TextEditorPanel.getStandardNameDescMenu();
        yMinSpin = new JToolTippedSpinner(
            new SpinnerNumberModel(dataType.getPreferredYmin(), -10000000, 10000000, 0.1));
        yMaxSpin = new JToolTippedSpinner(
            new SpinnerNumberModel(dataType.getPreferredYmax(), -10000000, 10000000, 0.1));
        super.mapEnterKeystrokeToSubmitButton();
        
        // Hotkey enables enter to submit text.
        nameDescPanel.addEnterListener(new UpdateListener(){
            @Override
			public void updated(Object object) {
                // Pressing Enter in the name or description editor clicks submit, which runs the
                // same listener as a mouse click and so ends in attemptToFinalize.
                submitButton.doClick();
            }
        });
        
        // Initialize data and fields
        initListeners();
        initSettings();
        initLayout();
    }

    private void initListeners() {
        cancelButton.addActionListener(new ActionListener(){
            @Override
			public void actionPerformed(ActionEvent event) {
                GuiUtilityMethods.closeFrame(DataTypeSummaryWindow.this);
            }
        });
        submitButton.addActionListener(new ActionListener(){
            @Override
			public void actionPerformed(ActionEvent event) {
                attemptToFinalize();
            }
        });
    }

    /**
     * Builds an HTML tooltip listing the linked data set names in sorted order, one per line. At
     * most 15 names are shown, followed by a count of the rest, but the break is skipped when
     * exactly 16 exist so all 16 appear instead of a "1 more" line. Example: 20 sets give 15 names
     * and "-- 5 more... --"; 16 sets give 16 names and no trailer.
     */
    private String getNumDataSetsTooltip() {
        StringBuffer sb = new StringBuffer();
        sb.append("<html>");
        // Copying into a new ArrayList lets the names be sorted without reordering the collection
        // the index returned.
        List<DataSet> dss = new ArrayList<DataSet>(AnnoIndex.getInstance().dataSet_GET_FOR_DATATYPE(dataType, true));
        Collections.sort(dss);
        int count = 0;
        for (DataSet ds: dss) {
            if (count != 0) sb.append("<br>");
            sb.append(ds.getName());
            if (++count >= 15 && dss.size() != 16) break;
        }
        // A full pass leaves count equal to the list size, so the trailer is added only when the
        // loop broke early.
        if (dss.size() != count) {
            sb.append("<br>");
            sb.append("<i>-- " + (dss.size()-count) + " more... --</i>");
        }
        return sb.toString();
    }

    /**
     * Applies the same 15-name limit and 16-name exception as getNumDataSetsTooltip to the tiled
     * sets linked to this data type.
     */
    private String getNumTiledSetsTooltip() {
        StringBuffer sb = new StringBuffer();
        sb.append("<html>");
        List<TiledSet> waList = new ArrayList<TiledSet>(AnnoIndex.getInstance().tiledSet_GET_FOR_DATATYPE(dataType));
        Collections.sort(waList);
        int count = 0;
        for (TiledSet wa: waList) {
            if (count != 0) sb.append("<br>");
            sb.append(wa.getName());
            if (++count >= 15 && waList.size() != 16) break;
        }
        if (waList.size() != count) {
            sb.append("<br>");
            sb.append("<i>-- " + (waList.size()-count) + " more... --</i>");
        }
        return sb.toString();
    }

	public void initLayout() {
        AnnoIndex ai = AnnoIndex.getInstance();
        
        // Create header label panel.
        JPanel headerPanel = new JPanel(new BorderLayout());
        headerPanel.setBackground(Color.BLACK);
        JLabel headerLabel = new JLabel("DATA TYPE SUMMARY");
        headerLabel.setFont(headerLabel.getFont().deriveFont(Font.ITALIC | Font.BOLD, 14));
        headerLabel.setForeground(Color.WHITE);
        headerLabel.setHorizontalAlignment(SwingConstants.CENTER);
        headerPanel.putClientProperty("substancelaf.colorizationFactor", 1.0);
        headerPanel.add(headerLabel, BorderLayout.CENTER);
        headerPanel.setBorder(new BevelBorder(BevelBorder.RAISED));
        
        // Create data info grid.
        List<String> headers = new ArrayList<String>();
        List<String> infos = new ArrayList<String>();
        List<String> tooltips = new ArrayList<String>();

        headers.add("Value Type: ");
        infos.add(dataType.getValueType().name());
        // The three lists must stay index-aligned because InfoGrid reads them at the same
        // position; a null tooltip leaves that row without one.
        tooltips.add(null);

        headers.add("# Data Sets: ");
        int dsSize = ai.dataSet_GET_FOR_DATATYPE(dataType, true).size();
        infos.add("" + dsSize);
        // With no linked sets the tooltip is null rather than an HTML header with no names after
        // it.
        if (dsSize > 0) tooltips.add(getNumDataSetsTooltip());
        else tooltips.add(null);

        headers.add("# Tiled Sets: ");
        int wsSize = ai.tiledSet_GET_FOR_DATATYPE(dataType).size();
        infos.add("" + wsSize);
        if (wsSize > 0) tooltips.add(getNumTiledSetsTooltip());
        else tooltips.add(null);
        
        JPanel infogrid = new InfoGrid(headers, infos, tooltips);
        
        // Create YMIN YMAX panel.
        JPanel minmaxPanel = GuiUtilityMethods.getBasicBoxLayoutPanel("Y-axis Display Settings");
        minmaxPanel.add(GuiUtilityMethods.leftAlignUsingBoxLayout(yMinSpin, " Preferred Y-axis minimum"));
        minmaxPanel.add(GuiUtilityMethods.leftAlignUsingBoxLayout(yMaxSpin, " Preferred Y-axis maximum"));
        
        // Add panels.
        JPanel mainPanel = new JPanel();
        mainPanel.setBackground(Color.black);
        mainPanel.setLayout(new BoxLayout(mainPanel, BoxLayout.Y_AXIS));
        mainPanel.add(Box.createVerticalStrut(4));
        mainPanel.add(infogrid);
        mainPanel.add(Box.createVerticalStrut(4));
        mainPanel.add(minmaxPanel);
        mainPanel.add(Box.createVerticalStrut(4));
        mainPanel.add(nameDescPanel);
        mainPanel.add(Box.createVerticalGlue());
        
        add(headerPanel, BorderLayout.NORTH);
        add(mainPanel, BorderLayout.CENTER);
	}

	public void initSettings() {
    	// Add in existing data.
        nameDescPanel.setText(0, dataType.getName());
        nameDescPanel.setText(1, dataType.getDescription());
    }

    public void attemptToFinalize() {
        submitted = true;
        GuiUtilityMethods.closeFrame(this);
    }

    public double getYmin() {
        // The model was built from double arguments, so its values are Doubles and the cast
        // unboxes the current spinner value.
        return (Double)yMinSpin.getValue();
    }
    
    public double getYmax() {
        return (Double)yMaxSpin.getValue();
    }
    
    /**
     * Overrides Component.getName, so this panel's Swing component name is whatever the name field
     * currently holds.
     */
    @Override
    public String getName() {
        return nameDescPanel.getEntry(0, true);
    }
    
    public String getDesc() {
        return nameDescPanel.getEntry(1, true);
    }

    public boolean isSubmitted() {
        return submitted;
    }
}
