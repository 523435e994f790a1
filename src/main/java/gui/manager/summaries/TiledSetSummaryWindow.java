/*
 * Shows a summary of one tiled set and lets the user edit its name and description and reassign
 * its project and data type. The summary covers its sequence set, span, compression, value range
 * and entry count. The constructor builds the two combo boxes; initSettings then selects the set's
 * current project and data type in them, and initLayout places them. The entry count is read
 * through DatabaseFetcher while the layout is built. The project box lists the sequence set's
 * global project first, and getProjectAnno turns that choice back into null.
 */
package gui.manager.summaries;

import annotations.DataType;
import annotations.ProjectAnno;
import annotations.TiledSet;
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

public class TiledSetSummaryWindow extends MenuPanel {
	private final GenericComboBox<ProjectAnno> projBox;
	private final GenericComboBox<DataType> dtBox;
	private final TiledSet tiledSet;
	private final TextEditorPanel nameDescPanel;
	/**
	 * Represents the global choice in the project box; getProjectAnno compares selections with
	 * this exact instance and returns null for it.
	 */
	private final ProjectAnno globalProject;
	boolean submitted = false;
	
	public TiledSetSummaryWindow(TiledSet tiledSet) {
		this.tiledSet = tiledSet;
		nameDescPanel = TextEditorPanel.getStandardNameDescMenu();
		// Must be set before the project list is built and before initSettings runs, since both
		// use it.
		globalProject = ProjectAnno.getGlobal(tiledSet.getSequenceSet());
		super.mapEnterKeystrokeToSubmitButton();
		nameDescPanel.addEnterListener(new UpdateListener() {
			public void updated(Object o) {
				submitButton.doClick();
			}
		});
		
		List<ProjectAnno> projSelection = new ArrayList<ProjectAnno>();
		// The global entry goes first, ahead of the projects on the same sequence set in the
		// index's order.
		projSelection.add(globalProject);
		projSelection.addAll(AnnoIndex.getInstance().projectAnno_GET_BY_SEQUENCESET_ORDERED(
				tiledSet.getSequenceSet()));
		projBox = new GenericComboBox<ProjectAnno>(projSelection);
		
		List<DataType> dtList = new ArrayList<DataType>();
		// Only data types with the same value type as the set's current type are offered in the
		// box.
		for (DataType dt : AnnoIndex.getInstance().dataTypes_GET_ALL_ORDERED()) {
			if (dt.getValueType() == tiledSet.getDataType().getValueType()) {
				dtList.add(dt);
			}
		}
		dtBox = new GenericComboBox<DataType>(dtList);
		
		initListeners();
		initSettings();
		initLayout();
	}
		
	private void initListeners() {
		cancelButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent arg0) {
				GuiUtilityMethods.closeFrame(TiledSetSummaryWindow.this);
			}	
		});
		
		submitButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent arg0) {
				attemptToFinalize();
			}
		});
	}
	
	public void initLayout() {
		JPanel headerPanel = new JPanel(new BorderLayout());
		JLabel headerLabel = new JLabel("TILED SET SUMMARY");
		headerLabel.setFont(headerLabel.getFont().deriveFont(Font.BOLD | Font.ITALIC, 14f));
		headerLabel.setForeground(Color.WHITE);
		headerPanel.setBackground(Color.BLACK);
		headerLabel.setHorizontalAlignment(SwingConstants.CENTER);
		headerPanel.putClientProperty("substancelaf.colorizationFactor", 1.0);
		headerPanel.add(headerLabel, BorderLayout.CENTER);
		headerPanel.setBorder(new BevelBorder(BevelBorder.RAISED));
		
		
		
		List<String> headers = new ArrayList<String>();
		List<String> infos = new ArrayList<String>();
		List<String> tooltips = new ArrayList<String>();
		
		headers.add("Sequence Set: ");
		infos.add(tiledSet.getSequenceSet().getName());
		tooltips.add(tiledSet.getSequenceSet().getToolTip());
		
		headers.add("Span (bp): ");
		infos.add(NumberFormat.getInstance().format(tiledSet.getPrimarySpan()));
		tooltips.add(null);
		
		headers.add("Compression: ");
		infos.add(tiledSet.getCompression().toString());
		tooltips.add(tiledSet.getCompression().getToolTip());
		
		// The code reads index 0 as the minimum and index 1 as the maximum.
		Number[] minmax = tiledSet.getMinMax();
		headers.add("Min Value: ");
		infos.add(NumberFormat.getInstance().format(minmax[0]));
		tooltips.add(null);
		
		headers.add("Max Value: ");
		infos.add(NumberFormat.getInstance().format(minmax[1]));
		tooltips.add(null);
		
		headers.add("# Entries: ");
		// A database call counts the entries of the set's underlying data set each time the layout
		// is built. For example, 1500000 shows as "1,500,000" in an English locale.
		long count = DatabaseFetcher.getInstance().dataSet_LOCATION_COUNT(tiledSet.getDataSet());
		infos.add(NumberFormat.getInstance().format(count));
		tooltips.add(null);
		
		JPanel infogrid = new InfoGrid(headers, infos, tooltips);
		
		JPanel projPanel = new JPanel(new BorderLayout());
		projPanel.setBorder(GuiUtilityMethods.getTitledBorder("Assigned Project"));
		projPanel.add(projBox.getJComboBox(), BorderLayout.CENTER);
		// BoxLayout honours maximum size, so capping the height at 20 keeps the combo panels from
		// stretching into spare vertical space.
		projPanel.setMaximumSize(new Dimension(DefaultSettings.DEFAULT_MAX_MENU_WIDTH, 20));
		
		JPanel dtPanel = new JPanel(new BorderLayout());
		dtPanel.setBorder(GuiUtilityMethods.getTitledBorder("Assigned Data Type"));
		dtPanel.add(dtBox.getJComboBox(), BorderLayout.CENTER);
		dtPanel.setMaximumSize(new Dimension(DefaultSettings.DEFAULT_MAX_MENU_WIDTH, 20));
		dtPanel.setToolTipText("Data Set can be reassigned to any Value Type of type: " +
			tiledSet.getDataType().getValueType().name());
		
		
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
	
	public void initSettings() {
		nameDescPanel.setText(0, tiledSet.getName());
		nameDescPanel.setText(1, tiledSet.getDescription());
		// A global set has no project of its own, so the global entry is selected for it.
		if (tiledSet.isGlobal()) {
			projBox.setObjectAsSelected(globalProject);
		} else {
			projBox.setObjectAsSelected(tiledSet.getProjectAnno());
		}
		dtBox.setObjectAsSelected(tiledSet.getDataType());
	}
	
	public void attemptToFinalize() {
		submitted = true;
		GuiUtilityMethods.closeFrame(this);
	}
	
	public DataType getDataType() {
		return dtBox.getCurrentSelectedObject();
	}

	public String getName() {
		return nameDescPanel.getEntry(0, true);
	}
	
	public String getDesc() {
		return nameDescPanel.getEntry(1, true);
	}
	
	/**
	 * Maps the global entry back to null by reference comparison. This works because the box holds
	 * the very globalProject instance built in the constructor.
	 */
	public ProjectAnno getProjectAnno() {
		if (projBox.getCurrentSelectedObject() == globalProject) {
			return null;
		}
		return projBox.getCurrentSelectedObject();
	}
	
	public boolean isSubmitted() {
		return submitted;
	}
}
