/*
 * Runs a modal dialog for choosing a sequence location, meaning a sequence plus start and end
 * coordinates, in one of two ways: by typing a line that a regex parses, or by picking from a
 * sequence combo box and two coordinate spinners. Both ways end in locationRequested. It validates
 * the location and then either only previews it or also sets the request flag and hides the
 * dialog. setNewLocation keeps currentLocation, the combo, the spinners, the status label and the
 * mini-plot widget in step. A caller shows the dialog, which blocks because it is modal, and
 * afterwards checks wasNewLocationRequested.
 */
package plot.browser.location;

import annotations.Sequence;
import annotations.indices.AnnoIndex;
import annotations.location.Location;

import gui.interfaces.SelectionListener;
import gui.menus.components.commonelements.GenericComboBox;
import gui.menus.components.commonelements.JToolTippedSpinner;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRootPane;
import javax.swing.JSpinner;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingConstants;
import javax.swing.WindowConstants;
import javax.swing.border.BevelBorder;

import settings.DefaultSettings;
import settings.GlobalSettings;
import settings.StaticSettings;

import utilities.gui.GuiUtilityMethods;

public class ModalLocationMenu extends JDialog {

    /**
     * The last location that was previewed or accepted. All widgets mirror it, and an invalid
     * request resets the widgets back to it.
     */
    private Location currentLocation;
    
    private final GenericComboBox<Sequence> seqCombo;
    private JSpinner startSpinner, endSpinner;
    private JLabel msgLabel;
    private final JButton showButton, goButton, cancelButton;
    private final LocationWidget locationWidget;
    private final JTextField textArea;
    private final JButton textGoButton, textShowButton;
    /**
     * All sequences in the start location's sequence set, in natural sort order. The combo box and
     * the typed-name lookup both search this list.
     */
    private final List<Sequence> seqs;
    
    /**
     * Set to true only by locationRequested, for a valid request that is not show-only. Nothing
     * resets it, so once it is true it stays true for this dialog instance.
     */
    private boolean isNewLocationRequestedAndValid = false;
    /**
     * The pattern is anchored at both ends, so the whole text must match. Group 1 is the text
     * before the separator, which is a colon or whitespace. Groups 2 and 3 are digit-and-comma
     * runs split by spaces or hyphens. For example, "chr1:1,000-100,000" gives "chr1", "1,000" and
     * "100,000".
     */
    private final Pattern p = Pattern.compile("^\\s*([^:]*)(?:\\s*[:\\s]\\s*)([\\d,]+)[\\s-]+([\\d,]+)\\s*$");
    
    public ModalLocationMenu(Frame owner, Location startLocation) {
        super(owner, "Location Browser", true);
        this.goButton = new JButton(StaticSettings.ICON_GO);
        this.cancelButton = new JButton(StaticSettings.ICON_NO);
        this.showButton = new JButton(StaticSettings.ICON_REFRESH);
        
        cancelButton.setToolTipText("Return to plot without updating location.");
        goButton.setToolTipText("Load selected location in plot.");
        showButton.setToolTipText("Update mini-plot to reflect currently entered location.");
        
        this.currentLocation = startLocation;
        this.locationWidget = new LocationWidget(startLocation);
        
        this.textArea = new JTextField();
        this.textGoButton = new JButton(StaticSettings.ICON_GO);
        this.textShowButton = new JButton(StaticSettings.ICON_REFRESH);
        
        textGoButton.setToolTipText("Load selected location in plot.");
        textShowButton.setToolTipText("Update mini-plot to reflect currently entered location.");
        
        // Only sequences sharing the start sequence's set are offered. The start location's
        // sequence must therefore be non-null here.
        this.seqs = new ArrayList<Sequence>(AnnoIndex.getInstance().sequences_GET_BY_SEQUENCESET(currentLocation.getSequence().getSequenceSet()));
        Collections.sort(seqs);
        this.seqCombo = new GenericComboBox<Sequence>(seqs);
        
        
        
        // initLayout creates the spinners and the message label, and setNewLocation dereferences
        // both. Listeners call setNewLocation, so the layout must be built before any listener is
        // attached.
        initLayout();
        initListeners();
    }

    /**
     * Has the user elected to move the view to the new location?
     */
    public boolean wasNewLocationRequested() {
        return isNewLocationRequestedAndValid;
    }
    
    /**
     * Reads the raw spinner and combo state and checks no ranges. It returns null when no sequence
     * is selected. A reversed pair is swapped and built with false as the third constructor
     * argument, so start 5000 and end 1000 give Location(1000, 5000, false, seq).
     */
    public Location getCurrentLocationRegardlessOfValidity() {
        
        Integer xMin = (Integer)startSpinner.getValue();
        Integer xMax = (Integer)endSpinner.getValue();
        
        Sequence seq = seqCombo.getCurrentSelectedObject();
        if (seq == null) {
            return null;
        }
        
        if (xMin > xMax) {
            return new Location(xMax, xMin, false, seq);
        } else {
            return new Location(xMin, xMax, true, seq);
        }
    }
    
    /**
     * Returns null when the location passes every rule, otherwise the message for the first rule
     * it fails, in the order written. For example, on a 50,000-long sequence, end 60,000 passes
     * the span checks only if the span is within limits, and then fails with "Max coordinate ...
     * is 50,000".
     */
    public String checkValidityAndReturnErrorMessageIfInvalid(Location loc) {

        if (loc == null) {
            return "Invalid.";
        }
        
        Sequence seq = loc.getSequence();
        int xStart = loc.getStart();
        int xEnd = loc.getEnd();
        
        if (seq == null) {
            return "No Sequence selected.";
        } else if (xStart < 1 || xEnd < 1) {
            return "Coordinates must be above '0'";
        } else if (xStart > xEnd) {
            return "Start value cannot be greater than End value";
        } else if (loc.getLength() < DefaultSettings.DEFAULT_MIN_SPAN_LENGTH) {
            return "Span length of " + NumberFormat.getInstance().format(loc.getLength()) + "bp is below minimum of " + DefaultSettings.DEFAULT_MIN_SPAN_LENGTH + ".";
        } else if (loc.getLength() > GlobalSettings.getInstance().getMaxZoomWidth()) {
            return "Span length of " + NumberFormat.getInstance().format(loc.getLength()) + "bp is above maximum of " + NumberFormat.getInstance().format(GlobalSettings.getInstance().getMaxZoomWidth()) + ".";
        } else if(loc.getSequence().getLength() < Math.max(xStart, xEnd)) {
            return "Max coordinate for " + loc.getSequence().getName() + " is " + NumberFormat.getInstance().format(loc.getSequence().getLength());
        }
        
        return null;
    }
    
    
    
    
    private void initLayout() {
        setResizable(false);
        
        // outer panel through option2panel
        JPanel outerPanel = new JPanel();
        outerPanel.setLayout(new BorderLayout());
        JPanel mainPanel = new JPanel();
        mainPanel.setLayout(new BoxLayout(mainPanel, BoxLayout.Y_AXIS));
        
        locationWidget.panel.setMinimumDrawHeight(75);
        locationWidget.panel.setMinimumSize(new Dimension(100, 100));
        // The large preferred width lets the mini-plot stretch across the vertical box layout,
        // while the minimum size keeps it visible.
        locationWidget.panel.setPreferredSize(new Dimension(5000, 100));
        mainPanel.add(locationWidget.panel);
        
        
        JPanel option1panel = GuiUtilityMethods.getBasicLineAxisBoxLayoutPanel("OPTION#1: Enter Location as text line");

        option1panel.add(textGoButton);
        option1panel.add(textShowButton);
        option1panel.add(textArea);
        option1panel.setToolTipText("<html>Examples of valid formats:<hr>" +
                "<b>sequencename:1000-100000</b><br>" +
                "<b>sequencename 1000 100000</b><br>" +
                "<b>sequencename:1,000-100,000</b></html>");
        
        
        JPanel option2panel = new JPanel(new BorderLayout());
        option2panel.setBorder(GuiUtilityMethods.getTitledBorder("OPTION#2: Select Location Sequence/Start/End"));
        
        JPanel option2main = GuiUtilityMethods.getBasicBoxLayoutPanel();
        
        // This runs before initListeners, so selecting the start sequence here cannot reach
        // newSequenceSelected.
        seqCombo.setObjectAsSelected(currentLocation.getSequence());
        JPanel comboPanel = GuiUtilityMethods.getComboPanelWithSearch(seqCombo, "Select Sequence", true);
        
        int longestCa = 0;
        for (Sequence ca : seqs) {
            if (ca.getLength() > longestCa) {
                longestCa = ca.getLength();
            }
        }
        
        
        JPanel startStopPanel = GuiUtilityMethods.getBasicBoxLayoutPanel();
        startStopPanel.setBorder(GuiUtilityMethods.getSimpleTitledBorder("Select Location Start/End", Color.DARK_GRAY));
        // getModel reads currentLocation, so the spinner bounds start as 1 to the length of the
        // start sequence.
        startSpinner = new JToolTippedSpinner(getModel(true));
        endSpinner = new JToolTippedSpinner(getModel(false));
        
        JPanel lblP = new JPanel(new GridLayout(1, 2));
        JLabel h1 = GuiUtilityMethods.getHeaderLabel("START Coordinate");
        JLabel h2 = GuiUtilityMethods.getHeaderLabel("END Coordinate");
        h2.setBackground(new Color(75, 0, 0));
        lblP.add(h1);
        lblP.add(h2);
        JPanel spinP = new JPanel(new GridLayout(1, 2));
        spinP.add(startSpinner);
        spinP.add(endSpinner);
        
        startStopPanel.add(lblP);
        startStopPanel.add(spinP);
        
        
        option2main.add(comboPanel);
        option2main.add(startStopPanel);
        option2main.add(Box.createVerticalGlue());
        
        JPanel option2button = new JPanel(new GridLayout(1, 2));
        option2button.add(goButton);
        option2button.add(showButton);
        
        option2panel.add(option2main, BorderLayout.CENTER);
        option2panel.add(option2button, BorderLayout.WEST);
        
        
        mainPanel.add(option1panel);
        mainPanel.add(option2panel);
        
        GuiUtilityMethods.addGreedySpacer(mainPanel);
        mainPanel.add(Box.createVerticalGlue());
        
        
        
        // contents panel for dialog overall
        JPanel contents = (JPanel)this.getContentPane();
        contents.setLayout(new BorderLayout());
        outerPanel.add(mainPanel, BorderLayout.CENTER);
        
        
        // setNewLocation rebuilds this same label text. Change the two together.
        msgLabel = new JLabel("<html><b>Current Selection: </b>" + currentLocation.toString() + " &nbsp&nbsp&nbsp<b>WIDTH:</b> " + NumberFormat.getInstance().format(currentLocation.getLength()), SwingConstants.CENTER);
        msgLabel.setBorder(new BevelBorder(BevelBorder.LOWERED, Color.LIGHT_GRAY, Color.GRAY));
        msgLabel.setBackground(new Color(0, 50, 0));
        msgLabel.setForeground(Color.WHITE);
        msgLabel.setOpaque(true);
        msgLabel.putClientProperty("substancelaf.colorizationFactor", (double) 1);
        
        outerPanel.add(mainPanel, BorderLayout.CENTER);
        outerPanel.add(msgLabel, BorderLayout.SOUTH);
        contents.add(outerPanel, BorderLayout.CENTER);
        
        JPanel buttonPanel = new JPanel(new BorderLayout());
        buttonPanel.add(cancelButton, BorderLayout.CENTER);
        contents.add(buttonPanel, BorderLayout.SOUTH);
        contents.setPreferredSize(new Dimension(600, 400));
        pack();
        // Gives the text line focus after packing, so typing and pressing Enter is the quickest
        // path.
        textArea.requestFocus();

    }

    private void initListeners() {
        
        textArea.addKeyListener(new KeyListener() {

            @Override
            public void keyTyped(KeyEvent e) {}

            @Override
            public void keyPressed(KeyEvent e) {
                // Enter goes through textGoButton, so it commits the typed location and closes the
                // dialog if the location is valid.
                if (e.getKeyCode() == KeyEvent.VK_ENTER) {
                    textGoButton.doClick();
                }
            }

            @Override
            public void keyReleased(KeyEvent e) {}
        
        });
        
        cancelButton.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent arg0) {
                // Hides the dialog without touching the request flag, so the caller sees no new
                // location.
                setVisible(false);
            }
        });
        
        goButton.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent arg0) {
                // The go button and the show button differ only in the isShowOnly argument. Both
                // validate the spinner and combo state the same way.
                locationRequested(false, getCurrentLocationRegardlessOfValidity());
            }
        });
        
        textGoButton.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent arg0) {
                textLocationRequested(false);
            }
        });
        
        textShowButton.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent arg0) {
                textLocationRequested(true);
            }
        });
        
        showButton.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent arg0) {
                locationRequested(true, getCurrentLocationRegardlessOfValidity());
            }
        });
        
        seqCombo.addListener(new SelectionListener<Sequence>() {

            @Override
            public void newSelection(Sequence seq) {
                // A combo change resets the coordinates to fit the newly chosen sequence, through
                // newSequenceSelected.
                newSequenceSelected(seq);
            }
        
        });
        
        locationWidget.addListener(new SelectionListener<Location>() {

            @Override
            public void newSelection(Location loc) {
                // A selection made in the mini-plot goes straight to setNewLocation and skips the
                // validity check that button requests go through.
                setNewLocation(loc);
            }
        
        });
    }
    
    /**
     * A null location fails validation with "Invalid.". On any failure, the dialog shows a warning
     * and resets every widget to currentLocation, which discards the user's edits. On success, the
     * widgets update. A commit, as opposed to a preview, also sets the flag and hides the dialog,
     * which returns control to the code that showed it.
     */
    private void locationRequested(boolean isShowOnly, Location newLocation) {
        
        String error = checkValidityAndReturnErrorMessageIfInvalid(newLocation);
        if (error != null) {
            JOptionPane.showMessageDialog(this, error, "Invalid Location", JOptionPane.WARNING_MESSAGE);
            setNewLocation(currentLocation);
            return;
        }
        
        // all is well!
        setNewLocation(newLocation);
        
        if (!isShowOnly) {
            isNewLocationRequestedAndValid = true;
            setVisible(false);
        }
        
    }
    
    private void textLocationRequested(boolean isShowOnly) {
        String text = textArea.getText();
        
        Matcher m = p.matcher(text);
        // Because the pattern is anchored, find succeeds only when the entire text is one location
        // line.
        boolean found = m.find();
        
        if (!found) {
            JOptionPane.showMessageDialog(this, 
                    "Invalid format.  Examples of valid formats are:\n\n" +
                    "sequencename:1000-100000\n" +
                    "sequencename 1000 100000\n\n" +
                    "Numbers can contain commas and it doesn't\n" +
                    "matter if the lower number is first or second.",
                    "Invalid Format", JOptionPane.WARNING_MESSAGE);
            return;
        }
        
        // [^:]* can take in spaces before a colon, so the name is trimmed. For example, "chr2 :
        // 5,000 - 1,000" yields the name "chr2".
        String chr = m.group(1).trim();
        
        int start, end;
        try {
            // The regex allows only digits and commas. Parsing can still fail if the number
            // overflows int, as with "99,999,999,999", or if the text is commas only, which
            // becomes an empty string.
            start = Integer.parseInt(m.group(2).replaceAll(",", ""));
        } catch (NumberFormatException e) {
            JOptionPane.showMessageDialog(this, 
                    "Invalid number: " + m.group(2).replaceAll(",", ""),
                    "Invalid Number Format", JOptionPane.WARNING_MESSAGE);
            return;
        }
        
        try {
            end = Integer.parseInt(m.group(3).replaceAll(",", ""));
        } catch (NumberFormatException e) {
            JOptionPane.showMessageDialog(this, 
                    "Invalid number: " + m.group(3).replaceAll(",", ""),
                    "Invalid Number Format", JOptionPane.WARNING_MESSAGE);
            return;
        }
        
        // match sequence name, exact first then ignoring case
        
        Sequence seq = null;
        // An exact, case-sensitive name match wins at once and ends the search.
        for (Sequence s : seqs) {
            if (s.getName().equals(chr)) {
                seq = s;
                break;
            }
        }
        // The fallback ignores case. If two sequences match only when case is ignored, such as
        // "chr1" and "Chr1" for the input "CHR1", the name is rejected as ambiguous instead of the
        // first match being taken.
        if (seq == null) {
            for (Sequence s : seqs) {
                if (s.getName().equalsIgnoreCase(chr)) {
                    if (seq == null) {
                        seq = s;
                    } else {
                        JOptionPane.showMessageDialog(this, 
                                "Sequence name (" + chr + ") is ambiguous",
                                "Sequence not found", JOptionPane.WARNING_MESSAGE);
                        return;
                    }
                }
            }
        }
        
        if (seq == null) {
            JOptionPane.showMessageDialog(this, 
                    "Sequence name (" + chr + ") does not match any Sequences.",
                    "Sequence not found", JOptionPane.WARNING_MESSAGE);
            return;
        }

        // Orders the two numbers, so "chr2:5000-1000" becomes 1000 to 5000. Unlike the spinner
        // path, it always passes true as the third argument.
        Location loc = new Location(Math.min(start, end), Math.max(start, end), true, seq);
        locationRequested(isShowOnly, loc);

    }
    
    private void newSequenceSelected(Sequence seq) {
        
        // Compares by identity, so choosing the sequence that is already current leaves the
        // coordinates unchanged.
        if (seq == currentLocation.getSequence()) {
            return;
        }
        
        // Starts at 1 and keeps the current width, capped at the new sequence's length. For
        // example, a 10,000-wide selection moved to a 4,000-long sequence becomes 1 to 4,000.
        Location loc = new Location(1, Math.min(currentLocation.getLength(), seq.getLength()), true, seq);
        setNewLocation(loc);
        
    }
    
    private void setNewLocation(Location newLocation) {
        
        Sequence prevSeq = currentLocation.getSequence();
        
        // currentLocation is updated before the combo is changed. If setObjectAsSelected fires
        // newSequenceSelected, that method then sees the sequence as already current and returns
        // without doing anything.
        currentLocation = newLocation;
        
        // The spinner models carry the sequence length as their maximum, so they are rebuilt when
        // the sequence changes. On the same sequence, only the values are set.
        if (prevSeq != currentLocation.getSequence()) {
            seqCombo.setObjectAsSelected(currentLocation.getSequence());
            startSpinner.setModel(getModel(true));
            endSpinner.setModel(getModel(false));
        } else {
            startSpinner.setValue(currentLocation.getMin());
            endSpinner.setValue(currentLocation.getMax());
        }
        
        msgLabel.setText("<html><b>Current Selection: </b>" + currentLocation.toString() + " &nbsp&nbsp&nbsp<b>WIDTH:</b> " + NumberFormat.getInstance().format(currentLocation.getLength()));
        locationWidget.setLocation(currentLocation);
    }
    
    /**
     * Builds a model for the start spinner (the location's min) or the end spinner (its max),
     * bounded from 1 to the current sequence's length with step 1. For example, 1,000 to 5,000 on
     * a 50,000-long sequence gives the start spinner value 1000 and range 1 to 50000.
     */
    private SpinnerNumberModel getModel(boolean isStart) {
        
        int currentValue = isStart ? currentLocation.getMin() : currentLocation.getMax();
        return new SpinnerNumberModel(currentValue, 1, currentLocation.getSequence().getLength(), 1);
    }
    
    /**
     * JDialog's constructor builds the root pane through this method before any field here is set,
     * so the handler must use none of them. Escape hides the dialog from anywhere in the focused
     * window, like cancel, unless the close operation is DO_NOTHING_ON_CLOSE.
     */
    @Override
    protected JRootPane createRootPane() {
        KeyStroke stroke = KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0);
        JRootPane rootPane = new JRootPane();
        rootPane.registerKeyboardAction(new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent actionEvent) {
                if (getDefaultCloseOperation() != WindowConstants.DO_NOTHING_ON_CLOSE) {
                    setVisible(false);
                }
            }
        }, stroke, JComponent.WHEN_IN_FOCUSED_WINDOW);
        return rootPane;
    }
}
