/*
 * Dialog shell around a SequenceBrowserMenu. The inherited submit button asks the menu to finalize
 * and closes the frame only on success, Enter in the menu triggers the same click, and cancel
 * closes the frame without finalizing.
 */
package plot.browsers.sequence;

import gui.interfaces.UpdateListener;
import gui.menus.components.commonelements.MenuPanel;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import settings.StaticSettings;

import utilities.gui.GuiUtilityMethods;

public class SequenceBrowserShell extends MenuPanel {
  private final SequenceBrowserMenu menu;

  public SequenceBrowserShell(final SequenceBrowserMenu menu) {
    this.menu = menu;

    submitButton.setIcon(StaticSettings.ICON_GO);
    submitButton.setToolTipText("Search for sequence");
    submitButton.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent arg0) {
        // A false result leaves the frame open.
        boolean success = menu.attemptToFinalize();
        if (success) {
          GuiUtilityMethods.closeFrame(SequenceBrowserShell.this);
        }
      }
    });
    menu.addEnterListener(new UpdateListener() {
      @Override
      public void updated(Object o) {
        // doClick runs the submit listener above, so Enter and the button share one path.
        submitButton.doClick();
      }
    });
    cancelButton.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent arg0) {
        GuiUtilityMethods.closeFrame(SequenceBrowserShell.this);
      }
    });

    add(menu, BorderLayout.CENTER);
  }

  @Override
  public void requestFocus() {
    menu.requestFocus();
  }
}
