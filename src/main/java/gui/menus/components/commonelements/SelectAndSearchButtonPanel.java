package gui.menus.components.commonelements;

import java.awt.Color;
import java.awt.Font;
import java.awt.GridLayout;

import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.border.BevelBorder;
import javax.swing.border.CompoundBorder;
import javax.swing.border.LineBorder;

/**
 * GridLayout panel containing pre-defined +JButtons+ used to carry out different combinations of selection and search.
 */
public class SelectAndSearchButtonPanel extends JPanel {

    private final JButton searchAndSelectButton;
    private final JButton selectAllButton;
    private final JButton selectNoneButton;

    public SelectAndSearchButtonPanel() {
        // Defaults to showing the search-and-select button.
        this(true);
    }

    public SelectAndSearchButtonPanel(boolean searchAndSelectAvailable) {
        selectAllButton = new JButton("Select all");
        selectNoneButton = new JButton("Select none");
        searchAndSelectButton = new JButton("Search and Select");

        // One 9pt font, derived from the default button font, is shared by all three buttons.
        Font font = selectAllButton.getFont().deriveFont(9f);
        selectAllButton.setFont(font);
        selectNoneButton.setFont(font);
        searchAndSelectButton.setFont(font);
        initLayout(searchAndSelectAvailable);

        selectAllButton.setToolTipText("Select all items in table.");
        selectNoneButton.setToolTipText("Deselect all items in table.");
        searchAndSelectButton.setToolTipText("Search table contents and select one or more items (in addition to current selections)");
    }

    private void initLayout(boolean searchAndSelectActive) {
        // The grid column count must match the number of buttons added below, or the grid leaves
        // an empty cell.
        int numButtons = searchAndSelectActive ? 3 : 2;
        setLayout(new GridLayout(1, numButtons));
        // Left-to-right order is select all, search and select, then select none.
        add(selectAllButton);
        if (searchAndSelectActive) {
            add(searchAndSelectButton);
        }
        else {
            // When unavailable the button is never added to the panel, but it is still built and
            // returned by its getter, so it is disabled to keep it inactive.
            searchAndSelectButton.setEnabled(false);
        }
        add(selectNoneButton);
        setBorder(new CompoundBorder(new LineBorder(Color.BLACK), new BevelBorder(BevelBorder.RAISED)));
    }

    /** @Return    a {@link JButton} for searching the contents of the table and adding selections where
     * there are matches. */
    public JButton getSearchAndSelectButton() {
        return searchAndSelectButton;
    }

    /** @Return    a {@link JButton} which will select all items in the table. */
    public JButton getSelectAllButton() {
        return selectAllButton;
    }

    /** @Return    a {@link JButton} which will deselect all items in the table. */
    public JButton getSelectNoneButton() {
        return selectNoneButton;
    }
}
