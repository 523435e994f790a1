/*
 * Shows a filterable list over a private copy of a List. Each text edit or check-box toggle runs
 * updateList, which rebuilds the list model from the elements whose toString matches the search,
 * reselects earlier selections that are still shown, and refreshes the match-count label. In
 * single-selection mode any click on the list closes the enclosing frame. Other modes start with
 * every item selected, add submit and cancel buttons, and close on submit, cancel, Enter or a
 * double-click. Callers read the outcome through getSelectedItem or getSelectedItems.
 */
package gui.menus.components.commonelements;

import annotations.interfaces.ToolTipped;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Pattern;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.ListModel;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.border.BevelBorder;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.border.LineBorder;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.event.ListDataListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import org.jvnet.substance.api.renderers.SubstanceDefaultListCellRenderer;

import settings.StaticSettings;

import utilities.gui.GuiUtilityMethods;
import utilities.gui.SoundController;

public class SearchBoxList<T> extends JPanel implements DocumentListener {

    /**
     * Private copy of the caller's list, kept in its iteration order. Matches follow this order,
     * and an empty search shows all of it.
     */
    private final List<T> sortedObjects;
    private final JTextField textBox;
    private final JList list;
    private final JLabel numFoundLabel;
    private final JCheckBox caseSensitiveCB, startsWithCB;
    private final boolean isSingleSelect;
    private final JButton submitButton, cancelButton;
    /**
     * The model the list shows now. Each search replaces it whole, because SearchModel ignores
     * data listeners.
     */
    private ListModel currentModel;


    public SearchBoxList(List<T> sortedObjects) {
        this(sortedObjects, ListSelectionModel.SINGLE_SELECTION);
    }

    public SearchBoxList(List<T> sortedObjects, int selectionMode) {
        
        // The new ArrayList copies element references, so later adds or removes on the caller's
        // list do not change what is searched. A null list throws here.
        this.sortedObjects = new ArrayList<T>(sortedObjects);
        
        textBox = new JTextField();
        list = new JList();
        numFoundLabel = new JLabel();
        caseSensitiveCB = new JCheckBox("Case-sensitive");
        startsWithCB = new JCheckBox("Starts with...");
        // Any mode other than SINGLE_SELECTION, single-interval included, gets the multi-select
        // behaviour with submit and cancel buttons.
        isSingleSelect = selectionMode == ListSelectionModel.SINGLE_SELECTION;
        submitButton = new JButton(StaticSettings.ICON_YES);
        // The button starts disabled. For a multi-select box with items, the select-all in
        // initLayout fires the selection listener, which enables it.
        submitButton.setEnabled(false);
        cancelButton = new JButton(StaticSettings.ICON_NO);
        
        submitButton.setToolTipText("Selected items will become selected in table.");
        cancelButton.setToolTipText("Close menu without selecting anything.");
        
        currentModel = new SearchModel(this.sortedObjects);
        list.setModel(currentModel);
        list.setSelectionMode(selectionMode);
        list.setCellRenderer(new TooltippedRenderer());
        // The label must be set once here because otherwise only updateList refreshes it.
        updateTextRibbon();
        // Listeners are registered before initLayout so that its select-all in multi-select mode
        // reaches the selection listener.
        initListeners();
        
        initLayout();
        
        // Enter anywhere in the window triggers the submit button
        if (!isSingleSelect) {
            // WHEN_IN_FOCUSED_WINDOW lets Enter reach this action while focus is in the text box
            // or the list.
            registerKeyboardAction(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent actionEvent) {
                    // With nothing selected, Enter does nothing, matching the disabled button.
                    if (submitButton.isEnabled()) {
                        submitButton.doClick();
                    }
                }
            }, KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0),
                WHEN_IN_FOCUSED_WINDOW);
        }
    }

    // adds listeners
    private void initListeners() {
        // This panel is the DocumentListener, and all three of its callbacks call updateList, so
        // every keystroke refilters the list.
        textBox.getDocument().addDocumentListener(this);
        // Toggling either option refilters with the current text, since getMatches reads the
        // check-box states on each call.
        caseSensitiveCB.addItemListener(new ItemListener() {
            @Override
            public void itemStateChanged(ItemEvent e) {
                updateList();
            }
        });
        startsWithCB.addItemListener(new ItemListener() {
            @Override
            public void itemStateChanged(ItemEvent e) {
                updateList();
            }
        });

        // for multiple-selection boxes, the submit button closes the frame
        // keeping the current selection, the cancel button clears it first
        if (!isSingleSelect) {
            submitButton.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    SoundController.getInstance().playClick1();
                    GuiUtilityMethods.closeFrame(SearchBoxList.this);
                }
            });
            cancelButton.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    // The selection is cleared first so that getSelectedItems is empty and
                    // getSelectedItem is null once the frame closes.
                    list.clearSelection();
                    GuiUtilityMethods.closeFrame(SearchBoxList.this);
                }
            });
        }
        list.addListSelectionListener(new ListSelectionListener() {
            @Override
            public void valueChanged(ListSelectionEvent e) {
                // This listener runs in both modes, but the button is laid out only in
                // multi-select mode.
                submitButton.setEnabled(list.getSelectedValues().length > 0);
            }
        });

        // single-selection lists close on a click, multiple-selection lists on a double-click
        list.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                // locationToIndex gives the cell nearest the click, or -1 when the list is empty.
                int index = list.locationToIndex(e.getPoint());
                list.ensureIndexIsVisible(index);
                // In multi-select mode a single click only changes the selection, and a
                // double-click (click count 2) closes the frame keeping the current selection.
                if (isSingleSelect || e.getClickCount() > 1) {
                    SoundController.getInstance().playClick1();
                    GuiUtilityMethods.closeFrame(SearchBoxList.this);
                }
            }
        });
    }


    // initializes UI layout
    private void initLayout() {

        setLayout(new BorderLayout());

        // A lowered bevel with 1 pixel of inner padding on the top, bottom and right and 2 on the
        // left.
        CompoundBorder border = new CompoundBorder(
            new BevelBorder(BevelBorder.LOWERED),
            new EmptyBorder(1, 2, 1, 1));
        textBox.setBorder(border);

        JScrollPane listScroll = new JScrollPane(list);
        listScroll.setBorder(new LineBorder(Color.DARK_GRAY));

        // Client property read by the Substance look and feel. A factor of 1.0 applies the label's
        // own dark gray and white colors at full strength.
        numFoundLabel.putClientProperty("substancelaf.colorizationFactor", 1.0);
        numFoundLabel.setOpaque(true);
        numFoundLabel.setForeground(Color.white);
        numFoundLabel.setBackground(Color.DARK_GRAY);
        numFoundLabel.setHorizontalTextPosition(SwingConstants.LEFT);
        numFoundLabel.setBorder(new BevelBorder(BevelBorder.LOWERED));

        caseSensitiveCB.setFont(caseSensitiveCB.getFont().deriveFont(9.0f));
        startsWithCB.setFont(startsWithCB.getFont().deriveFont(9.0f));
        numFoundLabel.setFont(numFoundLabel.getFont().deriveFont(10.0f));

        // Transparent check boxes let the dark gray background of cbPanel show behind their white
        // text.
        caseSensitiveCB.setOpaque(false);
        startsWithCB.setOpaque(false);

        caseSensitiveCB.setForeground(Color.WHITE);
        startsWithCB.setForeground(Color.WHITE);

        caseSensitiveCB.setToolTipText("Make the search case-sensitive");
        startsWithCB.setToolTipText("When checked, the text must begin with the search term (otherwise it must just contain it)");
        startsWithCB.setHorizontalAlignment(SwingConstants.CENTER);
        caseSensitiveCB.setHorizontalAlignment(SwingConstants.CENTER);

        JPanel cbPanel = new JPanel(new GridLayout(1, 2));
        cbPanel.putClientProperty("substancelaf.colorizationFactor", 1.0);
        cbPanel.setBackground(Color.DARK_GRAY);
        cbPanel.add(caseSensitiveCB);
        cbPanel.add(startsWithCB);

        JPanel upperPanel = GuiUtilityMethods.getBasicBoxLayoutPanel();
        upperPanel.add(textBox);
        upperPanel.add(cbPanel);
        upperPanel.setBorder(new LineBorder(Color.DARK_GRAY));

        if (isSingleSelect) {
            // The HTML tooltip is wrapped by wrapTextWithNewLine at width 100, using "<br>" as the
            // break.
            textBox.setToolTipText(GuiUtilityMethods.wrapTextWithNewLine("<html>Enter your search term into this box " +
                "and the matches will be displayed in the box below.  Click on one " +
                "of the entries and the text in the matching row will be displayed " +
                "in <b>bold</b> in the searched table.", 100, "<br>"));
        } else {
            // The guard avoids setSelectionInterval(0, -1) on an empty list. Selecting everything
            // fires the selection listener, so submit starts enabled whenever there is at least
            // one item.
            if (list.getModel().getSize() != 0) {
                list.setSelectionInterval(0, list.getModel().getSize() - 1); // by default select all items in list
            }
            textBox.setToolTipText(GuiUtilityMethods.wrapTextWithNewLine("<html>Enter your search term into this box " +
                "and the matches will be displayed in the box below.  Select one or more " +
                "entries (using 'Ctrl' and 'Shift' for multiple selections) and press the " +
                "submit button to have those entries selected in the underlying table.", 100, "<br>"));
        }

        add(upperPanel, BorderLayout.NORTH);
        add(listScroll, BorderLayout.CENTER);

        // Single-select boxes have no buttons, so the count label takes the bottom slot.
        if (isSingleSelect) {
            add(numFoundLabel, BorderLayout.SOUTH);
        } else {
            // multiple-selection boxes get submit/cancel buttons
            JPanel buttonPanel = new JPanel(new GridLayout(1, 2));
            buttonPanel.add(submitButton);
            buttonPanel.add(cancelButton);
            
            // the label sits above the button panel
            JPanel outerButtonPanel = new JPanel(new BorderLayout());
            outerButtonPanel.add(buttonPanel, BorderLayout.CENTER);
            outerButtonPanel.add(numFoundLabel, BorderLayout.NORTH);
            
            add(outerButtonPanel, BorderLayout.SOUTH);
        }
    }

    @Override
    public void requestFocus() {
        // Focus requests on the panel go to the text box so typing can start at once.
        textBox.requestFocus();
    }

    private List<T> getCurrentlySelected() {
        List<T> selected = new ArrayList<T>();
        // Values come back in increasing index order, so the result follows the display order. The
        // cast to T is unchecked.
        Object[] objs = list.getSelectedValues();
        for (int i=0; i < objs.length; i++) {
            selected.add((T)objs[i]);
        }
        return selected;
    }

    private void updateTextRibbon() {
        // For example, 0 shows " No matches...", 1 shows " Matched 1 item" and 12 shows " Matched
        // 12 items".
        int numFound = currentModel.getSize();
        if (numFound == 0)
            numFoundLabel.setText(" No matches...");
        else {
            if (numFound == 1) {
                numFoundLabel.setText(" Matched 1 item");
            } else {
                numFoundLabel.setText(" Matched " + numFound + " items");
            }
        }
    }

    public T getSelectedItem() {
        List<T> selectedItems = getCurrentlySelected();
        // Returns null both for no selection and for two or more selected items, so multi-select
        // callers need getSelectedItems.
        if (selectedItems.size() == 1) {
            return selectedItems.get(0);
        } else {
            return null;
        }
    }
    
    public List<T> getSelectedItems() {
        // Each call builds a new list that is independent of the JList selection.
        return getCurrentlySelected();
    }

    private void updateList() {
        String text = textBox.getText();

        // The selection is captured before setModel, which clears it in JList. Set membership
        // relies on the elements' equals and hashCode.
        Set<T> oldItems = new HashSet<T>(getCurrentlySelected());
        // Empty text shows the full private list without building a regex.
        if (text.isEmpty()) {
            currentModel = new SearchModel(sortedObjects);
        } else {
            List<T> matches = getMatches(textBox.getText());
            currentModel = new SearchModel(matches);
        }

        list.setModel(currentModel);
        List<T> newSelectedItems = new ArrayList<T>();
        List<Integer> indices = new ArrayList<Integer>();
        // Example: if "x" and "z" were selected and the new model is [x, y], index 0 is selected
        // again and "z" is dropped because it is no longer shown.
        for (int i = 0; i < currentModel.getSize(); i++) {
            if (oldItems.contains(currentModel.getElementAt(i))) {
                indices.add(i);
                newSelectedItems.add((T)currentModel.getElementAt(i));
            }
        }

        if (!indices.isEmpty()) {
            int[] ia = new int[indices.size()];
            for (int i = 0; i < ia.length; i++) {
                ia[i] = indices.get(i);
            }
            list.setSelectedIndices(ia);
        }
        
        if (!isSingleSelect) {
            // Sets the button state again after the model swap, disabling it when no selected item
            // survived the filter.
            submitButton.setEnabled(!getCurrentlySelected().isEmpty());
        }

        // The count reflects the new model's size, not the number of selected items.
        updateTextRibbon();
    }


    // returns matches in the order of the sorted objects
    private List<T> getMatches(String search) {

        List<T> matches = new ArrayList<T>();

        // "(?i)" makes the match ignore ASCII case, and "^" anchors it at the start of the text.
        // Pattern.quote turns the search into a literal, so regex characters such as "(" never
        // fail to compile.
        String prefix = "";
        if (!caseSensitiveCB.isSelected()) {
            prefix += "(?i)";
        }
        if (startsWithCB.isSelected()) {
            prefix += "^";
        }
        Pattern p = Pattern.compile(prefix + Pattern.quote(search));

        for (T object : sortedObjects) {
            // find() accepts a match anywhere unless "^" anchors it. Example with search "ab" over
            // "Abc" and "cab": the defaults keep both, Starts with keeps "Abc", and adding
            // Case-sensitive keeps neither. A null element throws on toString.
            if (p.matcher(object.toString()).find()) {
                matches.add(object);
            }
        }

        return matches;
    }
    

    // fixed list model over a list; data listeners are ignored
    private class SearchModel implements ListModel {

        /**
         * The list is held by reference. It is either the private copy or the fresh list from
         * getMatches, and neither is modified afterwards.
         */
        private final List<T> objects;

        public SearchModel(List<T> objects) {
            this.objects = objects;
        }

        /**
         * Listeners are dropped because the contents never change. Updates happen by giving the
         * list a whole new model.
         */
        @Override
        public void addListDataListener(ListDataListener l) {
            // do nothing
        }

        @Override
        public Object getElementAt(int index) {
            // An index outside the list throws IndexOutOfBoundsException.
            return objects.get(index);
        }

        @Override
        public int getSize() {
            return objects.size();
        }

        @Override
        public void removeListDataListener(ListDataListener l) {
            // do nothing
        }
    }

    // sets the tooltip of cells whose value is ToolTipped
    private class TooltippedRenderer extends SubstanceDefaultListCellRenderer {

        @Override
        public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
            
            // The Substance renderer supplies the text and selection colors, and this only adds a
            // tooltip.
            Component c = super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);

            // Values that are not ToolTipped get no tooltip set here.
            if (value instanceof ToolTipped && c instanceof JComponent) {
                ((JComponent) c).setToolTipText(((ToolTipped) value).getToolTip());
            }

            return c;
        }
    }

    @Override
    public void changedUpdate(DocumentEvent e) {
        // Every document change, including a deletion that empties the field, refilters the list.
        updateList();
    }

    @Override
    public void insertUpdate(DocumentEvent e) {
        updateList();
    }

    @Override
    public void removeUpdate(DocumentEvent e) {
        updateList();
    }
}
