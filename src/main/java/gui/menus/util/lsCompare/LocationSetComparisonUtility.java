/*
 * Shows the comparison of two location sets as a label naming the pair, above a tabbed pane with
 * one table per PackCompCategory in getOrderedList order. updateData starts a CompareLocationSets
 * analysis on a background thread and records it as currentSummary. Completion callbacks post back
 * to the Swing event thread and refresh or clear the tables only if that analysis is still
 * current, so a superseded run cannot overwrite a newer one. writeTables dumps the same tables as
 * text.
 */
package gui.menus.util.lsCompare;

import annotations.LocationSet;

import gui.interfaces.TaskListener;
import gui.menus.util.lsCompare.DataPackComparative.PackCompCategory;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Font;
import java.io.BufferedWriter;
import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.border.BevelBorder;

import utilities.CompareLocationSets;

public class LocationSetComparisonUtility extends JPanel {

	private final JTabbedPane tp;
	private final JLabel currentLabel;
	private CompareLocationSets currentSummary = null;
	private final SummaryLocSetPanel ls1panel, ls2panel;

	private final List<SummaryLocCompareTable> tables;
		
	public LocationSetComparisonUtility(SummaryLocSetPanel ls1panel, SummaryLocSetPanel ls2panel) {
		this.ls1panel = ls1panel;
		this.ls2panel = ls2panel;
		
		currentLabel = new JLabel();
		tp = new JTabbedPane();


		tables = new ArrayList<SummaryLocCompareTable>();	
		for(PackCompCategory pc : PackCompCategory.getOrderedList()) {
			SummaryLocCompareTable table = new SummaryLocCompareTable(pc);
			tables.add(table);
		}

		initListeners();		
		initSettings();
		initLayout();
	}


	/**
	 * Writes nothing when the second panel has no set chosen. Otherwise it writes a banner, then
	 * each table's data in tab order, separated by blank lines.
	 */
	public void writeTables(BufferedWriter out) throws IOException {
		if (ls2panel.getCurrentLocSet() == null)
			return;
		
		out.write("###############################################################");out.newLine();
		out.write("##### LOCATION SET#1 vs LOCATION SET#2"); out.newLine();
		out.write("###############################################################");out.newLine();
		out.newLine();
		
		for(SummaryLocCompareTable t : tables) {
			t.getCoreModel().writeData(out);
			out.newLine();
		}
	}
	
	public boolean allLoaded() {
		return (currentSummary != null && currentSummary.isAnalyzed() && ls1panel.isLoaded() && ls2panel.isLoaded());
	}	
	
	
	private void initListeners() {

	}

	private void initSettings() {
		currentLabel.setText("<No Location Set Selected>");
	}

	private void initLayout() {
		setLayout(new BorderLayout());


		currentLabel.setBorder(new BevelBorder(BevelBorder.LOWERED));
		currentLabel.setHorizontalAlignment(SwingConstants.CENTER);
		currentLabel.setBackground(Color.BLACK); currentLabel.putClientProperty( "substancelaf.colorizationFactor", 1.0);
		currentLabel.setForeground(Color.WHITE);
		currentLabel.setFont(currentLabel.getFont().deriveFont(Font.BOLD, 13f));
		currentLabel.setOpaque(true);

		add(currentLabel, BorderLayout.NORTH);
		add(tp, BorderLayout.CENTER);

		tp.setFont(tp.getFont().deriveFont(10f));

		// i follows the order in which tabs are added, so each background colour lands on its own
		// category's tab.
		int i = 0;
		for(SummaryLocCompareTable t : tables) {
			JScrollPane scroll = new JScrollPane(t);
			tp.addTab(t.getCategory().getTabName(), scroll);
			tp.setBackgroundAt(i, t.getCategory().getTabColor());
			i++;
			
		}
	}


	/**
	 * A call carrying any analysis other than currentSummary is dropped. When nothing is selected,
	 * both the argument and currentSummary are null, so the guard passes and the tables are
	 * cleared. A pending analysis shows a loading label, and only a finished one fills the tables.
	 */
	private void updateTables(final LocationSet ls1, final LocationSet ls2, final CompareLocationSets cls) {
		if (cls != currentSummary) {
			return;
		}

		if (ls1 == null || ls2 == null) { 
			currentLabel.setText("<No Location Set Pair Selected>");
			for(SummaryLocCompareTable t : tables) {
				t.updateData(null,null);
			}
			return;
		}

		if (!cls.isAnalyzed()) {
			currentLabel.setText("<html><i>(loading...)</i>");
			for(SummaryLocCompareTable t : tables) {
				t.updateData(null, null);
			}
			return;
		}

		currentLabel.setText("<html><i>LS1:</i> " + ls1.getName() + "<br><i>LS2:</i> " + ls2.getName());
		for(SummaryLocCompareTable t : tables) {
			t.updateData(ls1.getSequenceSet(), cls.getCat2data());
		}
	}


	/**
	 * Used when an analysis fails; it clears the display only if that analysis is still the one
	 * shown.
	 */
	private void resetIfCurrent(CompareLocationSets cls) {
		if (cls != currentSummary) {
			return;
		}
		currentSummary = null;
		updateTables(null,null,null);
	}


	/**
	 * Asks the previous analysis to cancel before replacing it. With no second set, the tables are
	 * cleared here as well.
	 */
	public void updateData(final LocationSet ls1, final LocationSet ls2, TaskListener optionalListener) {
		if (currentSummary != null) {
			// cancel any currently running summaries!!!!
			currentSummary.cancelRequested();
		}

		if (ls1 == null && ls2 == null) {
			currentSummary = null;
			updateTables(null,null,null);
			return;
		}
		if (ls2 == null) {
			// use the summary location set panel to deal with this...
			currentSummary = null;
			updateTables(ls1,ls2,null);
			return;
		}
		
		final CompareLocationSets cls = new CompareLocationSets();
		if (optionalListener != null)
			cls.addListener(optionalListener);
		
		// currentSummary must be set before updateTables runs, or its guard would discard the
		// call; until the analysis is done, the panel shows the loading state.
		currentSummary = cls;
		updateTables(ls1,ls2,cls);
		updateTables(ls1,ls2,cls);


		final Thread t = new Thread(
				new Runnable() {

					public void run() {
						// The completion listener is registered before analyze runs. Both outcomes
						// go through invokeLater because Swing components must only be touched on
						// the event thread.
						cls.addListener(new TaskListener() {

							public void finishedTask(boolean success) {
								if (success) {
									SwingUtilities.invokeLater(new Runnable() {

										public void run() {
											updateTables(ls1,ls2,cls);
										}
									});
								} else {
									SwingUtilities.invokeLater(new Runnable() {

										public void run() {
											resetIfCurrent(cls);
										}
									});

								}
							}
						});
						try {
							cls.analyze(ls1, ls2);
						} catch (SQLException e) {
							e.printStackTrace();
							SwingUtilities.invokeLater(new Runnable() {

								public void run() {
									resetIfCurrent(cls);
								}
							});
						}
					}
				}				
		);
		t.start();
	}

}
