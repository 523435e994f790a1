/*
 * A Swing panel that stacks one or more length-limited text areas, each with an optional header, a
 * scroll pane and a status label showing how many characters remain. The constructor gives each
 * area an AnnoDocument that filters and truncates every insert, attaches a document listener that
 * refreshes that area's label, then binds Enter and Escape and builds the layout, in that order.
 * Enter and Escape go to the registered update listeners along with the focused area. Callers read
 * values back through getEntries, getEntry or getFirstEntry.
 */
package gui.menus.components.commonelements;

import gui.interfaces.SelectionListener;
import gui.interfaces.UpdateListener;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.HashSet;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.AbstractAction;
import javax.swing.ActionMap;
import javax.swing.InputMap;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.KeyStroke;
import javax.swing.border.BevelBorder;
import javax.swing.border.LineBorder;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.PlainDocument;
import javax.swing.text.SimpleAttributeSet;

import settings.StaticSettings;

import utilities.gui.GuiUtilityMethods;
import utilities.gui.SoundController;

/**
 *
 * Panel which displays multiple text entry fields with anno-style features
 */
public class TextEditorPanel extends JPanel {
    /**
     * The per-entry arrays are parallel and indexed by entry position; textEntry, messageLabel and
     * maxLength all have the length of the maxLengths argument.
     */
    private final String[] headers;
    private final JTextArea[] textEntry;
    private final JLabel[] messageLabel;
    private final int[] maxLength;
    Set<SelectionListener<String>> listeners = new HashSet<SelectionListener<String>>();
    Set<UpdateListener> enterListeners = new HashSet<UpdateListener>();
    Set<UpdateListener> escListeners = new HashSet<UpdateListener>();

    /**
     * Two empty entries, a name and a description, with limits from StaticSettings and the headers
     * "Name" and "Description".
     */
    public static TextEditorPanel getStandardNameDescMenu(){
        return new TextEditorPanel(new String[]{"", ""},new int[]{StaticSettings.MAX_NAME_SIZE, StaticSettings.MAX_DESC_SIZE}, new String[]{"Name","Description"}  );
    }

    /**
     * Single-entry form; it wraps each argument in a one-element array.
     */
    public TextEditorPanel(String initialText, int maxLength, String optionalHeader) {
        this(new String[]{initialText}, new int[]{maxLength}, new String[]{optionalHeader});
    }

    /**
     * The entry count comes from maxLengths, so initialText needs at least that many elements;
     * when it is null, every entry starts empty.
     */
    public TextEditorPanel(String[] initialText, int[] maxLengths, String[]optionalHeaders) {
        headers = optionalHeaders;
        maxLength = maxLengths;
        textEntry = new JTextArea[maxLengths.length];
        messageLabel = new JLabel[maxLengths.length];
        for (int i=0; i<maxLengths.length; i++){
            String text = initialText==null ? "" : initialText[i];
            textEntry[i] = new JTextArea();
            // The initial text goes through AnnoDocument.insertString, so it is truncated to this
            // entry's maximum length like any typed text.
            textEntry[i].setDocument(new AnnoDocument(text, i));
            textEntry[i].setLineWrap(true);
            messageLabel[i] = new JLabel();
            messageLabel[i].setFont(messageLabel[i].getFont().deriveFont(10f));
            // The anonymous listener needs an effectively final copy of the loop index.
            final int index = i;
            textEntry[i].getDocument().addDocumentListener(new DocumentListener() {
                @Override
                public void changedUpdate(DocumentEvent event) {
                    updateLabel(index);
                }
                @Override
                public void insertUpdate(DocumentEvent event) {
                    updateLabel(index);
                }
                @Override
                public void removeUpdate(DocumentEvent event) {
                    updateLabel(index);
                }
            });
            // Sets the label now, because the document listener only fires on later changes.
            updateLabel(i);
        }

        initListeners();
        initLayout();
    }

    /**
     * An index at or past the end is ignored rather than raising an error.
     */
    public void requestFocusForEntry(int entryIndex){
        if (textEntry.length>entryIndex) {
            textEntry[entryIndex].requestFocus();
        }
    }

    /**
     * The popup trigger is checked on both press and release because platforms differ on which
     * event reports it. The ActionEvent carries the text area as its source and the entry index as
     * its id.
     */
    public void addRightClickActionListenerToEntry(int entryIndex, final ActionListener al){
        if (textEntry.length>entryIndex) {
            final JTextArea ta = textEntry[entryIndex];
            ta.addMouseListener(new MouseAdapter() {
                @Override
                public void mousePressed(MouseEvent e) {
                    if (e.isPopupTrigger()){
                        al.actionPerformed(new ActionEvent(ta, entryIndex, ""));
                    }
                }
                @Override
                public void mouseReleased(MouseEvent e) {
                    if (e.isPopupTrigger()){
                        al.actionPerformed(new ActionEvent(ta, entryIndex, ""));
                    }
                }
            });
        }
    }

    public void setEditorFont(Font font){
        for (int i=0; i<textEntry.length; i++){
            textEntry[i].setFont(font);
        }
    }

    /**
     * Example: with a maximum of 50 and 47 characters typed, the label reads "3 additional
     * characters allowed" in white; at 50 it turns orange.
     */
    private void updateLabel(int i) {
        int charAllowed = maxLength[i] - textEntry[i].getText().length();
        if (charAllowed>0) {
            messageLabel[i].setForeground(Color.WHITE);
            messageLabel[i].setText("<html><b>" + charAllowed + "</b> additional characters allowed.");
        }
        else {
            messageLabel[i].setForeground(Color.ORANGE);
            messageLabel[i].setText("No additional characters allowed.");
        }
    }

    /**
     * This warning stays until the next document change calls updateLabel.
     */
    private void updateLabelBadCharacter(int i) {
        messageLabel[i].setForeground(Color.ORANGE);
        messageLabel[i].setText("Invalid Character");
    }

    /**
     * Binding Enter in the focused input map replaces the text area's default newline insertion,
     * so Enter never adds a line break. It calls each enter listener with the area that had focus;
     * Escape does the same for the escape listeners.
     */
    private void initListeners() {
        for (final JTextArea jta : textEntry){
            InputMap inputMap = jta.getInputMap(JComponent.WHEN_FOCUSED);
            ActionMap actionMap = jta.getActionMap();

            KeyStroke enterKey = KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0, false);
            inputMap.put(enterKey, "Enter");
            actionMap.put("Enter", new AbstractAction() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    for (UpdateListener al : enterListeners){
                        al.updated(jta);
                    }
                }
            });

            KeyStroke escKey = KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0, false);
            inputMap.put(escKey, "Esc");
            actionMap.put("Esc", new AbstractAction() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    for (UpdateListener al : escListeners){
                        al.updated(jta);
                    }
                }
            });
        }

    }

    /**
     * Each row's vertical weight is its share of the total estimated line count, so longer-limit
     * fields get more height.
     */
    private void initLayout() {
        setLayout(new BorderLayout());
        int[] numLines = new int[textEntry.length];
        int ttlNumLines = 0;
        for (int i=0; i<numLines.length; i++) {
            numLines[i] = getNumberLines(maxLength[i]);
            ttlNumLines += numLines[i];
        }
        JPanel outerPanel = new JPanel(new GridBagLayout());
        GridBagConstraints c = new GridBagConstraints();
        c.gridx = 0;
        c.gridy = 0;
        c.weighty = 1;
        c.weightx = 1;
        c.fill = GridBagConstraints.BOTH;
        for (int i=0; i<textEntry.length; i++){
            JPanel mainPanel = new JPanel(new BorderLayout());
            if (headers!=null && headers[i]!=null)
                mainPanel.add(GuiUtilityMethods.getHeaderLabel(headers[i]), BorderLayout.NORTH);
            mainPanel.add(new JScrollPane(textEntry[i]), BorderLayout.CENTER);
            mainPanel.add(messageLabel[i], BorderLayout.SOUTH);
            mainPanel.setBorder(new LineBorder(Color.BLACK));
            messageLabel[i].setBorder(new BevelBorder(BevelBorder.LOWERED));
            messageLabel[i].setOpaque(true);
            messageLabel[i].setBackground(Color.DARK_GRAY);
            updateLabel(i);
            // This client property is a Substance look-and-feel hint that applies full
            // colorization to the label.
            messageLabel[i].putClientProperty("substancelaf.colorizationFactor", 1.0);
            // Example: limits of 70 and 210 give 1 and 3 lines, so the weights are 0.25 and 0.75.
            c.weighty = (double)numLines[i] / (double)ttlNumLines;
            outerPanel.add(mainPanel, c);
            c.gridy++;
        }
        outerPanel.setBorder(new LineBorder(Color.BLACK));
        add(outerPanel, BorderLayout.CENTER);
        // The first entry gets focus with its text selected, so typing replaces the initial value;
        // the panel needs at least one entry.
        textEntry[0].requestFocus();
        textEntry[0].selectAll();
        setBorder(new BevelBorder(BevelBorder.RAISED, Color.DARK_GRAY, Color.LIGHT_GRAY));
    }

    /**
     * Also greys the text area backgrounds, since a disabled JTextArea would otherwise keep its
     * white background.
     */
    @Override
    public void setEnabled(boolean enabled) {
        for (int i=0; i<textEntry.length; i++){
            textEntry[i].setEnabled(enabled);
            Color bg = enabled ? Color.white : Color.DARK_GRAY;
            textEntry[i].setBackground(bg);
        }
        super.setEnabled(enabled);
    }

    /**
     * Example: maxLength 200 gives 3 lines, so the height is 75 + 55 = 130. The text part is
     * capped at 350 pixels and the width is fixed at 400.
     */
    public static Dimension getBestSizeForMaxLength(int maxLength) {
        int spaceForButtonsAndMessage = 55;
        int numLines = getNumberLines(maxLength);
        int yLines = Math.min(350, 25 * numLines);
        return new Dimension(400, yLines + spaceForButtonsAndMessage);
    }

    /**
     * Example: limits of 70 and 700 with headers give 30 + 60 = 90, then 25 + 25 for the first
     * entry and 25 + 250 for the second, for a total of 415. The total is capped at 800.
     */
    public static Dimension getBestSizeForMaxLength(int[] maxLengths, boolean hasHeaders) {
        int yVal = 30;
        if (hasHeaders) {
            yVal += 30*maxLengths.length;
        }
        for (int i=0; i<maxLengths.length; i++){
            int spaceForMessage = 25;
            int numLines = getNumberLines(maxLengths[i]);
            int yLines = Math.min(350, 25 * numLines);
            yVal += spaceForMessage + yLines;
        }
        return new Dimension(400, Math.min(800, yVal));
    }

    /**
     * The estimate assumes 70 characters per line and rounds up, so 0 gives 0, 70 gives 1 and 71
     * gives 2.
     */
    public static int getNumberLines(int length) {
        return (int)Math.ceil(length/70.0);
    }

    public String getFirstEntry(){
        return textEntry[0].getText();
    }

    /**
     * The text goes through the document filter, so over-long or control-character text is
     * truncated or rejected. Out-of-range indexes are ignored.
     */
    public void setText(int index, String text) {
        if (index>=textEntry.length)
            return;
        textEntry[index].setText(text);
    }

    public String[] getEntries(){
        String[] entries = new String[textEntry.length];
        for (int i=0; i<entries.length; i++){
            entries[i] = textEntry[i].getText();
        }
        return entries;
    }

    /**
     * Returns null for an index past the end rather than throwing.
     */
    public String getEntry(int index, boolean doTrim){
        if (index>=textEntry.length)
            return null;
        return doTrim ? textEntry[index].getText().trim() : textEntry[index].getText();
    }

    public void addEnterListener(UpdateListener listener) {
        enterListeners.add(listener);
    }

    public void addEscapeListener(UpdateListener listener) {
        escListeners.add(listener);
    }

    public class AnnoDocument extends PlainDocument {
        /**
         * Matches tab, newline, form feed, carriage return, escape and bell control characters.
         */
        Pattern illegalCharacters = Pattern.compile("[\\t\\n\\f\\r\\e\\a]");
        int index;
        public AnnoDocument(String initialText, int index) {
            this.index = index;
            try {
                insertString(0, initialText, new SimpleAttributeSet());
            } catch (BadLocationException e) {
                e.printStackTrace();
            }
        }

        @Override
        public void insertString(int offset, String string, AttributeSet attributes) throws BadLocationException {

            if (string == null) {
                return;
            }
            else if (string.equals("\t")) {
                if (textEntry.length > index+1) {
                    textEntry[index+1].requestFocus();
                }
                else if (index != 0) {
                    textEntry[index-1].requestFocus();
                }
                return;
            }
            else if (string.equals("\n")) {
                for (SelectionListener<String> l : listeners){
                    l.newSelection(getText(0, getLength()));
                }
                return;
            }

            // sanitize
            string = string.replaceAll("\n", "");
            Matcher matcher = illegalCharacters.matcher(string);
            if (matcher.find()) {
                updateLabelBadCharacter(index);
                SoundController.getInstance().playBloop();
                return;
            }

            // The remaining budget is the limit minus the current length. Example: with a limit of
            // 10 and 8 characters present, pasting "abcde" inserts only "ab"; at 10 characters any
            // insert only plays the sound.
            int allowedInsertSize = maxLength[index] - textEntry[index].getText().length();
            if (allowedInsertSize <= 0) {
                SoundController.getInstance().playBloop();
                return;
            }
            else if (string.length() > allowedInsertSize){
                string = string.substring(0, allowedInsertSize);
            }
            super.insertString(offset, string, attributes);
        }

    }

}
