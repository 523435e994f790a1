/*
 * Shows the options for copying a location's sequence to the clipboard: the strand direction, a
 * FASTA-style header, a fixed length centred at the midpoint and, when a gene isoform and a
 * distinct exon are given, the exon alone. The constructor builds the widgets and then wires the
 * buttons, the listener, the default direction and the layout. Submit sets a flag and closes the
 * frame. The caller checks entrySubmitted and then calls writeToClipboard, which reads the widget
 * state and passes the chosen region, header text, reverse-complement flag, header flag and length
 * to SequenceUtilities.
 */
package gui.menus.components.commonelements;

import annotations.enums.SequenceDirection;
import annotations.location.Location;
import annotations.location.gene.GeneIsoform;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.Arrays;

import javax.swing.Box;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SpinnerNumberModel;

import settings.GlobalSettings;

import utilities.gui.GuiUtilityMethods;
import utilities.sequence.SequenceUtilities;

/** Mini-wizard providing a number of options for fetching or copying location-related sequences to the clipboard.*/
public class SequenceFetchMenu extends MenuPanel {

    private final GenericComboBox<SequenceDirection> seqDirectionCombo;
    private final JCheckBox cbIncludeHeader;
    private final JCheckBox cbFixedLengthCenteredAtMidpoint;
    private final JToolTippedSpinner cbLengthSpinner;
    private final JCheckBox cbGeneSelectedExonOnly;
    private final Location location;
    private final GeneIsoform optionalGeneIsoform;
    private final Location optionalSelectedGeneExon;
    private final String optionalHeaderAddendum;

    private boolean submitted = false;

    public SequenceFetchMenu(Location location, GeneIsoform optionalGeneIsoform, Location optionalSelectedGeneExon, String optionalHeaderAddendum) {
        seqDirectionCombo = new GenericComboBox<>(Arrays.asList(SequenceDirection.values()));
        this.location = location;
        this.optionalGeneIsoform = optionalGeneIsoform;
        this.optionalSelectedGeneExon = optionalSelectedGeneExon;
        this.optionalHeaderAddendum = optionalHeaderAddendum;
        cbIncludeHeader = new JCheckBox("Include FASTA-style header");
        cbFixedLengthCenteredAtMidpoint = new JCheckBox("");
        int startDefaultSize = GlobalSettings.getInstance().getLengthConstrainedSequenceToClipboardSize();
        // The spinner starts at the global default size and allows 1 to 100000 in steps of 1.
        // SpinnerNumberModel throws IllegalArgumentException if the stored default lies outside
        // that range.
        cbLengthSpinner = new JToolTippedSpinner(new SpinnerNumberModel(startDefaultSize, 1, 100000, 1));
        cbGeneSelectedExonOnly = new JCheckBox("Include sequence from selected exon only");
        // The spinner stays disabled until the fixed-length box is ticked. The item listener keeps
        // the two in step afterwards.
        cbLengthSpinner.setEnabled(false);

        initButtons();
        initListeners();
        initSettings();
        initLayout();
    }

    public void initListeners() {
        cbFixedLengthCenteredAtMidpoint.addItemListener(new ItemListener() {
            @Override
            public void itemStateChanged(ItemEvent e) {
                cbLengthSpinner.setEnabled(cbFixedLengthCenteredAtMidpoint.isSelected());
            }
        });
    }

    public void initSettings() {
        // By default the direction follows the strand of the chosen region rather than forcing
        // plus or minus.
        seqDirectionCombo.setObjectAsSelected(SequenceDirection.locationDirection);
    }

    private void initLayout() {
        JPanel seqCombo = GuiUtilityMethods.getComboPanel(seqDirectionCombo, "Select sequence direction");
        
        JPanel other = GuiUtilityMethods.getBasicBoxLayoutPanel("Additional options");
        
        JPanel cbHeader = GuiUtilityMethods.leftAlignUsingBoxLayout(cbIncludeHeader);
        JPanel length = GuiUtilityMethods.leftAlignUsingBoxLayout(cbFixedLengthCenteredAtMidpoint, cbLengthSpinner, new JLabel("Constrain to fixed length centered at midpoint"));
        other.add(cbHeader);
        other.add(Box.createVerticalStrut(3));
        other.add(length);
        // The exon-only box is shown only when there is both an isoform and an exon that differs
        // from the isoform's transcript. Otherwise the box is never added and stays unticked, so
        // writeToClipboard falls back to the transcript.
        if (this.optionalGeneIsoform != null
                && this.optionalSelectedGeneExon != null
                && !optionalSelectedGeneExon.sameAs(optionalGeneIsoform.getTxnLocation())) {
            JPanel exon = GuiUtilityMethods.leftAlignUsingBoxLayout(cbGeneSelectedExonOnly);
            other.add(Box.createVerticalStrut(3));
            other.add(exon);
        }

        JPanel inner = GuiUtilityMethods.getBasicBoxLayoutPanel();
        inner.add(seqCombo);
        inner.add(other);
        inner.add(Box.createVerticalGlue());

        add(inner, BorderLayout.CENTER);

    }

    private void initButtons() {
        cancelButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                GuiUtilityMethods.closeFrame(SequenceFetchMenu.this);
            }
        });

        submitButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // The flag is set before the frame closes, so entrySubmitted reads true once the
                // dialog returns.
                submitted = true;
                GuiUtilityMethods.closeFrame(SequenceFetchMenu.this);
            }
        });
    }

    /** @Return   {@code true} if user clicked the submit button. */
    public boolean entrySubmitted() {
        return submitted;
    }

    /** Write selected sequence options to clipboard. */
    public void writeToClipboard() {
        // The header is always built from the constructor's location, even when the copied region
        // is an isoform transcript or exon. An addendum is appended in parentheses.
        String text = ">" + location.toString();
        if (optionalHeaderAddendum != null) {
            text += " (" + optionalHeaderAddendum + ")";
        }

        // Without an isoform the plain location is copied. With one, the result is the selected
        // exon if its box is ticked, and the transcript otherwise.
        Location loc;
        if (optionalGeneIsoform == null) {
            loc = location;
        }
        else {
            if (cbGeneSelectedExonOnly.isSelected()) {
                loc = optionalSelectedGeneExon;
            }
            else {
                loc = optionalGeneIsoform.getTxnLocation();
            }
        }

        SequenceDirection dir = seqDirectionCombo.getCurrentSelectedObject();
        boolean rc;
        // Plus strand means no reverse complement and minus strand means reverse complement.
        // Location direction reverse-complements only regions not on the plus strand, so a
        // minus-strand exon gives rc = true.
        if (dir == SequenceDirection.plusStrand) {
            rc = false;
        }
        else if (dir == SequenceDirection.minusStrand) {
            rc = true;
        }
        else {
            rc = !loc.isPlusStrand();
        }

        // Null tells SequenceUtilities to apply no length limit. The cast holds because the
        // spinner model was built from int values.
        Integer lengthConstraint = null;
        if (cbFixedLengthCenteredAtMidpoint.isSelected()) {
            lengthConstraint = (Integer) cbLengthSpinner.getValue();
        }

        SequenceUtilities.addSequenceToClipBoard(loc, text, rc, cbIncludeHeader.isSelected(), lengthConstraint);
    }
}
