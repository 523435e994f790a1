/*
 * Lets the user edit groups of strings, where each header owns a list of text fields seeded from
 * the start values at the same index. Submit runs attemptToFinalize, which rejects blank and
 * duplicate values across every group and offers to truncate overlong ones. Only on success does
 * it set the submitted flag and close the frame. The caller then checks wasSubmitted and reads
 * getResults, which maps each header to the current field texts.
 */
package gui.menus.components.commonelements;

import gui.main.GUIController;

import java.awt.BorderLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.SpringLayout;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.border.LineBorder;

import utilities.gui.GuiUtilityMethods;

/** Simple menu to allow one or more strings to be edited */
public class TextEditMenu extends MenuPanel {
    
    boolean submitted = false;
    private final List<String> headers;
    private final List<List<JTextField>> textFields;
    private final int maxLength;

    public TextEditMenu(List<String> headers, List<List<String>> startValues, int maxLength) {
        super();
        this.headers = headers;
        this.maxLength = maxLength;
        // Start values are read by header position, so there must be at least as many lists as
        // headers. Extra lists are ignored, and a shorter list throws IndexOutOfBoundsException.
        textFields = new ArrayList<>(startValues.size());
        for (int i = 0 ; i < headers.size() ; i++) {
            List<JTextField> list = new ArrayList<>();
            textFields.add(list);
            for (String val : startValues.get(i)) {
                list.add(new JTextField(val));
            }
        }
        initSettings();
        initListeners();
        initLayout();
    }

    private void initSettings() {
    }

    private void initListeners() {
        cancelButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                GuiUtilityMethods.closeFrame(TextEditMenu.this);
            }
        });
        submitButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                if (attemptToFinalize()) {
                    submitted = true;
                    GuiUtilityMethods.closeFrame(TextEditMenu.this);
                }
            }
        });
    }

    @Override
    public void requestFocus() {
        // Assumes the first header has at least one value; otherwise get(0) throws.
        textFields.get(0).get(0).requestFocus();
    }

    private void initLayout() {
        JPanel spring = new JPanel();
        spring.setLayout(new SpringLayout());

        // One grid row per header label plus one per field. For example, two headers with three
        // and one values give 6 rows in a single column.
        int numRows = headers.size();
        for (List<JTextField> list : textFields) {
            numRows += list.size();
        }

        JPanel panel = new JPanel(new GridLayout(numRows, 1));

        for (int i = 0 ; i < headers.size() ; i++) {
            panel.add(GuiUtilityMethods.getHeaderLabel(headers.get(i)), BorderLayout.CENTER);
            for (JTextField f : textFields.get(i)) {
                // Pads each field by 2 pixels above and below and 6 at the sides, inside a 1-pixel
                // line drawn in the field background darkened twice.
                f.setBorder(new CompoundBorder(new EmptyBorder(2,6,2,6), new LineBorder(f.getBackground().darker().darker(), 1)));
                panel.add(f);
            }
        }
        JScrollPane scroll = new JScrollPane(panel);
        add(scroll, BorderLayout.CENTER);
    }

    private boolean attemptToFinalize() {
        // One set spans all headers, so the same text under two different headers also counts as a
        // duplicate. Checking stops at the first failing field, in header order.
        Set<String> dupCheck = new HashSet<>();
        for (int i = 0 ; i < headers.size() ; i++) {
            for (JTextField f : textFields.get(i)) {
                String txt = f.getText();
                if (txt.isEmpty()) {
                    JOptionPane.showMessageDialog(this, "No blank fields permitted");
                    return false;
                }
                else if (txt.length() > maxLength) {
                    String[] options = {"Proceed", "Cancel"};
                    int choice = JOptionPane.showOptionDialog(GUIController.getInstance().getFrame(), "'" + txt + "' exceeds the maximum permitted length (" + txt.length() + ">" + maxLength + ").\nIf you proceed it will be truncated.", "", JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE, null, options, options[0]);
                    if (choice == 0) {
                        txt = txt.substring(0, maxLength);
                        f.setText(txt.substring(0,maxLength));
                    }
                    else {
                        return false;
                    }
                }
                // The duplicate test runs on the possibly truncated text, so two values that
                // differ only past maxLength collide.
                if (!dupCheck.add(txt)) {
                    JOptionPane.showMessageDialog(this, "Duplicates are not allowed: " + txt);
                    return false;
                }
            }
        }
        return true;
    }

    public boolean wasSubmitted() {
        return submitted;
    }

    /**
     * Reads the fields live, so it returns the edited and any truncated text. The result is a
     * HashMap that keeps no header order, and a repeated header keeps only the last group's list.
     */
    public Map<String, List<String>> getResults() {
        Map<String, List<String>> header2text = new HashMap<>();
        for (int i = 0 ; i < headers.size() ; i++) {
            String header = headers.get(i);
            header2text.put(header, new ArrayList<>());
            for (JTextField f : textFields.get(i)) {
                header2text.get(header).add(f.getText());
            }
        }
        return header2text;
    }
}
