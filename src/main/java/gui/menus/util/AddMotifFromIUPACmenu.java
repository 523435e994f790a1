/*
 * Turns an IUPAC sequence typed by the user into a sequence motif and saves it with annotation.
 * Every edit to the input text, the certainty spinner, the background-frequency panel or the
 * lower-case checkbox calls updateMotif. updateMotif validates the input, builds a frequency
 * matrix through getMatrix and swaps a logo preview into motifLabelHolder. The shared field
 * motifLabelPanel records which component is shown: null means nullLabel holds an error or prompt.
 * On submit, attemptToFinalize rebuilds the motif, checks the species and that the name is unique,
 * attaches description, species and optional project, and writes it through DatabaseUpdater,
 * closing the frame on success.
 */
package gui.menus.util;

import annotations.ProjectAnno;
import annotations.SequenceSet;
import annotations.enums.Species;
import annotations.indices.AnnoIndex;
import annotations.indices.MotifIndex;
import annotations.motifs.MotifUtilities;
import annotations.motifs.ScorableSeq;
import annotations.motifs.SeqMotifAnno;
import annotations.motifs.SequenceMotif;

import gui.menus.components.commonelements.BGFreqPanel;
import gui.menus.components.commonelements.GenericComboBox;
import gui.menus.components.commonelements.JToolTippedSpinner;
import gui.menus.components.commonelements.MenuPanel;
import gui.menus.components.commonelements.ResizableFontJLabel;
import gui.menus.components.commonelements.TextEditorPanel;
import gui.menus.components.motif.AbstractMotifLogoLabel;

import io.database.DatabaseUpdater;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.Box;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingConstants;
import javax.swing.border.LineBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import settings.GlobalSettings;

import utilities.gui.GuiUtilityMethods;
import utilities.sequence.SequenceUtilities;

public class AddMotifFromIUPACmenu extends MenuPanel {
    private final BGFreqPanel bgPanel;
    private final JCheckBox projCheckbox;
    private final GenericComboBox<ProjectAnno> projCombo;
    private final GenericComboBox<Species> speciesCombo;
    private final JToolTippedSpinner certaintySpinner;
    private final JTextField inputField;
    /**
     * Holds the centered logo panel currently inside motifLabelHolder, or null while nullLabel is
     * shown there instead; each error branch and each rebuild in updateMotif keeps this pairing.
     */
    private JPanel motifLabelPanel;
    /**
     * Placeholder in the preview area whose text is replaced with the current prompt or validation
     * error.
     */
    private final JLabel nullLabel;
    private final JPanel motifLabelHolder;
    private final JCheckBox lcCheckBox;

    /**
     * Entry 0 is read as the motif name and entry 1 as its description in attemptToFinalize.
     */
    private final TextEditorPanel anno = TextEditorPanel.getStandardNameDescMenu();

    public AddMotifFromIUPACmenu(SequenceSet selectedSequenceSet) {
        speciesCombo = new GenericComboBox<>(Species.getSortedByName());
        projCombo = new GenericComboBox<>(AnnoIndex.getInstance().projectAnnos_GET_ALL_ORDERED(), false);
        projCheckbox = new JCheckBox();
        lcCheckBox = new JCheckBox("Reduce certainty of lower case letters");

        nullLabel = new ResizableFontJLabel("", 20, 6, true, false);
        nullLabel.setFont(nullLabel.getFont().deriveFont(Font.ITALIC, 12));
        nullLabel.setHorizontalAlignment(SwingConstants.CENTER);
        nullLabel.setVerticalAlignment(SwingConstants.CENTER);

        // Certainty is a percentage from 1 to 100 in steps of 0.1, starting at 90; the model holds
        // Double values, which updateMotif's cast depends on.
        certaintySpinner = new JToolTippedSpinner(new SpinnerNumberModel(90d, 1d, 100d, 0.1));
        // Uniform background: the uncertain share is spread evenly over A, C, G and T until the
        // user changes it.
        bgPanel = new BGFreqPanel(new double[]{0.25, 0.25, 0.25, 0.25});

        // Preset text gives a valid motif, so the first updateMotif call shows a logo straight
        // away.
        inputField = new JTextField("ACNRGS");
        motifLabelPanel = null;
        motifLabelHolder = new JPanel(new BorderLayout());
        motifLabelHolder.setBorder(GuiUtilityMethods.getSimpleTitledBorder("Current Motif"));

        submitButton.setToolTipText("Create");

        /*
        Initialize
         */
        initListeners();
        initSettings();
        initButtons();
        // initLayout must run before updateMotif because it puts nullLabel into motifLabelHolder,
        // which the first successful update then removes and replaces with the logo.
        initLayout();
        updateMotif();
    }

    public AddMotifFromIUPACmenu() {
        this(null);
    }

    private void initListeners() {
        // changedUpdate is left empty because it reports attribute changes, which do not alter the
        // text; insert and remove both trigger a rebuild.
        inputField.getDocument().addDocumentListener(new DocumentListener() {
            @Override
            public void changedUpdate(DocumentEvent e) {

            }

            @Override
            public void insertUpdate(DocumentEvent e) {
                updateMotif();
            }

            @Override
            public void removeUpdate(DocumentEvent e) {
                updateMotif();

            }
        });
        certaintySpinner.addChangeListener(new ChangeListener() {
            public void stateChanged(ChangeEvent e) {
                updateMotif();
            }
        });
        bgPanel.addChangeListener(new ChangeListener() {
            public void stateChanged(ChangeEvent e) {
                updateMotif();
            }
        });
        projCheckbox.addItemListener(new ItemListener() {
            @Override
            public void itemStateChanged(ItemEvent e) {
                // The project combo is usable only while the checkbox is ticked and there is at
                // least one project to pick.
                projCombo.getJComboBox().setEnabled(projCheckbox.isSelected() && !projCombo.isEmpty());

            }
        });
        lcCheckBox.addItemListener(new ItemListener() {
            @Override
            public void itemStateChanged(ItemEvent e) {
                updateMotif();
            }
        });
    }

    /**
     * @return - If the state of the motif is valid, the created motif.  Null if it isn't valid
     */
    private ScorableSeq updateMotif() {
        // Whitespace is stripped first, so "AC GT" is four positions; the stripped string is also
        // what the invalid-character report indexes into.
        String iupac = inputField.getText().replaceAll("\\s", "");
        if (iupac.isEmpty()) {
            nullLabel.setText("Enter an IUPAC sequence above");
            // The swap to nullLabel, and the disabling of submit, happen only when a logo is
            // currently shown; if nullLabel is already displayed only its text changes.
            if (motifLabelPanel != null) {
                motifLabelHolder.remove(motifLabelPanel);
                motifLabelPanel = null;
                motifLabelHolder.add(nullLabel, BorderLayout.CENTER);
                motifLabelHolder.revalidate();
                motifLabelHolder.repaint();
                submitButton.setEnabled(false);
            }
            return null;
        }
        // Inputs longer than 50 positions are refused before any conversion or drawing.
        if (iupac.length() > 50) {
            nullLabel.setText("Maximum length is 50...");
            if (motifLabelPanel != null) {
                motifLabelHolder.remove(motifLabelPanel);
                motifLabelPanel = null;
                motifLabelHolder.add(nullLabel, BorderLayout.CENTER);
                motifLabelHolder.revalidate();
                motifLabelHolder.repaint();
                submitButton.setEnabled(false);
            }
            return null;
        }
        // Conversion runs on the upper-cased text, giving one array of allowed bases per position;
        // an empty array marks a character that is not IUPAC, e.g. "AXG" reports X.
        char[][] char2bases = SequenceUtilities.convertIUPACtoCharArray(iupac.toUpperCase());
        List<String> invalids = new ArrayList<>();
        for (int i = 0; i < char2bases.length; i++) {
            if (char2bases[i].length == 0) {
                invalids.add(iupac.substring(i, i + 1));
            }
        }
        if (!invalids.isEmpty()) {
            StringBuilder sb = new StringBuilder();
            sb.append("Invalid characters: ");
            // Bad characters are joined with commas in input order, so "AXGZ" shows "Invalid
            // characters: X,Z"; a repeated bad letter is listed once per occurrence.
            int num = 0;
            for (String s : invalids) {
                if (num > 0) {
                    sb.append(",");
                }
                sb.append(s);
                num++;
            }
            nullLabel.setText(sb.toString());
            if (motifLabelPanel != null) {
                motifLabelHolder.remove(motifLabelPanel);
                motifLabelPanel = null;
                motifLabelHolder.add(nullLabel, BorderLayout.CENTER);
                motifLabelHolder.revalidate();
                motifLabelHolder.repaint();
                submitButton.setEnabled(false);
            }
            return null;
        }
        double[] bg = bgPanel.getCurrentBackgroundFrequenceies();
        // Background frequencies are checked by BGFreqPanel; any error message it returns replaces
        // the preview.
        String error = BGFreqPanel.validateBGfrequenciesReturnErrorMessageIfNotOK(bg);
        if (error != null) {
            nullLabel.setText(error);
            if (motifLabelPanel != null) {
                motifLabelHolder.remove(motifLabelPanel);
                motifLabelPanel = null;
                motifLabelHolder.add(nullLabel, BorderLayout.CENTER);
                motifLabelHolder.revalidate();
                motifLabelHolder.repaint();
                submitButton.setEnabled(false);
            }
            return null;
        }
        Double certainty = (Double) certaintySpinner.getValue();
        double[][] fm = getMatrix(iupac, char2bases, bg, certainty);

        // Whichever component currently fills the holder's center is removed before the new logo
        // is added.
        if (motifLabelPanel != null) {
            motifLabelHolder.remove(motifLabelPanel);
        }
        else {
            motifLabelHolder.remove(nullLabel);
        }
        SequenceMotif motif = new SequenceMotif("", fm, null);
        // Column width is 600 pixels divided by motif length, capped at 30: length 6 gives 100, so
        // 30; length 50 gives 12.
        int w = Math.min(30, (int)Math.floor(600.0/motif.getLength()));
        AbstractMotifLogoLabel lbl = MotifUtilities.getLogoLabel(motif, 100, w, true, false);
        lbl.setBorder(new LineBorder(Color.DARK_GRAY, 1));
        motifLabelPanel = GuiUtilityMethods.centerAlignUsingBoxLayout(lbl);
        motifLabelHolder.add(motifLabelPanel, BorderLayout.CENTER);
        // The tooltip shows the numeric frequency matrix behind the drawn logo.
        lbl.setToolTipText(MotifUtilities.getFrequencyMatrixAsTable(fm, true));
        motifLabelHolder.revalidate();
        motifLabelHolder.repaint();
        submitButton.setEnabled(true);

        // The returned motif is the one held by the logo label, which attemptToFinalize casts to
        // SequenceMotif.
        return lbl.getMotif();
    }

    /**
     * Focus goes to the name entry of the annotation editor.
     */
    public void requestFocus() { anno.requestFocusForEntry(0);}

    /**
     * Builds one row per position with columns for the four bases. Example with certainty 90 and
     * uniform background: every base first gets 10 × 0.25 / 100 = 0.025. For R, whose bases are A
     * and G, each of A and G then gets 0.9 / 2 more, giving A 0.475, C 0.025, G 0.475, T 0.025,
     * which sums to 1.
     */
    private double[][] getMatrix(String iupac, char[][] char2bases, double[] bg, double certainty) {
        boolean lcLower = lcCheckBox.isSelected();
        // The letters keep their original case so the lower-case test can use them; they line up
        // with char2bases because upper-casing does not change the length.
        char[] letters = iupac.toCharArray();

        // uncertain share added to every base, split by the background frequencies
        double[] acgtToAdd = new double[4];
        for (int i = 0; i < acgtToAdd.length; i++) {
            // The uncertain percentage times each base's background frequency, scaled to a
            // fraction: (100 − 90) × 0.25 / 100 = 0.025.
            acgtToAdd[i] = ((100d-certainty)*bg[i])/100d;
        }
        double[][] fm = new double[char2bases.length][4];
        for (int pos = 0; pos < char2bases.length; pos++) {
            char[] chars = char2bases[pos];
            boolean lowerCaseAdjust = lcLower && Character.isLowerCase(letters[pos]);
            for (int baseIndex = 0; baseIndex<4; baseIndex++) {
                // check to see if the letter should adjust to 50% for lower case (if option enabled)
                double posCertainty = lowerCaseAdjust ? certainty/2d : certainty;
                char baseLetter = MotifUtilities.convertMatrixIndexToCharacter(baseIndex);
                boolean contains = false;
                for (int j = 0; j < chars.length; j++) {
                    if (chars[j] == baseLetter) {
                        contains = true;
                        break;
                    }
                }
                double freq = acgtToAdd[baseIndex];
                if (contains) {
                    // The certain share is split evenly across all bases the code allows, so N
                    // with certainty 90 gives 0.225 extra to every base.
                    freq += (posCertainty/100d)/(double) chars.length;
                }
                fm[pos][baseIndex] = freq;
            }
            // if lower case adjust, tally the score.  if it's below 1, we add the remainder to ALL positions,
            // effectively lowering the impact of the certainty of the base
            if (lowerCaseAdjust) {
                double sum = 0;
                for (int i = 0; i < 4; i++) {
                    sum += fm[pos][i];
                }
                if (sum < 1d) {
                    // Example for lower-case r with certainty 90: A and G get 0.025 + 0.45 / 2 =
                    // 0.25, C and T get 0.025, sum 0.55; each base then gains (1 − 0.55) / 4 =
                    // 0.1125, giving 0.3625 and 0.1375, so the row sums to 1 again.
                    double adjust = (1d-sum)/4d;
                    for (int i = 0; i < 4; i++) {
                        fm[pos][i] += adjust;
                    }
                }
            }
        }
        return fm;
    }

    private void initLayout() {
        JPanel mainPanel = GuiUtilityMethods.getBasicBoxLayoutPanel();

        /*
        annotations panel
         */
        JPanel annoPanel = GuiUtilityMethods.getBasicBoxLayoutPanel("Annotation");
        JPanel projPanel = GuiUtilityMethods.getInternalComboPanel(projCheckbox, projCombo.getJComboBox(),
                "Select Project (optional)");
        JPanel speciesPanel = GuiUtilityMethods.getComboPanelWithSearch(speciesCombo, "Select Species", true);

        annoPanel.add(projPanel);
        annoPanel.add(speciesPanel);
        annoPanel.add(Box.createVerticalStrut(3));
        annoPanel.add(anno);

        projPanel.setToolTipText(GuiUtilityMethods.wrapTextWithNewLine("<html>If the box is checked, the selected" +
                " <b>Project</b> will be assigned to the <b>Motif</b>", 100, "<br>"));

        /*
        motif creation panel
         */
        JPanel certaintyPanel = GuiUtilityMethods.getBasicBoxLayoutPanel("Adjust Motif Certainty");
        JPanel spinPanel = GuiUtilityMethods.leftAlignUsingBoxLayout(3, certaintySpinner, " % Motif certainty");
        certaintyPanel.add(spinPanel);
        certaintyPanel.add(Box.createVerticalStrut(4));
        JPanel lcP = GuiUtilityMethods.leftAlignUsingBoxLayout(lcCheckBox);
        certaintyPanel.add(lcP);
        JPanel bgOuter = GuiUtilityMethods.getBasicBoxLayoutPanel("Relative frequencies for uncertainty distribution",
                GuiUtilityMethods.INNER_TITLED_BORDER_COLOR);
        bgOuter.add(bgPanel);
        certaintyPanel.add(bgOuter);

        // add some tool tips
        lcCheckBox.setToolTipText(GuiUtilityMethods.wrapTextWithNewLine("<html>When this box is checked, any lower " +
                "case letters will be given only half the specified certainty.", 100, "<br>"));
        certaintyPanel.setToolTipText(GuiUtilityMethods.wrapTextWithNewLine("<html>If you want anything other than a" +
                " perfect match to your input sequence to have a LOD score above <i>-Infinity</i>, you must allow " +
                "for some possibility of other bases occurring.  If you set the certainty below 100%, the faux " +
                "frequency matrix created for the Motif allocates the remaining percentage across all bases according to" +
                " the relative frequencies provided.", 100, "<br>"));

        /*
        input panel
         */
        JPanel inputPanel = GuiUtilityMethods.getBasicBoxLayoutPanel("Enter IUPAC text here");
        inputPanel.add(GuiUtilityMethods.leftAlignUsingBoxLayout(inputField));

        inputPanel.setToolTipText("<html>The input text can use 'A','C','G','T', and any other IUPAC character: " +
                SequenceUtilities.getIUPACquickRef(false) + "</html>");

        // The preview area starts with the placeholder label; updateMotif's first call removes it
        // when the input is valid.
        motifLabelHolder.add(nullLabel, BorderLayout.CENTER);

        mainPanel.add(annoPanel);
        mainPanel.add(certaintyPanel);
        mainPanel.add(inputPanel);
        mainPanel.add(motifLabelHolder);
        mainPanel.add(Box.createVerticalGlue());

        this.add(mainPanel, BorderLayout.CENTER);
    }

    private void initSettings() {
        // The species defaults to that of the globally preferred sequence set, or to OTHER when
        // none is set.
        SequenceSet ss = GlobalSettings.getInstance().getPreferredSequenceSet();
        if (ss != null) {
            speciesCombo.setObjectAsSelected(ss.getSpecies());
        }
        else {
            speciesCombo.setObjectAsSelected(Species.OTHER);
        }
        // The project combo starts disabled and only the checkbox's item listener re-enables it;
        // the checkbox itself is usable only when projects exist.
        projCombo.setFirstObjectAsSelected();
        projCombo.getJComboBox().setEnabled(false);
        projCheckbox.setEnabled(!projCombo.isEmpty());
    }

    private void initButtons() {
        cancelButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent arg0) {
                GuiUtilityMethods.closeFrame(AddMotifFromIUPACmenu.this);
            }
        });
        submitButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent arg0) {
                attemptToFinalize();
            }
        });
    }

    private void attemptToFinalize() {
        // The motif is rebuilt from the current controls instead of reusing an earlier one; null
        // means the input is invalid, and the preview already shows why, so nothing more is
        // reported.
        SequenceMotif motif = (SequenceMotif) updateMotif();
        if (motif == null) {return;}

        ProjectAnno proj = null;
        // A project is attached only when its checkbox is ticked; otherwise the annotation's
        // project is set to null.
        if (projCheckbox.isSelected()) {
            proj = projCombo.getCurrentSelectedObject();
        }
        Species sp = speciesCombo.getCurrentSelectedObject();
        String annoName        = anno.getEntry(0, true);
        String annoDescription = anno.getEntry(1, true);

        // Process GUI and make sure all selections are made
        boolean error = false;
        String errMessage = "<html><b>Missing parameter(s):<ul>";
        if (sp == null) {
            error = true;
            errMessage += "<li>No species selected";
        }
        // Name uniqueness is looked up in MotifIndex only when the name is non-empty, so a blank
        // name yields a single message.
        if (annoName.isEmpty()) {
            error = true;
            errMessage += "<li>Motif name is blank";
        }
        else
        if (MotifIndex.getInstance().getMotif(annoName) != null) {
            error = true;
            errMessage += "<li>Motif name is already taken";
        }
        // All failed checks are collected into one HTML list and shown together in one modal
        // dialog, and nothing is saved.
        if (error) {
            JOptionPane optionPane = new JOptionPane();
                optionPane.setMessage(errMessage);
                optionPane.setMessageType(JOptionPane.INFORMATION_MESSAGE);
            JDialog dialog = optionPane.createDialog(this.getRootPane(), "");
            dialog.setVisible(true);
            return;
        }
        /*
        Update motif annotation
         */
        motif.setName(annoName);
        SeqMotifAnno ma = new SeqMotifAnno();
        ma.setDescription(annoDescription);
        ma.setSourceSpecies(sp);
        ma.setProject(proj);

        motif.setOptionalAnnotation(ma);

        // add to the database
        GuiUtilityMethods.disableCloseOfParentalJDialog(this);
        buttonsEnabled(false);
        boolean success = false;
        try {
            DatabaseUpdater.getInstance().motif_ADD(motif);
            JOptionPane.showMessageDialog(this, "Motif added to database", "", JOptionPane.INFORMATION_MESSAGE);
            success = true;
        }
        catch (Exception e) {
            Logger.getLogger("log").log(Level.SEVERE, "Add Motif From IUPAC Menu", e);
            e.printStackTrace();
            JOptionPane.showMessageDialog(this, "Error occurred: " + e.getMessage(), "", JOptionPane.ERROR_MESSAGE);
        }
        GuiUtilityMethods.enableCloseOfParentalJDialog(this);
        buttonsEnabled(true);
        if (success) { GuiUtilityMethods.closeFrame(this); }
    }

    private void buttonsEnabled(boolean enable) {
        cancelButton.setEnabled(enable);
        submitButton.setEnabled(enable);
    }
}
