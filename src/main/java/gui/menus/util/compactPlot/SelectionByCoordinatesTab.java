/*
 * A panel where the user types one location per line, as a sequence name and two coordinates with
 * an optional strand and a bracketed name. getLocations parses each non-blank line with a regular
 * expression, finds the named sequence in the sequence set, and builds NamedLocations. A bad line,
 * or having no lines at all, shows a warning and makes the whole result null. The strand comes
 * from an explicit sign or, failing that, from the order of the two numbers.
 */
package gui.menus.util.compactPlot;

import annotations.Sequence;
import annotations.SequenceSet;
import annotations.indices.AnnoIndex;
import annotations.location.Location;
import annotations.location.NamedLocation;

import gui.menus.components.commonelements.GeneNameEntryPanel;

import java.awt.BorderLayout;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.Box;
import javax.swing.JCheckBox;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

import utilities.gui.GuiUtilityMethods;

public class SelectionByCoordinatesTab extends JPanel {

    private final GeneNameEntryPanel nameEntryPanel;
    private final JCheckBox useCoordinatesAsNameIfNoneSupplied;
    
    /**
     * Groups: 1 is the sequence name (up to the first colon), 2 and 3 are the numbers, 4 is an
     * optional strand sign, and 6 is the text inside brackets. For example, "chrX:240,000-243,120
     * - [My Loc]" gives "chrX", "240,000", "243,120", "-" and "My Loc".
     */
    private final Pattern p = Pattern.compile("^\\s*([^:]*)(?:\\s*[:\\s]\\s*)([\\d,]+)[\\s-]+([\\d,]+)\\s*([+-])?\\s*(\\[(.*)\\])?\\s*$");
    private final List<Sequence> seqs;
    protected SelectionByCoordinatesTab(SequenceSet sequenceSet) {
        nameEntryPanel = new GeneNameEntryPanel(
                "Enter coordinates below", 
                "[To limit your search, enter return-delimited coordinates, optionally followed by bracketed name]\n\ne.g. chrX:240000-243120 [My Location Name]\n"
        );
        // Sequences in the set's order; name lookup searches them in this order.
        seqs = AnnoIndex.getInstance().sequences_GET_ORDERED(sequenceSet);
        useCoordinatesAsNameIfNoneSupplied = new JCheckBox("Use coordinates as Location name if none supplied");
        initSettings(sequenceSet);
        initLayout();
    }
    private void initSettings(SequenceSet sequenceSet) {
        // Selected by default, so unnamed entries are named from their coordinates.
        useCoordinatesAsNameIfNoneSupplied.setSelected(true);
    }
    private void initLayout() {
        JPanel shell = GuiUtilityMethods.getBasicBoxLayoutPanel();
        JPanel settings = GuiUtilityMethods.getBasicBoxLayoutPanel("Format settings");
        settings.add(GuiUtilityMethods.getCheckBoxPanelLeftAligned(useCoordinatesAsNameIfNoneSupplied));
        shell.add(settings);
        nameEntryPanel.setBorder(GuiUtilityMethods.getSimpleTitledBorder("Select Locations by coordinates"));
        shell.add(nameEntryPanel);
        shell.add(Box.createVerticalGlue());      
        setLayout(new BorderLayout());
        add(shell, BorderLayout.CENTER);
    }
    public List<NamedLocation> getLocations() {
        // Each entry is trimmed, and blank lines are skipped.
        List<String> entries = nameEntryPanel.getSubmittedNamesSplitOnEnter();
        List<NamedLocation> locs = new ArrayList<NamedLocation>();
        for (String entry: entries) {
            entry = entry.trim();
            if (entry.isEmpty()) {
                continue;
            }
            NamedLocation loc = textLocationRequested(entry);
            // The first bad line discards every line parsed so far; textLocationRequested has
            // already shown the reason.
            if (loc == null) {
                return null;
            }
            locs.add(loc);
        }
        if (locs.isEmpty()) {
            JOptionPane.showMessageDialog(
                    this, 
                    "You must enter at least one valid set of Location coordinates", 
                    "No Locations found", 
                    JOptionPane.WARNING_MESSAGE
            );
            return null;
        }
        return locs;
    }
    private NamedLocation textLocationRequested(String text) {
        Matcher m = p.matcher(text);
        // The pattern is anchored with ^ and $, so the whole entry must match.
        boolean found = m.find();
        if (!found) {
            JOptionPane.showMessageDialog(
                    this, 
                    "Invalid format: " + text + "\nExamples of valid formats are:\n\n" +
                    "sequencename:1000-2500 - [My gene name]\n" +
                    "sequencename:1000-2500 [My gene name]\n" +
                    "sequencename:2500-1000 [My gene name]\n" +
                    "sequencename:1000-2500\n" +
                    "sequencename:1000-2500 +\n" + 
                    "sequencename 1000 2500\n" + 
                    "\nNumbers can contain commas, and, optionally strand info (see above).\n" +
                    "If no strand info is given, the order of numbers is used to determine strand.", 
                    "Invalid Format", 
                    JOptionPane.WARNING_MESSAGE
            );
            return null;
        } 
        String chr = m.group(1).trim();
        int start;
        try {
            // Commas are removed first. Parsing can still fail for numbers beyond int range, such
            // as 3,000,000,000, or for a group made only of commas.
            start = Integer.parseInt(m.group(2).replaceAll(",", ""));
        } catch (NumberFormatException e) {
            JOptionPane.showMessageDialog(
                    this, 
                    "Invalid number: " + m.group(2).replaceAll(",", ""), 
                    "Invalid Number Format", 
                    JOptionPane.WARNING_MESSAGE
            );
            return null;
        }
        int end;
        try {
            end = Integer.parseInt(m.group(3).replaceAll(",", ""));
        } catch (NumberFormatException e) {
            JOptionPane.showMessageDialog(
                this, 
                "Invalid number: " + m.group(3).replaceAll(",", ""), 
                "Invalid Number Format", 
                    JOptionPane.WARNING_MESSAGE
            );
            return null;
        }
        Sequence seq = null;
        // An exact name match wins, even if other sequences match when case is ignored.
        for (Sequence s: seqs) {
            if (s.getName().equals(chr)) {
                seq = s;
                break;
            }
        }
        // If there is no exact match, a match ignoring case is used, but only if exactly one
        // sequence qualifies; "chrx" against both "ChrX" and "CHRX" is reported as ambiguous.
        if (seq == null) {
            for (Sequence s: seqs) {
                if (s.getName().equalsIgnoreCase(chr)) {
                    if (seq == null) {
                        seq = s;
                    } else {
                        JOptionPane.showMessageDialog(
                            this, 
                            "Sequence name (" + chr + ") is ambiguous", 
                            "Sequence not found", 
                            JOptionPane.WARNING_MESSAGE
                        );
                        return null;
                    }
                }
            }
        } 
        if (seq == null) {
            JOptionPane.showMessageDialog(
                this, 
                "Sequence name (" + chr + ") does not match any Sequences.", 
                "Sequence not found", 
                JOptionPane.WARNING_MESSAGE
            );
            return null;
        }
        
        // With no sign, "chr1:2500-1000" gives the minus strand and "chr1:1000-2500" the plus
        // strand; an explicit sign overrides the order.
        String strandString = m.group(4);
        boolean isPlus;
        if (strandString == null) {
            // If strand not specified, define it to be '+' if start <= end.
            isPlus = start <= end;
        } else {
            isPlus = strandString.equals("+");
        }
        // The start is always stored as the smaller number, whatever the input order.
        Location loc = new Location(Math.min(start, end), Math.max(start, end), isPlus, seq);
        // An empty "[]" or a missing bracket both give an empty name.
        String name = m.group(6);
        if (name == null) {
            name = "";
        } else {
            name = name.trim();
        }
        // A name built from the coordinates is cut to its first 50 characters; a name the user
        // supplied is kept in full.
        if (useCoordinatesAsNameIfNoneSupplied.isSelected() && name.isEmpty()) {
            name = loc.toDetailedNoLengthString();
            if (name.length() > 50) {
                name = name.substring(0, 50);
            }
        }        
        return new NamedLocation(loc, name);
    }
}
