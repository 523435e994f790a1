/*
 * Shows a read-only summary of one project above an editable name and description: its sequence
 * set and its counts of location sets, tiled sets, data sets and motifs. The constructor wires the
 * buttons, fills the name and description fields from the project, then builds the layout. The
 * layout queries AnnoIndex and MotifIndex for each count, and for a hover list of names when the
 * count is above zero. Submit, or Enter in either text field, marks the panel as submitted and
 * closes its frame; Cancel closes it without that mark. Callers check isSubmitted before reading
 * the edited text through getName and getDesc.
 */
package gui.manager.summaries;

import annotations.DataSet;
import annotations.LocationSet;
import annotations.ProjectAnno;
import annotations.TiledSet;
import annotations.indices.AnnoIndex;
import annotations.indices.MotifIndex;
import annotations.motifs.MotifUtilities;
import annotations.motifs.ScorableSeq;

import gui.interfaces.UpdateListener;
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
import javax.swing.SwingConstants;
import javax.swing.border.BevelBorder;

import utilities.gui.GuiUtilityMethods;

public class ProjectSummaryWindow extends MenuPanel {
	private final ProjectAnno project;
	private final TextEditorPanel nameDescPanel;
	/**
	 * Set only by attemptToFinalize and stays false when Cancel closes the frame, so callers can
	 * tell an accepted edit from a dismissed one.
	 */
	boolean submitted = false;
	
	public ProjectSummaryWindow(ProjectAnno proj) {
		this.project = proj;
		nameDescPanel = TextEditorPanel.getStandardNameDescMenu();
		super.mapEnterKeystrokeToSubmitButton();
		// Enter in the name or description field goes through the submit button, so it takes the
		// same path as a click and sets submitted.
		nameDescPanel.addEnterListener(new UpdateListener() {
			public void updated(Object o) {
				submitButton.doClick();
			}
		});
		
		// Order matters: initSettings fills nameDescPanel, which must already be assigned above,
		// and initLayout then adds that same panel to the layout.
		initListeners();
		initSettings();
		initLayout();
	}
		
	private void initListeners() {
		cancelButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent arg0) {
				GuiUtilityMethods.closeFrame(ProjectSummaryWindow.this);
			}	
		});
		
		submitButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent arg0) {
				attemptToFinalize();
			}
		});
	}
	
	/**
	 * Builds an HTML tooltip of the project's motif names sorted by name, one per line. At most 15
	 * names are shown, followed by a count of the rest. A list of exactly 16 is shown in full,
	 * because a footer would take the line the last name needs. Example: 20 motifs give 15 names
	 * and "-- 5 more... --"; 16 motifs give all 16 names and no footer.
	 */
	private String getNumMotifsTooltip() {
		StringBuffer sb = new StringBuffer();
		sb.append("<html>");
		
		// Sorting works on this copy, leaving the collection the index returned in its own order.
		List<ScorableSeq> motifs = new ArrayList<ScorableSeq>(MotifIndex.getInstance()
				.motifs_GET_BY_PROJECT(project));
		MotifUtilities.sortByName(motifs);
		
		// Build the motif list
		int count = 0;
		for (ScorableSeq ds : motifs) {
			if (count != 0) {
				sb.append("<br>");
			}
			
			sb.append(ds.getName());
			
			count++;
			
			// Stop after 15 names unless the list is exactly 16 long; with 15 or fewer names the
			// loop ends on its own.
			if (count >= 15 && motifs.size() != 16) {
				break;
			}
		}
		
		// count falls short of the size only when the loop broke early, so the footer appears only
		// for lists of 17 or more.
		if (motifs.size() != count) {
			sb.append("<br>");
			sb.append("<i>-- " + (motifs.size() - count) + 
					" more... --</i>");
		}
		
		
		return sb.toString();
	}
	
	/**
	 * Same 15-line cap and 16-entry exception as getNumMotifsTooltip, over the project's location
	 * sets in their natural sort order.
	 */
	private String getNumLocationSetsTooltip() {
		StringBuffer sb = new StringBuffer();
		sb.append("<html>");
		
		List<LocationSet> dss = new ArrayList<LocationSet>(AnnoIndex.getInstance()
				.locationSet_GET_FOR_PROJECTANNO(project, false));
		Collections.sort(dss);
		
		// Build the location set list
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
	 * Same cap rule, listing the project's tiled sets in their natural sort order.
	 */
	private String getNumTiledSetsTooltip() {
		StringBuffer sb = new StringBuffer();
		sb.append("<html>");
		
		List<TiledSet> waList = new ArrayList<TiledSet>(AnnoIndex.getInstance()
				.tiledSet_GET_FOR_PROJECTANNO(project));
		Collections.sort(waList);
		
		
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
	 * Same cap rule, listing the project's data sets in their natural sort order.
	 */
	private String getNumDataSetsTooltip() {
		StringBuffer sb = new StringBuffer();
		sb.append("<html>");
		
		List<DataSet> dss = new ArrayList<DataSet>(AnnoIndex.getInstance()
				.dataSet_GET_FOR_PROJECTANNO(project, false));
		Collections.sort(dss);
		
		// Build the data set list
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
	 * Builds a black title bar, then a grid of label, value and tooltip rows, then the name and
	 * description editor. It adds the title to the north region and the content to the center.
	 */
	public void initLayout() {
		AnnoIndex ai = AnnoIndex.getInstance();
		
		JPanel headerPanel = new JPanel(new BorderLayout());
		JLabel headerLabel = new JLabel("PROJECT SUMMARY");
		headerLabel.setFont(headerLabel.getFont().deriveFont(Font.BOLD | Font.ITALIC, 14f));
		headerLabel.setForeground(Color.WHITE);
		headerPanel.setBackground(Color.BLACK);
		headerLabel.setHorizontalAlignment(SwingConstants.CENTER);
		// Client property read by the Substance look and feel; 1.0 lets the black background show
		// at full strength.
		headerPanel.putClientProperty("substancelaf.colorizationFactor", 1.0);
		headerPanel.add(headerLabel, BorderLayout.CENTER);
		headerPanel.setBorder(new BevelBorder(BevelBorder.RAISED));
		
		
		
		
		// Parallel lists: each row below adds one header, one value and one tooltip, so the same
		// index in each list describes the same row.
		List<String> headers = new ArrayList<String>();
		List<String> infos = new ArrayList<String>();
		List<String> tooltips = new ArrayList<String>();
		
		headers.add("Sequence Set: ");
		infos.add(project.getSequenceSet().getName());
		tooltips.add(project.getSequenceSet().getToolTip());
		
		headers.add("# Location Sets: ");
		// Each count is queried here and again inside its tooltip builder, so a nonzero count
		// costs two index lookups.
		int lsSize = ai.locationSet_GET_FOR_PROJECTANNO(project, false).size();
		infos.add("" + lsSize);
		// An empty count gets a null tooltip rather than one holding only "<html>".
		if (lsSize > 0) {
			tooltips.add(getNumLocationSetsTooltip());
		} else {
			tooltips.add(null);
		}
		
		headers.add("# Tiled Sets: ");
		int wsSize = ai.tiledSet_GET_FOR_PROJECTANNO(project).size();
		infos.add("" + wsSize);
		if (wsSize > 0) {
			tooltips.add(getNumTiledSetsTooltip());
		} else {
			tooltips.add(null);
		}
		
		headers.add("# Data Sets: ");
		int dsSize = ai.dataSet_GET_FOR_PROJECTANNO(project, false).size();
		infos.add("" + dsSize);
		if (dsSize > 0) {
			tooltips.add(getNumDataSetsTooltip());
		} else {
			tooltips.add(null);
		}
		
		headers.add("# Motifs: ");
		int mSize = MotifIndex.getInstance().motifs_GET_BY_PROJECT(project).size();
		infos.add("" + mSize);
		if (mSize > 0) {
			tooltips.add(getNumMotifsTooltip());
		} else {
			tooltips.add(null);
		}
		
		JPanel infogrid = new InfoGrid(headers, infos, tooltips);
				
		
		
		
		JPanel mainPanel = new JPanel();
		mainPanel.setBackground(Color.black);
		mainPanel.setLayout(new BoxLayout(mainPanel, BoxLayout.Y_AXIS));
		
		mainPanel.add(Box.createVerticalStrut(4));
		mainPanel.add(infogrid);
		mainPanel.add(Box.createVerticalStrut(4));
		// The editable name and description sit below the read-only grid, and the glue after them
		// takes up any spare height at the bottom.
		mainPanel.add(nameDescPanel);
		mainPanel.add(Box.createVerticalGlue());
		
		add(headerPanel, BorderLayout.NORTH);
		add(mainPanel, BorderLayout.CENTER);
		
	}
	
	public void initSettings() {
		nameDescPanel.setText(0, project.getName());
		nameDescPanel.setText(1, project.getDescription());
	}
	
	/**
	 * Called by the submit button; it records acceptance before closing, so isSubmitted reads true
	 * afterwards.
	 */
	public void attemptToFinalize() {
		submitted = true;
		GuiUtilityMethods.closeFrame(this);
	}
	
	
	/**
	 * Returns the name as currently typed, not the project's stored name; nothing here writes it
	 * back to the project.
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
