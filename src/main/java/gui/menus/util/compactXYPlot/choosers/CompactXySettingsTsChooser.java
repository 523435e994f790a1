/*
 * Edits one tiled set's plot-line settings as a row of tabs: the first tab holds the primary
 * settings, and each further tab holds one extra line. The open tabs are kept both in
 * currentSettingsTabs and in the tab pane, and every add or remove goes through addTab and
 * removeTab so the two stay in step. Two buttons either add a copy of the primary tab's current
 * configuration or replace all extra tabs with a fixed spread of merge operations, strokes and
 * colors. The update*ToMatchSetting methods fan out to every open tab, the submit flag is read
 * through wasSubmitted, and updateSettingsToMatchCurrentSelection writes the open tabs back into
 * the primary's subsettings.
 */
package gui.menus.util.compactXYPlot.choosers;

import annotations.enums.DataMergeOperation;
import annotations.enums.PlotStrokeFormats;

import gui.menus.components.commonelements.MenuPanel;
import gui.menus.util.compactXYPlot.settings.CompactXyRangeAxis;
import gui.menus.util.compactXYPlot.settings.CompactXySettingsTiledSet;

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

/**
 * Gui interface for choosing which Sample/Probe/Strand combination to associate
 * with a non-positive selection. Also selects unlogTransform, absolute value,
 * handling missing data, and assignment of strands to tracks
 */
public class CompactXySettingsTsChooser extends MenuPanel {
	/**
	 * The current tiled set being used
	 */
	private final CompactXySettingsTiledSet primarySettings;

	/**
	 * A list of all tabs currently in use
	 */
	private final List<CompactXySettingsTsChooserTab> currentSettingsTabs;

	/**
	 * A list of all settings, including subsets (those in the tabs and non-tabs)
	 */
	private final List<CompactXySettingsTiledSet> allSettingsIncludingSubSettings;

	/**
	 * The table model that will need to be updated if changes are applied to
	 * all tracks
	 */
	private final AbstractTableModel tableForApplyAllUpdate;

	/**
	 * The list of y-axes that exist
	 */
	private final List<CompactXyRangeAxis> axes;

	/**
	 * The tabbed pane that has all of the choices
	 */
	private final JTabbedPane tabPane;

	/**
	 * Whether the input has been submitted
	 */
	private boolean wasSubmitted = false;

	/**
	 * The shared list starts with every entry of allSettings, followed by the primary's current
	 * subsettings. Tabs are then created primary first, so the primary tab sits at index 0 of
	 * currentSettingsTabs and of the tab pane, which the Add Line and Full Spread actions rely on.
	 */
	public CompactXySettingsTsChooser(AbstractTableModel tableForApplyAllUpdate, CompactXySettingsTiledSet settings,
			CompactXySettingsTiledSet[] allSettings, List<CompactXyRangeAxis> axes) {
		super(true, true, false);
		this.tableForApplyAllUpdate = tableForApplyAllUpdate;
		this.axes = axes;

		tabPane = new JTabbedPane();
		allSettingsIncludingSubSettings = new ArrayList<>();

		for (int i = 0; i < allSettings.length; i++) {
			allSettingsIncludingSubSettings.add(allSettings[i]);
		}
		// The shared list must be filled before the first addTab call, because each tab is handed
		// this list when it is built.
		allSettingsIncludingSubSettings.addAll(settings.getSubsettings());

		primarySettings = settings;
		currentSettingsTabs = new ArrayList<>();
		addTab(primarySettings);

		for (CompactXySettingsTiledSet subSet : settings.getSubsettings()) {
			addTab(subSet);
		}


		// Substance calls tabClosed after a tab's close button is used, and only non-primary tabs
		// get that button (see addTab), so this path removes extra lines only.
		SubstanceLookAndFeel.registerTabCloseChangeListener(tabPane, new TabCloseListener() {
			@Override
			public void tabClosed(JTabbedPane tabbedPane, Component component) {
				if (component instanceof CompactXySettingsTsChooserTab) {
					removeTab((CompactXySettingsTsChooserTab) component);
				}
			}

			@Override
			public void tabClosing(JTabbedPane tabbedPane, Component component) {
			}
		});

		// Listeners and layout are set up after the tabs exist, and index 0 is selected last, so
		// the panel opens on the primary line.
		initListeners();
		initSettings();
		initLayout();
		tabPane.setSelectedIndex(0);
	}

	/**
	 * Every tab is built with a reference to this panel and the same
	 * allSettingsIncludingSubSettings list object. The == checks decide primary versus extra: only
	 * the exact primary object gets the "Primary Line" title and no close button, while any other
	 * settings get "Extra" and the Substance close-button client property.
	 */
	private void addTab(CompactXySettingsTiledSet settings) {
		CompactXySettingsTsChooserTab tab = new CompactXySettingsTsChooserTab(this, tableForApplyAllUpdate, settings,
				allSettingsIncludingSubSettings, axes);

		if (settings != primarySettings) {
			tab.putClientProperty("substancelaf.tabbedpanehasclosebuttons", Boolean.TRUE);
		}


		currentSettingsTabs.add(tab);
		String txt;
		if (settings == primarySettings) {
			txt = "Primary Line";
		} else {
			txt = "Extra";
		}
		tabPane.addTab(txt, null, tab, "");
	}

	/**
	 * List.remove drops the first element equal to the tab, and the iterator pass then drops any
	 * further entries that are the same object, so a tab listed twice leaves no entry behind. The
	 * pane loop stops at the first match and does nothing if the pane no longer holds the tab.
	 */
	private void removeTab(CompactXySettingsTsChooserTab tab) {
		currentSettingsTabs.remove(tab);

		ListIterator<CompactXySettingsTsChooserTab> iter = currentSettingsTabs.listIterator();
		while (iter.hasNext()) {
			if (iter.next() == tab) {
				iter.remove();
			}
		}

		for (int i = 0; i < tabPane.getTabCount(); i++) {
			if (tabPane.getComponentAt(i) == tab) {
				tabPane.removeTabAt(i);
				break;
			}
		}
	}

	/**
	 * Only the submit button sets wasSubmitted, and it does so before closing the frame. Cancel
	 * just closes the frame, leaving wasSubmitted false.
	 */
	private void initListeners() {
		submitButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				wasSubmitted = true;
				GuiUtilityMethods.closeFrame(CompactXySettingsTsChooser.this);
			}
		});

		cancelButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				GuiUtilityMethods.closeFrame(CompactXySettingsTsChooser.this);
			}
		});
	}

	private void initSettings() {
	}

	/**
	 * The tab pane fills the center, and Add Line and Full Spread sit side by side in a one-row
	 * grid below it.
	 */
	private void initLayout() {
		JPanel mainPanel = new JPanel(new BorderLayout());
		mainPanel.add(tabPane, BorderLayout.CENTER);

		JButton bAddLine = new JButton("Add Line");
		bAddLine.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				// The new line starts from the primary tab's current configuration as returned by
				// getCurrentSettingsConfig. It is recorded in the shared list and then gets its
				// own Extra tab.
				CompactXySettingsTiledSet newSettings = currentSettingsTabs.get(0).getCurrentSettingsConfig();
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

		// Both buttons end up with a 9-point font, because this one is derived from bAddLine's
		// already resized font.
		bFullSpread.setFont(bAddLine.getFont().deriveFont(9.0f));

		bAddLine.setToolTipText(GuiUtilityMethods.wrapTextWithNewLine("<html>"
				+ "If you'd like to create more than one line for this <b>Tiled Set</b> with different configurations, press "
				+ "this button and a second configuration tab will appear.", 100, "<br>"));

		bFullSpread.setToolTipText(GuiUtilityMethods.wrapTextWithNewLine("<html>"
				+ "This creates additional tabs with each of the different data merger options "
				+ "(all quantiles, min, max, and mean).  Note that any existing tabs will be removed first.", 100,
				"<br>"));
		JPanel bGrid = new JPanel(new GridLayout(1, 2));
		bGrid.add(bAddLine);
		bGrid.add(bFullSpread);
		mainPanel.add(bGrid, BorderLayout.SOUTH);

		add(mainPanel, BorderLayout.CENTER);
	}

	/**
	 * Afterwards the primary tab is the Maximum line with a Dash4 stroke, followed by eleven extra
	 * tabs in this order: q90, q80, q70, q60, median, mean, q40, q30, q20, q10 and minimum, for
	 * twelve tabs in all. Unlike Add Line, these new settings are not added to
	 * allSettingsIncludingSubSettings.
	 */
	private void doFullSpread() {
		List<CompactXySettingsTsChooserTab> currentTabsCopy = new ArrayList<>(currentSettingsTabs);
		// The loop walks a copy because removeTab shrinks currentSettingsTabs while it runs.
		// Starting at index 1 keeps the primary tab.
		for (int i = 1; i < currentTabsCopy.size(); i++) {
			removeTab(currentTabsCopy.get(i));
		}

		// set the current tab as the maximum
		primarySettings.setDataMergeOperation(DataMergeOperation.Maximum);
		// The settings object has changed, so the primary tab is told to refresh its
		// merge-operation and stroke controls to match it.
		currentSettingsTabs.get(0).updateDataMergeOperationToMatchSetting();

		// the maximum line is dashed
		primarySettings.getLineConfig().setLineStroke(PlotStrokeFormats.Dash4.getValue());
		currentSettingsTabs.get(0).updateStrokeToMatchSetting();

		// get the maximum color, and now have it be a continuous line
		CompactXySettingsTiledSet template = currentSettingsTabs.get(0).getCurrentSettingsConfig();
		template.getLineConfig().setLineStroke(PlotStrokeFormats.ContinuousLine.getValue());

		Color cHigh = template.getLineConfig().getLineColor();
		// cLow is cHigh blended with white at factor 0.4. Each quantile's color blends cHigh and
		// cLow with a factor equal to its quantile fraction, so q70 uses 0.7 and the median uses
		// 0.5, and the shades step evenly from q90 to q10. The mean instead uses cHigh darkened
		// twice, and the minimum uses cLow itself.
		Color cLow = ColorUtil.blend(cHigh, Color.WHITE, .4);

		// Each line is a fresh getCopyWithoutSubSettings copy of the same template, so it differs
		// from the template only in what is set on it here.
		CompactXySettingsTiledSet q90 = template.getCopyWithoutSubSettings();
		q90.setDataMergeOperation(DataMergeOperation.Quant90);
		q90.getLineConfig().setLineColor(ColorUtil.blend(cHigh, cLow, .9));
		addTab(q90);

		CompactXySettingsTiledSet q80 = template.getCopyWithoutSubSettings();
		q80.setDataMergeOperation(DataMergeOperation.Quant80);
		q80.getLineConfig().setLineColor(ColorUtil.blend(cHigh, cLow, .8));
		addTab(q80);

		CompactXySettingsTiledSet q70 = template.getCopyWithoutSubSettings();
		q70.setDataMergeOperation(DataMergeOperation.Quant70);
		q70.getLineConfig().setLineColor(ColorUtil.blend(cHigh, cLow, .7));
		addTab(q70);

		CompactXySettingsTiledSet q60 = template.getCopyWithoutSubSettings();
		q60.setDataMergeOperation(DataMergeOperation.Quant60);
		q60.getLineConfig().setLineColor(ColorUtil.blend(cHigh, cLow, .6));
		addTab(q60);

		CompactXySettingsTiledSet median = template.getCopyWithoutSubSettings();
		median.setDataMergeOperation(DataMergeOperation.Median);
		// Median, mean and minimum get dash patterns (Dash2, Dash3 and Dash4) unlike the solid
		// quantile lines, and the minimum shares Dash4 with the primary maximum line.
		median.getLineConfig().setLineStroke(PlotStrokeFormats.Dash2.getValue());
		median.getLineConfig().setLineColor(ColorUtil.blend(cHigh, cLow, .5));
		addTab(median);

		CompactXySettingsTiledSet mean = template.getCopyWithoutSubSettings();
		mean.setDataMergeOperation(DataMergeOperation.Mean);
		mean.getLineConfig().setLineStroke(PlotStrokeFormats.Dash3.getValue());
		mean.getLineConfig().setLineColor(cHigh.darker().darker());
		addTab(mean);

		CompactXySettingsTiledSet q40 = template.getCopyWithoutSubSettings();
		q40.setDataMergeOperation(DataMergeOperation.Quant40);
		q40.getLineConfig().setLineColor(ColorUtil.blend(cHigh, cLow, .4));
		addTab(q40);

		CompactXySettingsTiledSet q30 = template.getCopyWithoutSubSettings();
		q30.setDataMergeOperation(DataMergeOperation.Quant30);
		q30.getLineConfig().setLineColor(ColorUtil.blend(cHigh, cLow, .3));
		addTab(q30);

		CompactXySettingsTiledSet q20 = template.getCopyWithoutSubSettings();
		q20.setDataMergeOperation(DataMergeOperation.Quant20);
		q20.getLineConfig().setLineColor(ColorUtil.blend(cHigh, cLow, .2));
		addTab(q20);

		CompactXySettingsTiledSet q10 = template.getCopyWithoutSubSettings();
		q10.setDataMergeOperation(DataMergeOperation.Quant10);
		q10.getLineConfig().setLineColor(ColorUtil.blend(cHigh, cLow, .1));
		addTab(q10);

		CompactXySettingsTiledSet min = template.getCopyWithoutSubSettings();
		min.setDataMergeOperation(DataMergeOperation.Minimum);
		min.getLineConfig().setLineStroke(PlotStrokeFormats.Dash4.getValue());
		min.getLineConfig().setLineColor(cLow);
		addTab(min);

	}

	/**
	 * Whether the user has submitted the input
	 */
	public boolean wasSubmitted() {
		return wasSubmitted;
	}

	/**
	 * Whether the user wants to color all tracks that use this sample
	 */
	public boolean wasColorAllSelected() {
		// Returns true as soon as any open tab reports color-all selected, and false if none does.
		for (CompactXySettingsTsChooserTab c : currentSettingsTabs) {
			if (c.wasColorAllSelected()) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Each update*ToMatchSetting method below forwards the same-named refresh to every tab in
	 * currentSettingsTabs, in tab order.
	 */
	protected void updateDataMergeOperationToMatchSetting() {
		for (CompactXySettingsTsChooserTab tab : currentSettingsTabs) {
			tab.updateDataMergeOperationToMatchSetting();
		}
	}

	protected void updateStrokeToMatchSetting() {
		for (CompactXySettingsTsChooserTab tab : currentSettingsTabs) {
			tab.updateStrokeToMatchSetting();
		}
	}

	protected void updateColorToMatchSetting() {
		for (CompactXySettingsTsChooserTab tab : currentSettingsTabs) {
			tab.updateColorToMatchSetting();
		}
	}

	protected void updateAxisToMatchSetting() {
		for (CompactXySettingsTsChooserTab tab : currentSettingsTabs) {
			tab.updateAxisToMatchSetting();
		}
	}

	protected void updateStrandRelationshipToMatchSetting() {
		for (CompactXySettingsTsChooserTab tab : currentSettingsTabs) {
			tab.updateStrandRelationshipToMatchSetting();
		}
	}

	protected void updateMissingValueToMatchSetting() {
		for (CompactXySettingsTsChooserTab tab : currentSettingsTabs) {
			tab.updateMissingValueToMatchSetting();
		}
	}

	protected void updateLog2UntranformToMatchSetting() {
		for (CompactXySettingsTsChooserTab tab : currentSettingsTabs) {
			tab.updateLog2UntranformToMatchSetting();
		}
	}

	protected void updateAbsoluteValueToMatchSetting() {
		for (CompactXySettingsTsChooserTab tab : currentSettingsTabs) {
			tab.updateAbsoluteValueToMatchSetting();
		}
	}

	/**
	 * After the panel has been submitted, there may be changes in selection,
	 * such as different sample/strands selected. This method updates the
	 * settings to match
	 */
	public void updateSettingsToMatchCurrentSelection() {
		// Every open tab updates its settings first, with false passed to each, before the
		// settings are gathered below.
		for (CompactXySettingsTsChooserTab tab : currentSettingsTabs) {
			tab.updateSettingsToMatchCurrentSelection(false);
		}

		// synchronize the subsettings
		List<CompactXySettingsTiledSet> subsettings = primarySettings.getSubsettings();
		// The list returned by getSubsettings is cleared and refilled from the open tabs in tab
		// order. Tabs closed since opening drop out, while Add Line and Full Spread lines join.
		// The primary is skipped by identity, so it never lists itself.
		subsettings.clear();

		for (CompactXySettingsTsChooserTab tab : currentSettingsTabs) {
			if (tab.getSettings() != primarySettings) {
				subsettings.add(tab.getSettings());
			}
		}
	}
}
