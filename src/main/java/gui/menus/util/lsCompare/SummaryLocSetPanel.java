/*
 * Shows summary tables for one selected location set, filled by an analysis that runs in the
 * background. The constructor builds one SummaryLocSetTable for each category in
 * DataPack.PackCategory.getOrderedList() order and puts each table in its own tab under a heading
 * label. updateData asks any running summary to cancel, then starts a new SummarizeLocations on a
 * worker thread that fetches the set's locations from the database. Both success and failure are
 * passed back to the Swing event thread through invokeLater. The fields currentSummary and
 * currentLocSet are the shared state: updateTables and resetIfCurrent act only when the summary
 * they are given is still currentSummary, so results from a superseded run are dropped.
 */
package gui.menus.util.lsCompare;

import annotations.LocationSet;

import gui.interfaces.TaskListener;

import io.database.DatabaseFetcher;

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

import utilities.SummarizeLocations;

public class SummaryLocSetPanel extends JPanel {

    private final JLabel currentLSLabel;
    private final JTabbedPane tp;
    private SummarizeLocations currentSummary = null;
    private LocationSet currentLocSet = null;
    /**
     * One table per category, in the same order as the tabs, so index i in this list matches tab
     * i.
     */
    private final List<SummaryLocSetTable> tables;
    private final int setNumber;

    /**
     * @param setNumber the number of the location set, written in the heading of the saved tables
     */
    public SummaryLocSetPanel(int setNumber) {
        this.setNumber = setNumber;
        currentLSLabel = new JLabel();
        tp = new JTabbedPane();
        tables = new ArrayList<SummaryLocSetTable>();
        for (DataPack.PackCategory pc : DataPack.PackCategory.getOrderedList()) {
            SummaryLocSetTable table = new SummaryLocSetTable(pc);
            tables.add(table);
        }
        initListeners();
        initSettings();
        initLayout();
    }

    private void initListeners() {
    }

    /**
     * True only after a non-null set has been selected and its summary reports that analysis
     * finished; false while loading and after a reset.
     */
    public boolean isLoaded() {
        return (currentLocSet != null && currentSummary != null && currentSummary.isAnalyzed());
    }

    private void initSettings() {
        currentLSLabel.setText("<No Location Set Selected>");
    }

    /**
     * Writes a banner with the set number and the current set's name (N/A when none), then each
     * table's data in tab order; flushing and closing the writer is left to the caller.
     */
    public void writeTables(BufferedWriter out) throws IOException {
        String name = currentLocSet != null ? currentLocSet.getName() : "N/A";
        out.write("###############################################################");
        out.newLine();
        out.write("##### SUMMARIES OF LOCATION SET#" + setNumber + ": " + name);
        out.newLine();
        out.write("###############################################################");
        out.newLine();
        out.newLine();
        for (SummaryLocSetTable t : tables) {
            t.getCoreModel().writeData(out);
            out.newLine();
        }
    }

    private void initLayout() {
        setLayout(new BorderLayout());
        currentLSLabel.setBorder(new BevelBorder(BevelBorder.LOWERED));
        currentLSLabel.setHorizontalAlignment(SwingConstants.CENTER);
        currentLSLabel.setBackground(Color.BLACK);
        currentLSLabel.putClientProperty("substancelaf.colorizationFactor", 1.0);
        currentLSLabel.setForeground(Color.WHITE);
        currentLSLabel.setFont(currentLSLabel.getFont().deriveFont(Font.BOLD | Font.ITALIC, 13f));
        currentLSLabel.setOpaque(true);
        add(currentLSLabel, BorderLayout.NORTH);
        add(tp, BorderLayout.CENTER);
        tp.setFont(tp.getFont().deriveFont(10f));
        int i = 0;
        for (SummaryLocSetTable t : tables) {
            JScrollPane scroll = new JScrollPane(t);
            tp.addTab(t.getCategory().getTabName(), scroll);
            // Tabs are added in list order, so the running counter i is the index of the tab just
            // added.
            tp.setBackgroundAt(i, t.getCategory().getTabColor());
            i++;
        }
    }

    /**
     * Runs on the event thread; sls identifies which run produced this update.
     */
    private void updateTables(LocationSet ls, SummarizeLocations sls) {
        // Ignore updates from a summary that is no longer the current one.
        if (sls != currentSummary) {
            return;
        }
        // A null set clears every table, a set whose summary is not yet analyzed shows a loading
        // label with empty tables, and otherwise each table receives the set and the map from
        // getCat2data.
        if (ls == null) {
            currentLSLabel.setText("<No Location Set Selected>");
            for (SummaryLocSetTable t : tables) {
                t.updateData(null, null);
            }
        } else if (!sls.isAnalyzed()) {
            currentLSLabel.setText(ls.getName() + " (loading)");
            for (SummaryLocSetTable t : tables) {
                t.updateData(null, null);
            }
        } else {
            currentLSLabel.setText(ls.getName());
            for (SummaryLocSetTable t : tables) {
                t.updateData(ls, sls.getCat2data());
            }
        }
    }

    /**
     * Selecting the same set again (same reference) does nothing, so no second analysis starts; a
     * different set supersedes the running one.
     */
    public void updateData(final LocationSet ls, final TaskListener optionalListener) {
        if (currentLocSet == ls) {
            return;
        }
        if (currentSummary != null) {
            // The old run is asked to stop, and any late callbacks from it are also ignored by the
            // currentSummary checks.
            currentSummary.cancelRequested();
        }
        if (ls == null) {
            currentSummary = null;
            currentLocSet = null;
            updateTables(null, null);
            return;
        }
        final SummarizeLocations sls = new SummarizeLocations();
        // currentSummary is assigned before updateTables so that its identity check passes and the
        // label shows the loading state.
        currentSummary = sls;
        currentLocSet = ls;
        if (optionalListener != null) {
            sls.addListener(optionalListener);
        }
        updateTables(ls, sls);
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                // The completion listener is registered on the worker thread before analyze is
                // called; success redraws the tables and failure clears the panel, both on the
                // event thread.
                sls.addListener(new TaskListener() {
                    @Override
                    public void finishedTask(boolean success) {
                        if (success) {
                            SwingUtilities.invokeLater(new Runnable() {
                                @Override
                                public void run() {
                                    updateTables(ls, sls);
                                }
                            });
                        } else {
                            SwingUtilities.invokeLater(new Runnable() {
                                @Override
                                public void run() {
                                    resetIfCurrent(sls);
                                }
                            });
                        }
                    }
                });
                try {
                    // analyze runs on this worker thread with the locations fetched from the
                    // database.
                    sls.analyze(DatabaseFetcher.getInstance().locations_GET(ls));
                } catch (SQLException e) {
                    e.printStackTrace();
                    SwingUtilities.invokeLater(new Runnable() {
                        @Override
                        public void run() {
                            resetIfCurrent(sls);
                        }
                    });
                }
            }
        });
        t.start();
    }

    /**
     * A stale run leaves the panel untouched; only the current run clears the selection and the
     * tables.
     */
    private void resetIfCurrent(SummarizeLocations sls) {
        if (sls == currentSummary) {
            currentSummary = null;
            currentLocSet = null;
            updateTables(null, null);
        }
    }

    public LocationSet getCurrentLocSet() {
        return currentLocSet;
    }
}
