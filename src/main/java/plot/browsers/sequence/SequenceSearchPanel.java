/*
 * Runs a sequence search over a list of Locations and shows the hits live in a sortable table.
 * initSearch builds a scanner from the settings' SearchMode and starts it in the background. Each
 * reported hit is posted to the event thread, counted, added to the table model and passed to the
 * new-hit listeners, while a null hit ends the scan and sets the summary message. Table clicks
 * come back through newSelection, which turns the click count into a display width for the
 * selection listeners. The restart button cancels, clears and rescans the current plot area; the
 * close button cancels and notifies the close listeners.
 */
package plot.browsers.sequence;

import annotations.location.Location;

import gui.interfaces.CancelListener;
import gui.interfaces.DialogCloseListener;
import gui.interfaces.SelectionListener;
import gui.interfaces.SelectionQuantityListener;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Font;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;
import javax.swing.border.BevelBorder;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;

import plot.PlotManager;

import settings.StaticSettings;

import utilities.gui.GuiUtilityMethods;
import utilities.gui.SoundController;
import utilities.sequence.SeqScannable;
import utilities.sequence.SequenceScannerDetailed;
import utilities.sequence.SequenceScannerVarLength;

public class SequenceSearchPanel extends JPanel implements CancelListener,
    SelectionQuantityListener<Location> {

  /**
   * Display width in bp used when a hit is double-clicked; a single click uses the settings'
   * width.
   */
  private int DOUBLE_CLICK_ZOOM_WIDTH = 100;
  private int numHits = 0;

  private final JLabel messageLabel;
  private final SequenceBrowserSettings sbSettings;
  private final JButton closeButton;
  private final JButton restartButton;
  private final SequenceHitTable hitTable;
  private final SequenceHitTableModel model;
  /**
   * Once this is true, initSearch returns without scanning until the restart button clears it.
   */
  boolean cancelSearch = false;
  boolean doneScanning = false;

  /**
   * This is the caller's own list, not a copy; restart clears it and puts the current plot
   * location in its place.
   */
  final List<Location> scanLocations;

  List<DialogCloseListener> closeListeners;
  List<SelectionQuantityListener<Location>> listeners;

  List<SelectionListener<Location>> newHitListeners;

  SeqScannable scan;

  public SequenceSearchPanel(final PlotManager plotManager,
      SequenceBrowserSettings sbSettings, List<Location> locations) {
    messageLabel = new JLabel();
    this.sbSettings = sbSettings;
    scanLocations = locations;

    newHitListeners = new ArrayList<SelectionListener<Location>>();
    listeners = new ArrayList<SelectionQuantityListener<Location>>();
    closeListeners = new ArrayList<DialogCloseListener>();

    model = new SequenceHitTableModel(this);

    hitTable = new SequenceHitTable(model);
    hitTable.addListener(this);
    hitTable.setToolTipText(new StringBuilder().append(
        "<html><b><i>Single-click</b></i>: Center with ").append(
        NumberFormat.getInstance().format(sbSettings.getDisplayWidth()))
        .append("bp display width.<br>").append(
            "<b><i>Double-click</b></i>: Center with ").append(
            NumberFormat.getInstance().format(DOUBLE_CLICK_ZOOM_WIDTH))
        .append("bp display width.").toString());

    restartButton = new JButton(StaticSettings.ICON_REFRESH);
    restartButton
        .setToolTipText("Clear sequence hits and search currently visible plot area.");
    restartButton.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent arg0) {
        // cancelSearch sets the cancel flag, so the flag must be reset below before initSearch
        // runs, or the rescan would return immediately.
        cancelSearch();
        model.clearEntries();
        plotManager.clearHighlightedLocations();
        cancelSearch = false;
        scanLocations.clear();
        numHits = 0;
        scanLocations.add(plotManager.getCurrentPlotLocation());
        initSearch();
      }
    });

    closeButton = new JButton(StaticSettings.ICON_NO);
    closeButton.setToolTipText("End sequence search");
    closeButton.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent arg0) {
        // The running scan is cancelled before the listeners hear of the close.
        cancelSearch();
        for (DialogCloseListener l : closeListeners) {
          l.dialogIsClosed();
        }

        setVisible(false);
      }
    });

    restartButton.setFocusable(false);
    closeButton.setFocusable(false);

    initLayout();
  }

  public void addLocationMouseOverListener(
      SelectionListener<Location> listener) {
    hitTable.addLocationMouseOverListener(listener);
  }

  public void initSearch() {
    if (cancelSearch) {
      return;
    }

    messageLabel.setText("Scan in progress...");

    SearchMode sm = sbSettings.getSearchMode();
    // Only DeatiledRepeat gets the detailed scanner; Standard and GappedRepeat both use the
    // variable-length scanner.
    if (sm == SearchMode.DeatiledRepeat) {
      scan = new SequenceScannerDetailed(scanLocations, sbSettings);
    } else {
      scan = new SequenceScannerVarLength(scanLocations, sbSettings);
    }

    // Captured reference to the scanner this listener belongs to, compared against scan when a hit
    // is delivered.
    final SeqScannable currentScanner = scan;

    currentScanner.addListener(new SelectionListener<Location>() {
      public void newSelection(final Location object) {
        SwingUtilities.invokeLater(new Runnable() {
          public void run() {
            // ignore hits from a scanner that has since been replaced
            if (scan == currentScanner) {
              newHit(object);
            }
          }
        });
      }
    });

    // Hits arrive on the scanner's thread; the listener above moves them to the event thread.
    scan.startScanInBackground();
  }

  /**
   * Synchronized, and re-posted to the event thread when called from elsewhere, so the counter,
   * label and model are only touched on that thread.
   */
  private synchronized void newHit(final Location hit) {
    if (!SwingUtilities.isEventDispatchThread()) {
      SwingUtilities.invokeLater(new Runnable() {
        public void run() {
          newHit(hit);
        }
      });
      return;
    }

    // a null hit signals the end of the scan
    if (hit == null) {
      doneScanning = true;
      SoundController.getInstance().playClick3();

      messageLabel.setFont(messageLabel.getFont().deriveFont(Font.BOLD));
      // The message picks plural, singular or no-hit wording; zero hits also turns the text
      // yellow.
      if (numHits > 1) {
        messageLabel.setText("Scan complete: " + numHits + " hits");
      } else if (numHits == 1) {
        messageLabel.setText("Scan complete: 1 hit");
      } else {
        messageLabel.setForeground(Color.yellow);
        messageLabel.setText("Scan complete: no hits");
      }

      return;
    }

    numHits++;

    // The progress label refreshes only on every tenth hit, for example after hits 10, 20 and 30.
    if (numHits % 10 == 0) {
      messageLabel.setText(numHits + " hits so far...");
    }

    // On hit 25,001 the scan is cancelled; cancelSearch first writes "Scan cancelled.", which the
    // limit text then overwrites. That hit is still added to the table and passed on below, so
    // getNumHits reports 25,001.
    if (numHits > 25000) {
      cancelSearch();
      messageLabel.setText("25,000 hit limit exceeded.");
      messageLabel.setFont(messageLabel.getFont().deriveFont(Font.BOLD));
      messageLabel.setForeground(Color.orange);


    }

    model.addLocation(hit);

    for (SelectionListener<Location> listener : newHitListeners) {
      listener.newSelection(hit);
    }
  }

  /**
   * Sets the flag that blocks initSearch, then cancels the current scanner through
   * cancelRequested.
   */
  public void cancelSearch() {
    cancelSearch = true;
    cancelRequested();
  }

  public int getDisplayWidth() {
    return sbSettings.getDisplayWidth();
  }

  public void initLayout() {
    this.setLayout(new BorderLayout());
    JPanel mainPanel = new JPanel(new BorderLayout());

    JScrollPane tableScroll = new JScrollPane(hitTable);
    tableScroll.setBorder(GuiUtilityMethods
        .getDataBrowserTitledBorder("Search Results"));

    tableScroll.setBackground(Color.DARK_GRAY);


    mainPanel.add(tableScroll, BorderLayout.CENTER);
    mainPanel.setBackground(Color.BLACK);
    mainPanel.putClientProperty("substancelaf.colorizationFactor", 1d);

    // A lowered bevel with 2px top and bottom and 5px side padding surrounds the status text;
    // setOpaque is what makes the dark red background visible.
    messageLabel.setBorder(new CompoundBorder(new BevelBorder(BevelBorder.LOWERED), new EmptyBorder(2,5,2,5)));
    messageLabel.setBackground(new Color(50, 0, 0));
    messageLabel.putClientProperty("substancelaf.colorizationFactor", 0.9d);
    messageLabel.setForeground(Color.WHITE);
    messageLabel.setOpaque(true);

    mainPanel.add(messageLabel, BorderLayout.SOUTH);



    this.setBorder(new BevelBorder(BevelBorder.RAISED));
    add(mainPanel, BorderLayout.CENTER);

    JPanel buttonGrid = new JPanel(new GridLayout(1, 2));
    buttonGrid.add(restartButton);
    buttonGrid.add(closeButton);
    this.add(buttonGrid, BorderLayout.SOUTH);

  }

  @Override
  public void cancelRequested() {
    // The label is updated even when no scanner exists; scan stays null until initSearch first
    // builds one.
    messageLabel.setText("Scan cancelled.");
    if (scan != null) {
      scan.cancelRequested();
    }
  }

  public void addClosingListener(DialogCloseListener listener) {
    closeListeners.add(listener);
  }

  public void removeClosinhgListener(DialogCloseListener listener) {
    closeListeners.remove(listener);
  }

  public void addListener(SelectionQuantityListener<Location> listener) {
    listeners.add(listener);
  }

  public void removeListener(SelectionQuantityListener<Location> listener) {
    listeners.remove(listener);
  }

  public void addNewHitListener(SelectionListener<Location> listener) {
    newHitListeners.add(listener);
  }

  public void removeNewHitListener(SelectionListener<Location> listener) {
    newHitListeners.remove(listener);
  }

  @Override
  public void newSelection(Location loc, int quantity) {
    int displayWidth;
    if (quantity == 2) {
      displayWidth = DOUBLE_CLICK_ZOOM_WIDTH;
    } else {
      displayWidth = sbSettings.getDisplayWidth();
    }

    for (SelectionQuantityListener<Location> l : listeners) {
      l.newSelection(loc, displayWidth);
    }
  }

  /**
   * Counts every hit accepted since the last restart, including the one that tripped the limit.
   */
  public int getNumHits() {
    return numHits;
  }
}
