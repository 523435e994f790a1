package gui.menus.components.commonelements;

import gui.interfaces.UpdateListener;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JPanel;

import utilities.gui.GuiUtilityMethods;

/** Menu panel containing a {@link TextEditorPanel} with one or more entries, as well as submit and cancel buttons. */
public class TextEditorMenu extends MenuPanel {

    private boolean submitted = false;
    private final TextEditorPanel editorPanel;

    public TextEditorMenu(String[] initialText, int[] maxLengths, String[] optionalHeaders) {
        super(true, true, false);
        editorPanel = new TextEditorPanel(initialText, maxLengths, optionalHeaders);
        initButtons();
        initLayout();
    }

    @Override
    public void requestFocus() {
        // Focus goes to the first entry.
        editorPanel.requestFocusForEntry(0);
    }

    public TextEditorMenu(String initialText, int maxLength, String optionalHeader) {
        // Wraps the single values in length-one arrays for the array constructor.
        this(new String[] { initialText }, new int[] { maxLength}, new String[] { optionalHeader });
    }

    public void setButtonToolTips(String submitTooltip, String cancelTooltip) {
        submitButton.setToolTipText(submitTooltip);
        cancelButton.setToolTipText(cancelTooltip);
    }

    private void initLayout() {
        // Replaces whatever layout the superclass set, so the editor fills the center and the
        // buttons sit below.
        setLayout(new BorderLayout());
        JPanel buttonPanel = new JPanel(new GridLayout(1,2));
        buttonPanel.add(submitButton);
        buttonPanel.add(cancelButton);
        
        add(editorPanel, BorderLayout.CENTER);
        add(buttonPanel, BorderLayout.SOUTH);
    }

    private void initButtons() {
        cancelButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                GuiUtilityMethods.closeFrame(TextEditorMenu.this);
            }
        });
        submitButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // Set before closing so entrySubmitted() reads true afterwards.
                submitted = true;
                GuiUtilityMethods.closeFrame(TextEditorMenu.this);
            }
        });
        editorPanel.addEnterListener(new UpdateListener() {
            @Override
            public void updated(Object obj) {
                // Enter submits only while the submit button is enabled; doClick runs the same
                // listener, so the submitted flag is set.
                if (submitButton.isEnabled()) {
                    submitButton.doClick();
                }
            }
        });
    }

    /** @Return the desired width/height based on a given maximum length. */
    public static Dimension getBestSizeForMaxLength(int maxLength) {
        return TextEditorPanel.getBestSizeForMaxLength(maxLength);
    }

    /** @Return the desired width/height based on the given maximum lengths. */
    public static Dimension getBestSizeForMaxLength(int[] maxLengths, boolean hasHeaderText) {
        return TextEditorPanel.getBestSizeForMaxLength(maxLengths, hasHeaderText);
    }

    /** @Return the number of lines into which text of a given length will be split. */
    public static int getNumberLines(int length) {
        return TextEditorPanel.getNumberLines(length);
    }

    /** @Return                    {@code true} if the 'submit' button was pressed rather than cancelled. */
    public boolean entrySubmitted() {
        return submitted;
    }

    /** @Return    the value of the first entry upon closing. */
    public String getFirstEntry() {
        return editorPanel.getFirstEntry();
    }

    /** @Return    array of entry texts */
    public String[] getEntry() {
        return editorPanel.getEntries();
    }

    /** Set up the extra listeners necessary to close the frame upon hitting the escape key. */
    public void cancelOnEscape() {
        // Escape goes through the cancel button's listener, closing the frame with submitted left
        // false. Nothing happens on escape until this is called, and each call adds another
        // listener.
        editorPanel.addEscapeListener(new UpdateListener() {
            @Override
            public void updated(Object obj) {
                cancelButton.doClick();
            }
        });
    }
}
