package gui.menus.components.commonelements;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JPanel;

import utilities.gui.GuiUtilityMethods;

/**
 * Wraps an arbitrary panel, and provides a Submit, Cancel button at the
 * bottom.
 *
 */
public class MenuPanelWrapper extends MenuPanel {

    /**
     * This is set only by submit. It stays false on cancel or if the window is closed any other
     * way.
     */
    boolean wasSubmitted = false;

    public MenuPanelWrapper(JPanel menuToWrap) {
        super(true, true, false);

        initListeners();

        initLayout(menuToWrap);
    }

    /**
     * Initializes listeners.
     */
    private void initListeners() {
        cancelButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent event) {
                GuiUtilityMethods.closeFrame(MenuPanelWrapper.this);
            }
        });

        submitButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent event) {
                // The flag is set before the frame closes, so code that runs on close already sees
                // true.
                wasSubmitted = true;

                GuiUtilityMethods.closeFrame(MenuPanelWrapper.this);
            }
        });
    }

    /**
     * Initializes the layout of the panel.
     */
    private void initLayout(JPanel panel) {
        JPanel outer = GuiUtilityMethods.getBasicBoxLayoutPanel();
        outer.add(panel);
        GuiUtilityMethods.addGreedySpacer(outer);

        add(outer, BorderLayout.CENTER);
    }

    /**
     * An accessor indicating whether this panel was submitted (i.e. the
     * "submit" button was clicked).
     *
     * @return "true" if this panel was submitted.
     */
    public boolean wasSubmitted() {
        return this.wasSubmitted;
    }

}
