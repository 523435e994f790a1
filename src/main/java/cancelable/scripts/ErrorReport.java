/*
 * Collects three kinds of messages raised during a run (errors, informational notes and yes/no
 * questions) and presents them with Swing dialogs or as plain text. Scripts add to it while they
 * work. Callers can merge several reports with addMessages and then show them, or ask the queries
 * one by one and stop at the first refusal.
 */
package cancelable.scripts;

import java.awt.Component;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import utilities.gui.GuiUtilityMethods;

public class ErrorReport {

    /**
     * The lists are public and are also returned directly by the protected getters, so any code
     * holding the report can change them.
     */
    public List<String> infoMessages = new ArrayList<String>();
    public List<String> errorMessages = new ArrayList<String>();
    public List<String> yesNoQueries = new ArrayList<String>();

    public void addErrorMessage(String errorIfMultipleArePossibleDoNoAddNewLine) {
        errorMessages.add(errorIfMultipleArePossibleDoNoAddNewLine);
    }

    public void addYesNoQuery(String queryWithNewLineIfWrappingNeeded) {
        yesNoQueries.add(queryWithNewLineIfWrappingNeeded);
    }

    public int getInfoCount() {
        return infoMessages.size();
    }

    public int getErrorCount() {
        return errorMessages.size();
    }

    public int getYesNoQueryCount() {
        return yesNoQueries.size();
    }

    /**
     * @param c -the parent component
     * @return true if all queries are accepted (clicked Proceed), otherwise false
     */
    public boolean makeYesNoQueriesReturnTrueIfOK(Component c) {
        // Queries are asked in insertion order as modal dialogs, and asking stops at the first
        // refusal. An empty list returns true.
        for (String query : yesNoQueries) {
            // Modal dialog
            String[] options = {"Proceed", "Cancel"};
            final int n = JOptionPane.showOptionDialog(c,
                    query,
                    "",
                    JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE,
                    null,
                    options,
                    options[0]);
            // Index 0 is "Proceed". Cancel or closing the dialog returns a different value.
            if (n != 0) { // Cancel was chosen or the dialog was closed
                return false;
            }
        }
        return true;
    }

    public void showInfoMessages(Component c) {
        int num = getInfoCount();
        if (num == 0) {
            return;
        }
        // A single message is wrapped at 100 characters. Several messages are shown together as
        // one HTML bulleted list.
        if (num == 1) {
            String info = infoMessages.get(0);
            info = GuiUtilityMethods.wrapTextWithNewLine(info, 100, "\n");
            JOptionPane.showMessageDialog(c, info, "Error", JOptionPane.INFORMATION_MESSAGE);
            return;
        }
        String infoMessage = "<html><b>Errors:<ul>";
        for (String info : infoMessages) {
            infoMessage += "<li>" + info;
        }
        JOptionPane.showMessageDialog(c, infoMessage, "", JOptionPane.INFORMATION_MESSAGE);

    }

    public void showErrorMessages(final Component c) {
        // Swing dialogs must be shown on the event dispatch thread, so a call from another thread
        // re-runs this method there and blocks until the dialog is dismissed. An interrupt or a
        // failure inside the dialog is logged and nothing more is shown.
        if (!SwingUtilities.isEventDispatchThread()) {
            try {
                SwingUtilities.invokeAndWait(new Runnable() {
                    @Override
                    public void run() {
                        showErrorMessages(c);
                    }
                });
                return;
            } catch (InterruptedException e) {
                Logger.getLogger("log").log(java.util.logging.Level.SEVERE, "unable to show error report", e);
                return;
            } catch (InvocationTargetException e) {
                Logger.getLogger("log").log(java.util.logging.Level.SEVERE, "unable to show error report", e);
                return;
            }
        }
        // A report with no errors shows no dialog.
        int numErrors = getErrorCount();
        if (numErrors == 0) {
            return;
        }
        // One error is wrapped at 100 characters. Several are combined into one HTML list in a
        // single dialog.
        if (numErrors == 1) {
            String error = errorMessages.get(0);
            error = GuiUtilityMethods.wrapTextWithNewLine(error, 100, "\n");
            JOptionPane.showMessageDialog(c, error, "Error", JOptionPane.ERROR_MESSAGE);
            return;
        }
        String errMessage = "<html><b>Errors:<ul>";
        for (String error : errorMessages) {
            errMessage += "<li>" + error;
        }
        JOptionPane.showMessageDialog(c, errMessage, "Error", JOptionPane.ERROR_MESSAGE);
    }

    /**
     * @return a string version of the error messages, non-HTML format
     */
    public String getErrorMessageNotHtml() {
        // Returns an empty string when there are no errors, and the message unchanged when there
        // is exactly one.
        int numErrors = getErrorCount();
        if (numErrors == 0) {
            return "";
        }
        if (numErrors == 1) {
            return errorMessages.get(0);
        }
        String errMessage = "";
        int count = 0;
        for (String error : errorMessages) {
            // The separator goes before every message except the first, so ["a", "b", "c"] becomes
            // "a; b; c".
            if (++count > 1) {
                errMessage += "; ";
            }
            errMessage += error;
        }
        return errMessage;
    }

    /**
     * Adds all error messages, yesno queries and info from the input
     */
    public void addMessages(ErrorReport other) {
        // Appends the other report's entries after this report's own, keeping their order within
        // each list.
        errorMessages.addAll(other.getErrorMessages());
        yesNoQueries.addAll(other.getYesNoQueries());
        infoMessages.addAll(other.getInfoMessages());
    }

    protected List<String> getInfoMessages() {
        return infoMessages;
    }

    protected List<String> getErrorMessages() {
        return errorMessages;
    }

    protected List<String> getYesNoQueries() {
        return yesNoQueries;
    }
}
