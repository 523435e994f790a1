/*
 * Builds a paging bar for a DataSearchPanel: start and previous buttons on the left, next and end
 * buttons on the right, and two small stacked labels between them. Each button, when pressed,
 * calls the search panel's getCurrentState with a different set of flags, so the panel itself does
 * the paging. The owner calls updateEnabled to turn each side's buttons on or off, and calls
 * setText or setLoading to change the labels.
 */
package plot.browser.data.big;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;

import settings.StaticSettings;

import utilities.gui.GuiUtilityMethods;

public class PagingPanel extends JPanel {

    private final JButton pageLeftButton;
    private final JButton pageRightButton;
    private final JButton pageStartButton;
    private final JButton pageEndButton;

    private final JLabel lbl1;
    private final JLabel lbl2;
    private final DataSearchPanel dsp;

    /**
     * The buttons and labels must exist before initListeners and initLayout run, because both use
     * these fields.
     */
    public PagingPanel(DataSearchPanel dsp) {
        this.dsp = dsp;
        pageLeftButton = new JButton(GuiUtilityMethods.rescaleIcon(StaticSettings.ICON_PAGE_L, 18, 18));
        pageRightButton = new JButton(GuiUtilityMethods.rescaleIcon(StaticSettings.ICON_PAGE_R, 18, 18));

        pageStartButton = new JButton(GuiUtilityMethods.rescaleIcon(StaticSettings.ICON_PAGE_LL, 18, 18));
        pageEndButton = new JButton(GuiUtilityMethods.rescaleIcon(StaticSettings.ICON_PAGE_RR, 18, 18));

        List<JButton> buttons = new ArrayList<>();
        buttons.add(pageLeftButton);
        buttons.add(pageRightButton);
        buttons.add(pageStartButton);
        buttons.add(pageEndButton);

        for (JButton b : buttons) {
            //remove margins, focus and set size
            b.setPreferredSize(new Dimension(30, 20));
            b.setMargin(new Insets(0, 0, 0, 0));
            b.setFocusable(false);
        }


        setFocusable(false);
        lbl1 = new JLabel("");
        lbl2 = new JLabel("");
        // deriveFont with a float argument changes only the size, giving 9-point labels so that
        // both lines fit beside the buttons.
        lbl1.setFont(lbl1.getFont().deriveFont(9f));
        lbl2.setFont(lbl2.getFont().deriveFont(9f));

        initListeners();
        initSettings();
        initLayout();

    }

    /**
     * Start goes with previous and end goes with next, so one flag controls each side; for
     * example, (false, true) on the first page turns off start and previous.
     */
    public void updateEnabled(boolean enableLeft, boolean enableRight) {
        pageLeftButton.setEnabled(enableLeft);
        pageStartButton.setEnabled(enableLeft);
        pageRightButton.setEnabled(enableRight);
        pageEndButton.setEnabled(enableRight);
    }

    /**
     * Setting the labels to non-opaque stops the pink background left by setLoading from being
     * painted, even though that background colour stays set.
     */
    public void setText(String lbl1txt, String lbl2txt) {
        lbl1.setText(lbl1txt);
        lbl2.setText(lbl2txt);
        lbl1.setOpaque(false);
        lbl2.setOpaque(false);
    }

    /**
     * The labels are made opaque so their pink background shows while loading; setText turns this
     * off again.
     */
    public void setLoading() {
        lbl1.setText("Loading");
        lbl2.setText("Data...");
        lbl1.setOpaque(true);
        lbl2.setOpaque(true);
        lbl1.setBackground(new Color(255, 175, 175));
        lbl2.setBackground(new Color(255, 175, 175));
    }

    private void initListeners() {

        pageLeftButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // The first flag is true for all four buttons, and each button sets a different
                // one of the last four: previous sets the second, next the third, end the fourth
                // and start the fifth.
                dsp.getCurrentState(true, true, false, false, false);
            }
        });
        pageStartButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                dsp.getCurrentState(true, false, false, false, true);
            }
        });
        pageRightButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                dsp.getCurrentState(true, false, true, false, false);
            }
        });
        pageEndButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                dsp.getCurrentState(true, false, false, true, false);
            }
        });
    }

    private void initSettings() {

    }

    /**
     * BorderLayout puts the two button pairs at the edges and gives the label grid the remaining
     * width in the centre.
     */
    private void initLayout() {
        this.setLayout(new BorderLayout());
        JPanel leftButtons = new JPanel(new GridLayout(1, 2));
        leftButtons.add(pageStartButton);
        leftButtons.add(pageLeftButton);
        JPanel rightButtons = new JPanel(new GridLayout(1, 2));
        rightButtons.add(pageRightButton);
        rightButtons.add(pageEndButton);

        JPanel lblGrid = new JPanel(new GridLayout(2, 1));
        lbl1.setHorizontalAlignment(JLabel.CENTER);
        lbl2.setHorizontalAlignment(JLabel.CENTER);
        lblGrid.add(lbl1);
        lblGrid.add(lbl2);


        pageStartButton.setToolTipText("Jump to the first page");
        pageEndButton.setToolTipText("Jump to the last page");
        pageLeftButton.setToolTipText("Move to the previous page (i.e. previous 100 items)");
        pageRightButton.setToolTipText("Move to the next page (i.e. next 100 items)");

        this.add(leftButtons, BorderLayout.WEST);
        this.add(lblGrid, BorderLayout.CENTER);
        this.add(rightButtons, BorderLayout.EAST);


    }
}
