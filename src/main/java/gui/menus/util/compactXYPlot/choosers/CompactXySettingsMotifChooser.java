/*
 * Edits the settings of one motif plot line, plus any extra lines held as its subsettings, with
 * one tab per settings object. The constructor builds the primary tab first, then a tab for each
 * existing subsetting, hooks the Substance close listener, and lays out the Add Line and Full
 * Spread buttons under the tabs. The protected update methods pass a refresh on to every tab.
 * After the frame closes, a caller checks wasSubmitted and then calls
 * updateSettingsToMatchCurrentSelection, which writes each tab's edits back and rebuilds the
 * primary's subsettings list from the tabs that remain.
 */
package gui.menus.util.compactXYPlot.choosers;

import annotations.enums.DataMergeOperation;
import annotations.enums.PlotStrokeFormats;

import gui.menus.components.commonelements.MenuPanel;
import gui.menus.util.compactXYPlot.settings.CompactXyRangeAxis;
import gui.menus.util.compactXYPlot.settings.CompactXySettingsMotif;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.List;
import java.util.ListIterator;

import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.table.AbstractTableModel;

import org.jvnet.substance.SubstanceLookAndFeel;
import org.jvnet.substance.api.tabbed.TabCloseListener;

import belbefen.ColorUtil;

import utilities.gui.GuiUtilityMethods;

public class CompactXySettingsMotifChooser extends MenuPanel{

	/**
	 * The settings edited by the first tab. Its tab gets no close button, and its subsettings list
	 * is rewritten from the other tabs on update.
	 */
	private final CompactXySettingsMotif primarySettings;
	
	/**
	 * Tabs in the order they were added. Index 0 is the primary tab, and both the Add Line button
	 * and doFullSpread read their template from index 0.
	 */
	private final List<CompactXySettingsMotifChooserTab> currentSettingsTabs;
	/**
	 * This same list object is handed to every tab. Add Line appends to it, but closing a tab does
	 * not take that tab's settings out of it.
	 */
	private final List<CompactXySettingsMotif> allSettingsIncludingSubSettings;
	private final AbstractTableModel tableForApplyAllUpdate;
	private final List<CompactXyRangeAxis> axes;
	private final JTabbedPane tabPane;
	/**
	 * Set to true only by the submit button, so a cancelled or otherwise closed frame reads false.
	 */
	private boolean wasSubmitted=false;

	public CompactXySettingsMotifChooser(AbstractTableModel tableForApplyAllUpdate, CompactXySettingsMotif settings, CompactXySettingsMotif[] allSettings, List<CompactXyRangeAxis> axes) {
	
		this.tableForApplyAllUpdate = tableForApplyAllUpdate;
		this.axes=axes;
		
		tabPane = new JTabbedPane();
		
		allSettingsIncludingSubSettings = new ArrayList<CompactXySettingsMotif>();
		// Copies the given array and then appends the primary's existing subsettings, so every tab
		// can see those extra lines too.
		for(int i = 0; i < allSettings.length; i++) {
			allSettingsIncludingSubSettings.add(allSettings[i]);
		}
		allSettingsIncludingSubSettings.addAll(settings.getSubsettings());
			
		this.primarySettings = settings;
		currentSettingsTabs = new ArrayList<CompactXySettingsMotifChooserTab>();
		// The primary tab is added before the subsetting tabs, so it sits at index 0 of both the
		// list and the tab pane.
		addTab(primarySettings);
		
		for(CompactXySettingsMotif subSet : settings.getSubsettings()) {
			addTab(subSet);
		}
		// Only tabClosed does anything. It drops the closed tab from the tracked list, so that
		// tab's settings no longer become a subsetting on update.
		SubstanceLookAndFeel.registerTabCloseChangeListener(tabPane, new TabCloseListener() {
			
			@Override
			public void tabClosed(JTabbedPane tabbedPane, Component closedComponent) {
				if(closedComponent instanceof CompactXySettingsMotifChooserTab) {
					removeTab((CompactXySettingsMotifChooserTab)closedComponent);
				}
				
				
				
			}
				
			
			@Override
			public void tabClosing(JTabbedPane tabbedPane, Component closingComponent) {
				
			}
		});
		initListeners();
		initSettings();
		initLayout();
		tabPane.setSelectedIndex(0);
		
	}

	/**
	 * Builds a tab around the given settings. The primary is recognised by identity (!=), and
	 * every other tab gets the Substance close-button property and the title "Extra".
	 */
	private void addTab(CompactXySettingsMotif settings) {
		CompactXySettingsMotifChooserTab tab = new CompactXySettingsMotifChooserTab(this, tableForApplyAllUpdate, settings, allSettingsIncludingSubSettings, axes);
		if(settings != primarySettings) {
			tab.putClientProperty("substancelaf.tabbedpanehasclosebuttons", Boolean.TRUE);
		}
		currentSettingsTabs.add(tab);
		String txt;
		if(settings==primarySettings) {
			txt=("Primary Line");
		} else {
			txt=("Extra");
		}
		tabPane.addTab(txt, null, tab, "");
	}
	/**
	 * remove(tab) drops the first equal entry, and the iterator loop then removes any further
	 * entries identical to tab. The pane loop removes only the first tab whose component is tab
	 * and does nothing if none matches.
	 */
	private void removeTab(CompactXySettingsMotifChooserTab tab) {
		currentSettingsTabs.remove(tab);
		ListIterator<CompactXySettingsMotifChooserTab> iter = currentSettingsTabs.listIterator();
		while(iter.hasNext()) {
			if(iter.next()==tab) {
				iter.remove();
			}
		}
		for(int i = 0; i < tabPane.getTabCount(); i++) {
			if(tabPane.getComponentAt(i) == tab) {
				tabPane.removeTabAt(i);
				break;
			}
		}
	}
	
	
	private void initListeners() {
		// The flag is set before the frame closes, so a caller that waits for the close and then
		// reads wasSubmitted sees true. Cancel only closes.
		submitButton.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent e) {
				wasSubmitted=true;
				GuiUtilityMethods.closeFrame(CompactXySettingsMotifChooser.this);
			}
	    });
		cancelButton.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent e) {
				GuiUtilityMethods.closeFrame(CompactXySettingsMotifChooser.this);
			}
	    });
	}
	
	private void initSettings() {
		
	}



	private void initLayout() {
		JPanel mainPanel = new JPanel(new BorderLayout());
		mainPanel.add(tabPane, BorderLayout.CENTER);
		JButton bAddLine = new JButton("Add Line");
		bAddLine.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent e) {
				//Make new settings
				CompactXySettingsMotif newSettings = currentSettingsTabs.get(0).getCurrentSettingsConfig();
				allSettingsIncludingSubSettings.add(newSettings);
				addTab(newSettings);
			}
	    });
		bAddLine.setFont(bAddLine.getFont().deriveFont(9.0f));
		JButton bFullSpread = new JButton("Full Spread");
		bFullSpread.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent e) {
				doFullSpread();
				
			}
	    });
		bFullSpread.setFont(bAddLine.getFont().deriveFont(9.0f));
		// The text is wrapped at 100 characters with <br>, because the tooltip is rendered as
		// HTML.
		bAddLine.setToolTipText(GuiUtilityMethods.wrapTextWithNewLine("<html>If you'd like to create more than one line for this <b>Motif</b> with different configurations"
				+ ", press this button and a second configuration tab will appear.", 100, "<br>"));
		bFullSpread.setToolTipText(GuiUtilityMethods.wrapTextWithNewLine("<html>This creates additional tabs with each of the different data merger options (all quantiles, min, max, and mean)."
				+ "  Note that any existing tabs will be removed first.", 100, "<br>"));
		JPanel bGrid = new JPanel(new GridLayout(1,2));
		bGrid.add(bAddLine);
		bGrid.add(bFullSpread);
		mainPanel.add(bGrid, BorderLayout.SOUTH);
		add(mainPanel, BorderLayout.CENTER);
	}
	
	
	
	
	
	private void doFullSpread() {
		
		// Iterates a copy because removeTab shrinks currentSettingsTabs. Starting at 1 keeps the
		// primary tab.
		List<CompactXySettingsMotifChooserTab> currentTabsCopy = new ArrayList<CompactXySettingsMotifChooserTab>(currentSettingsTabs);
		for(int i = 1; i < currentTabsCopy.size(); i++) {
			removeTab(currentTabsCopy.get(i));
		}
		
		// The primary becomes the Maximum line with a Dash4 stroke, and its tab is refreshed to
		// show the new merge operation and stroke.
		primarySettings.setDataMergeOperation(DataMergeOperation.Maximum);
		currentSettingsTabs.get(0).updateDataMergeOperationToMatchSetting();
		primarySettings.getLineConfig().setLineStroke(PlotStrokeFormats.Dash4.getValue());
		currentSettingsTabs.get(0).updateStrokeToMatchSetting();
		
		// Read after the primary was changed, so the template carries Maximum and Dash4. The
		// stroke is reset to continuous here, and each copy sets its own merge operation.
		CompactXySettingsMotif template = currentSettingsTabs.get(0).getCurrentSettingsConfig();
		template.getLineConfig().setLineStroke(PlotStrokeFormats.ContinuousLine.getValue());
		
		final Color cHigh = template.getLineConfig().getLineColor();
		// cLow is cHigh blended with white by ColorUtil.blend at weight 0.4. The quantile lines
		// below are blended between cHigh and cLow.
		final Color cLow = ColorUtil.blend(cHigh, Color.white, 0.4);
		
		
		
		// Each quantile line uses its quantile as the blend weight: Quant90 uses 0.9 and Quant10
		// uses 0.1, placing the tabs along the cHigh to cLow gradient in descending order.
		CompactXySettingsMotif q90 = template.getCopyWithoutSubSettings();
		q90.setDataMergeOperation(DataMergeOperation.Quant90);
		q90.getLineConfig().setLineColor(ColorUtil.blend(cHigh, cLow, 0.9));
		addTab(q90);

		CompactXySettingsMotif q80 = template.getCopyWithoutSubSettings();
		q80.setDataMergeOperation(DataMergeOperation.Quant80);
		q80.getLineConfig().setLineColor(ColorUtil.blend(cHigh, cLow, 0.8));
		addTab(q80);

		CompactXySettingsMotif q70 = template.getCopyWithoutSubSettings();
		q70.setDataMergeOperation(DataMergeOperation.Quant70);
		q70.getLineConfig().setLineColor(ColorUtil.blend(cHigh, cLow, 0.7));
		addTab(q70);

		CompactXySettingsMotif q60 = template.getCopyWithoutSubSettings();
		q60.setDataMergeOperation(DataMergeOperation.Quant60);
		q60.getLineConfig().setLineColor(ColorUtil.blend(cHigh, cLow, 0.6));
		addTab(q60);
		
		// The median sits at weight 0.5 with a Dash2 stroke, so it stands out from the continuous
		// quantile lines.
		CompactXySettingsMotif median = template.getCopyWithoutSubSettings();
		median.setDataMergeOperation(DataMergeOperation.Median);
		median.getLineConfig().setLineStroke(PlotStrokeFormats.Dash2.getValue());
		median.getLineConfig().setLineColor(ColorUtil.blend(cHigh, cLow, 0.5));
		addTab(median);
		
		CompactXySettingsMotif mean = template.getCopyWithoutSubSettings();
		mean.setDataMergeOperation(DataMergeOperation.Mean);
		mean.getLineConfig().setLineStroke(PlotStrokeFormats.Dash3.getValue());
		// The mean is kept off the gradient: cHigh is darkened twice with Color.darker, and the
		// line uses a Dash3 stroke.
		mean.getLineConfig().setLineColor(cHigh.darker().darker());
		addTab(mean);
		
		
		CompactXySettingsMotif q40 = template.getCopyWithoutSubSettings();
		q40.setDataMergeOperation(DataMergeOperation.Quant40);
		q40.getLineConfig().setLineColor(ColorUtil.blend(cHigh, cLow, 0.4));
		addTab(q40);
		
		CompactXySettingsMotif q30 = template.getCopyWithoutSubSettings();
		q30.setDataMergeOperation(DataMergeOperation.Quant30);
		q30.getLineConfig().setLineColor(ColorUtil.blend(cHigh, cLow, 0.3));
		addTab(q30);
		
		CompactXySettingsMotif q20 = template.getCopyWithoutSubSettings();
		q20.setDataMergeOperation(DataMergeOperation.Quant20);
		q20.getLineConfig().setLineColor(ColorUtil.blend(cHigh, cLow, 0.2));
		addTab(q20);
		
		CompactXySettingsMotif q10 = template.getCopyWithoutSubSettings();
		q10.setDataMergeOperation(DataMergeOperation.Quant10);
		q10.getLineConfig().setLineColor(ColorUtil.blend(cHigh, cLow, 0.1));
		addTab(q10);
		
		// The minimum uses cLow directly with Dash4, matching the dashed Maximum primary at the
		// other end. The spread ends with eleven extra tabs.
		CompactXySettingsMotif min = template.getCopyWithoutSubSettings();
		min.setDataMergeOperation(DataMergeOperation.Minimum);
		min.getLineConfig().setLineStroke(PlotStrokeFormats.Dash4.getValue());
		min.getLineConfig().setLineColor(cLow);
		addTab(min);
		
	}


	/**
	 * This method and the other update methods below each call the same-named refresh on every
	 * tab, the primary included, in tab order.
	 */
	protected void updateDataMergeOperationToMatchSetting() {
		for(CompactXySettingsMotifChooserTab tab: currentSettingsTabs) {
			tab.updateDataMergeOperationToMatchSetting();
		}
		
	}




	protected void updateStrokeToMatchSetting() {
		for(CompactXySettingsMotifChooserTab tab: currentSettingsTabs) {
			tab.updateStrokeToMatchSetting();
		}
		
	}

	protected void updateColorToMatchSetting() {
		for(CompactXySettingsMotifChooserTab tab: currentSettingsTabs) {
			tab.updateColorToMatchSetting();
		}		
	}




	protected void updateAxisToMatchSetting() {
		for(CompactXySettingsMotifChooserTab tab: currentSettingsTabs) {
			tab.updateAxisToMatchSetting();
		}
		
	}
	protected void updateStrandRelationshipToMatchSetting() {
		for(CompactXySettingsMotifChooserTab tab: currentSettingsTabs) {
			tab.updateStrandRelationshipToMatchSetting();
		}
	}

	protected void updateMissingValueToMatchSetting() {
		for(CompactXySettingsMotifChooserTab tab: currentSettingsTabs) {
			tab.updateMissingValueToMatchSetting();
		}
		
	}
	protected void updateSmoothFlankSizeToMatchSetting() {
		for(CompactXySettingsMotifChooserTab tab: currentSettingsTabs) {
			tab.updateSmoothFlankSizeToMatchSetting();
		}
		
	}
	protected void updateMinimumMotifScoreToMatchSetting() {
		for(CompactXySettingsMotifChooserTab tab: currentSettingsTabs) {
			tab.updateMinimumMotifScoreToMatchSetting();
		}
		
	}

	protected void updateUsePvalueToMatchSetting() {
		for(CompactXySettingsMotifChooserTab tab: currentSettingsTabs) {
			tab.updateUsePvalueToMatchSetting();
		}
		
	}
	
	protected void updateMarkovBackgroundToMatchSetting() {
		for(CompactXySettingsMotifChooserTab tab: currentSettingsTabs) {
			tab.updateMarkovBackgroundToMatchSetting();
		}
		
	}

	public boolean wasSubmitted() {
		return wasSubmitted;
	}

	/**
	 * True as soon as any tab reports color-all selected, and false when none does or there are no
	 * tabs.
	 */
	public boolean wasColorAllSelected() {
		for(CompactXySettingsMotifChooserTab c : currentSettingsTabs) {
			if(c.wasColorAllSelected())
				return true;
		}
		return false;
	}

	/**
	 * Every tab is called with false, whatever updateAll is, so each tab writes only its own
	 * settings.
	 */
	public void updateSettingsToMatchCurrentSelection(boolean updateAll) {
		for(CompactXySettingsMotifChooserTab tab: currentSettingsTabs) {
			tab.updateSettingsToMatchCurrentSelection(false);
		}
		
		//Finally, also need to set up the sub list properly
		List<CompactXySettingsMotif> subsettings = primarySettings.getSubsettings();
		subsettings.clear();
		for(CompactXySettingsMotifChooserTab tab: currentSettingsTabs) {
			if(tab.getSettings() != primarySettings) {
				subsettings.add(tab.getSettings());
			}
		}
		
	}
}
