/*
 * Shows a read-only summary of one sequence set above an editable name and description: species,
 * total base count, background frequencies, and counts of its sequences, location sets, data sets,
 * tiled sets and projects. The constructor wires Submit, Cancel and Enter, loads the set's name
 * and description, then builds the grid by querying AnnoIndex. Each count row gets an HTML hover
 * list of names built from an ordered query. Submit marks the panel submitted and closes its
 * frame. Callers read the edited text through getName and getDesc afterwards.
 */
package gui.manager.summaries;

import annotations.DataSet;
import annotations.LocationSet;
import annotations.ProjectAnno;
import annotations.Sequence;
import annotations.SequenceSet;
import annotations.TiledSet;
import annotations.indices.AnnoIndex;

import gui.interfaces.UpdateListener;
import gui.menus.components.commonelements.MenuPanel;
import gui.menus.components.commonelements.TextEditorPanel;

import java.awt.BorderLayout;
import java.awt.Color;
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

import utilities.gui.GuiUtilityMethods;

public class SequenceSetSummaryWindow extends MenuPanel {
	private final SequenceSet ss;
	private final TextEditorPanel nameDescPanel;
	/**
	 * Set only by attemptToFinalize, so it stays false when the frame is closed through Cancel.
	 */
	boolean submitted = false;
	
	public SequenceSetSummaryWindow(SequenceSet seqSet) {
		this.ss = seqSet;
		nameDescPanel = TextEditorPanel.getStandardNameDescMenu();
		super.mapEnterKeystrokeToSubmitButton();
		// Routes Enter in either text field through the submit button, giving it the same effect
		// as a click.
		nameDescPanel.addEnterListener(new UpdateListener() {
			public void updated(Object o) {
				submitButton.doClick();
			}
		});
		
		// nameDescPanel must be assigned before initSettings fills it and initLayout places it.
		initListeners();
		initSettings();
		initLayout();
	}
		
	private void initListeners() {
		cancelButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent arg0) {
				GuiUtilityMethods.closeFrame(SequenceSetSummaryWindow.this);
			}	
		});
		
		submitButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent arg0) {
				attemptToFinalize();
			}
		});
	}
	
	/**
	 * Lists sequences in the order the index returns them, each followed by its length in base
	 * pairs with the default locale's grouping. For example, a length of 1234567 shows as
	 * "1,234,567bp" in an English locale. The 15-line cap and 16-entry exception apply: 17
	 * sequences give 15 lines and "-- 2 more... --".
	 */
	private String getSequencesTooltip() {
		StringBuffer sb = new StringBuffer();
		sb.append("<html>");
		
		// Build the sequence list
		List<Sequence> dss = AnnoIndex.getInstance().sequences_GET_ORDERED(ss);
		int count = 0;
		for (Sequence ds : dss) {
			if (count != 0) {
				sb.append("<br>");
			}
			
			sb.append(ds.getName());
			sb.append(" <i>(");
			sb.append(NumberFormat.getInstance().format(ds.getLength()));
			sb.append("bp)</i>");
			
			count++;
			
			// Break after 15 lines unless exactly 16 entries exist, in which case all 16 fit
			// without a footer line.
			if (count >= 15 && dss.size() != 16) {
				break;
			}
		}
		
		// A shortfall means the loop broke early; the footer reports how many entries were left
		// out.
		if (dss.size() != count) {
			sb.append("<br>");
			sb.append("<i>-- " + (dss.size() - count) + 
					" more... --</i>");
		}
		
		
		return sb.toString();
	}
	
	/**
	 * Same capped list, for the projects built on this sequence set, in the index's order.
	 */
	private String getProjectsTooltip() {
		StringBuffer sb = new StringBuffer();
		sb.append("<html>");
		
		// Build the project list
		List<ProjectAnno> dss = AnnoIndex.getInstance().projectAnno_GET_BY_SEQUENCESET_ORDERED(ss);
		int count = 0;
		for (ProjectAnno ds : dss) {
			if (count != 0) {
				sb.append("<br>");
			}
			
			sb.append(ds.getName());
			
			count++;
			
			if (count >= 15 && dss.size() != 16) {
				break;
			}
		}
		
		if (dss.size() != count) {
			sb.append("<br>");
			sb.append("<i>-- " + (dss.size() - count) + 
					" more... --</i>");
		}
		
		
		return sb.toString();
	}
	
	/**
	 * Same capped list, for the set's location sets in the index's order.
	 */
	private String getNumLocationSetsTooltip() {
		StringBuffer sb = new StringBuffer();
		sb.append("<html>");
		
		// Build the location set list
		List<LocationSet> dss = AnnoIndex.getInstance().locationSet_GET_BY_SEQUENCESET_ORDERED(ss);
		int count = 0;
		for (LocationSet ds : dss) {
			if (count != 0) {
				sb.append("<br>");
			}
			
			sb.append(ds.getName());
			
			count++;
			
			if (count >= 15 && dss.size() != 16) {
				break;
			}
		}
		
		if (dss.size() != count) {
			sb.append("<br>");
			sb.append("<i>-- " + (dss.size() - count) + 
					" more... --</i>");
		}
		
		
		return sb.toString();
	}
	
	/**
	 * Same capped list, for every data set on the sequence set, in the index's order.
	 */
	private String getNumDataSetsTooltip() {
		StringBuffer sb = new StringBuffer();
		sb.append("<html>");
		
		// Build the data set list
		List<DataSet> dss = AnnoIndex.getInstance().dataSet_GET_ALL_FOR_SEQUENCESET_ORDERED(ss);
		int count = 0;
		for (DataSet ds : dss) {
			if (count != 0) {
				sb.append("<br>");
			}
			
			sb.append(ds.getName());
			
			count++;
			
			if (count >= 15 && dss.size() != 16) {
				break;
			}
		}
		
		if (dss.size() != count) {
			sb.append("<br>");
			sb.append("<i>-- " + (dss.size() - count) + 
					" more... --</i>");
		}
		
		
		return sb.toString();
	}
	
	/**
	 * Same capped list, for every tiled set on the sequence set, in the index's order.
	 */
	private String getNumTiledSetsTooltip() {
		StringBuffer sb = new StringBuffer();
		sb.append("<html>");
		
		// Build the tiled set list
		List<TiledSet> waList = AnnoIndex.getInstance().tiledSet_GET_ALL_FOR_SEQUENCESET_ORDERED(ss);
		int count = 0;
		for (TiledSet wa : waList) {
			if (count != 0) {
				sb.append("<br>");
			}
			
			sb.append(wa.getName());
			
			count++;
			
			if (count >= 15 && waList.size() != 16) {
				break;
			}
		}
		
		if (waList.size() != count) {
			sb.append("<br>");
			sb.append("<i>-- " + (waList.size() - count) + 
					" more... --</i>");
		}
		
		
		return sb.toString();
	}
	
	/**
	 * Builds the title bar, then the info grid with one row per fact, then the name and
	 * description editor below it.
	 */
	public void initLayout() {
		AnnoIndex ai = AnnoIndex.getInstance();
		
		JPanel headerPanel = new JPanel(new BorderLayout());
		JLabel headerLabel = new JLabel("SEQUENCE SET SUMMARY");
		headerLabel.setFont(headerLabel.getFont().deriveFont(Font.BOLD | Font.ITALIC, 14f));
		headerLabel.setForeground(Color.WHITE);
		headerPanel.setBackground(Color.BLACK);
		headerLabel.setHorizontalAlignment(SwingConstants.CENTER);
		// Client property read by the Substance look and feel; 1.0 keeps the black background at
		// full strength.
		headerPanel.putClientProperty("substancelaf.colorizationFactor", 1.0);
		headerPanel.add(headerLabel, BorderLayout.CENTER);
		headerPanel.setBorder(new BevelBorder(BevelBorder.RAISED));
		
		
		
		
		// Each row adds one entry to each of these three lists, so the same index describes the
		// same row.
		List<String> headers = new ArrayList<String>();
		List<String> infos = new ArrayList<String>();
		List<String> tooltips = new ArrayList<String>();
		
		headers.add("Species: ");
		infos.add(ss.getSpecies().getFullName());
		// Species, base count and frequencies have no list behind them, so their tooltips are
		// null.
		tooltips.add(null);
		
		
		headers.add("# Bases: ");
		// Formatted with locale grouping; for example, 3000000 bases show as "3,000,000" in an
		// English locale.
		infos.add("" + NumberFormat.getInstance().format(ai.sequenceSet_GET_BASE_PAIR_COUNT(ss)));
		tooltips.add(null);
		
		headers.add("# Sequences: ");
		infos.add("" + ai.sequences_GET_BY_SEQUENCESET(ss).size());
		// Unlike the project summary, every list tooltip here is built even when its count is
		// zero, which leaves an HTML string with no names.
		tooltips.add(getSequencesTooltip());
		
		headers.add("BG Frequencies: ");
		// Shown through the frequencies object's string form, whose format comes from that class.
		infos.add("" + ss.getBaseFrequencies());
		tooltips.add(null);
		
		headers.add("# Location Sets: ");
		// The count comes from an unordered query, while the tooltip uses the ordered one. Both
		// are read only while the layout is built; nothing in this class reads them again.
		infos.add("" + ai.locationSet_GET_BY_SEQUENCESET(ss).size());
		tooltips.add(getNumLocationSetsTooltip());
		
		headers.add("# Data Sets: ");
		infos.add("" + ai.dataSet_GET_FOR_SEQUENCESET(ss).size());
		tooltips.add(getNumDataSetsTooltip());
		
		headers.add("# Tiled Sets: ");
		infos.add("" + ai.tiledSet_GET_ALL_FOR_SEQUENCESET(ss).size());
		tooltips.add(getNumTiledSetsTooltip());
		
		headers.add("# Projects: ");
		infos.add("" + ai.projectAnno_GET_BY_SEQUENCESET(ss).size());
		tooltips.add(getProjectsTooltip());
		
		JPanel infogrid = new InfoGrid(headers, infos, tooltips);
				
		
		
		
		JPanel mainPanel = new JPanel();
		mainPanel.setBackground(Color.black);
		mainPanel.setLayout(new BoxLayout(mainPanel, BoxLayout.Y_AXIS));
		
		mainPanel.add(Box.createVerticalStrut(4));
		mainPanel.add(infogrid);
		mainPanel.add(Box.createVerticalStrut(4));
		mainPanel.add(nameDescPanel);
		mainPanel.add(Box.createVerticalGlue());
		
		add(headerPanel, BorderLayout.NORTH);
		add(mainPanel, BorderLayout.CENTER);
		
	}
	
	public void initSettings() {
		nameDescPanel.setText(0, ss.getName());
		nameDescPanel.setText(1, ss.getDescription());
	}
	
	/**
	 * Records acceptance before closing, so a caller checking isSubmitted after the frame closes
	 * sees true.
	 */
	public void attemptToFinalize() {
		submitted = true;
		GuiUtilityMethods.closeFrame(this);
	}
	
	
	/**
	 * Returns the text currently in the name field, which may differ from the sequence set's
	 * stored name.
	 */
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
