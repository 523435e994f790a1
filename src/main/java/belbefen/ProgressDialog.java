/*
 * A Swing panel that shows a scrolling black text log above a progress bar, with one button that
 * acts as cancel while the task runs and as close once it is finished. Worker threads report
 * through setProgress, setCurrent and setFinished, which move onto the event dispatch thread
 * before touching any widget. The newest message is kept in lastLine and earlier ones pile up in
 * sb, and updateText joins them for display. The button's icon decides whether a click notifies
 * cancel listeners or close listeners, and setFinished swaps that icon and enables the button.
 */
package belbefen;

import gui.interfaces.CancelListener;
import gui.interfaces.DialogCloseListener;
import gui.interfaces.ProgressReporter;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.lang.reflect.InvocationTargetException;
import java.util.HashSet;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.AbstractAction;
import javax.swing.ActionMap;
import javax.swing.InputMap;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;

import settings.StaticSettings;

import utilities.gui.GuiUtilityMethods;

/**
 * Progress Dialog for use as a general progress reporter
 * Not specific to any particular task
 */
public class ProgressDialog extends JPanel implements ProgressReporter {
    private final JTextArea taskOutput;
    private final JProgressBar progressBar;
    private final JButton closeButton;
    private final boolean showCancelButton;
    /**
     * Sub-range of the 0 to 100 bar into which incoming progress values are scaled. They are
     * volatile because updateRange may run on any thread while the conversion runs on the event
     * dispatch thread.
     */
    private volatile int lowerRange = 0;
    private volatile int upperRange = 100;

    private Set<DialogCloseListener> dialogCloseListeners = new HashSet<>();
    private Set<CancelListener> dialogCancelListeners = new HashSet<>();

    /**
     * Holds every earlier message, joined by newlines. Each new message first pushes the old
     * lastLine in here when append is true; when append is false, the old lastLine is simply
     * replaced.
     */
    StringBuffer sb = new StringBuffer();
    String lastLine = null;
    boolean append = true;
    private final boolean indeterminate;
    /**
     * Maximum of the bar. setCurrent caps values at it and setFinished fills the bar to it.
     */
    int total = 100;
    private int current = 0;

    public ProgressDialog(boolean indeterminate, boolean includeCancelButton) {
        super();
        taskOutput = new JTextArea();
        this.indeterminate = indeterminate;
        this.showCancelButton = includeCancelButton;
        progressBar = new JProgressBar(0, total);

        // Starting with ICON_NO is what makes a click mean cancel until setFinished swaps the
        // icon.
        closeButton = new JButton(StaticSettings.ICON_NO);
        init();
    }

    public int getTotal() {
        return total;
    }

    private void init() {
        if (indeterminate) {
            progressBar.setIndeterminate(true);
        } else {
            progressBar.setValue(current);

        }

        taskOutput.setLineWrap(true);
        taskOutput.setWrapStyleWord(true);
        taskOutput.setMargin(new Insets(3, 3, 3, 3));
        taskOutput.setEditable(false);
        taskOutput.setBackground(Color.BLACK);
        taskOutput.putClientProperty("substancelaf.colorizationFactor", 1.0);
        taskOutput.setForeground(Color.WHITE);

        JScrollPane taskScroll = new JScrollPane(taskOutput);

        setLayout(new BorderLayout());

        JPanel mainPanel = new JPanel();
        mainPanel.setLayout(new BorderLayout());
        mainPanel.add(taskScroll, BorderLayout.CENTER);
        mainPanel.add(progressBar, BorderLayout.SOUTH);
        add(mainPanel, BorderLayout.CENTER);

        // Without cancel support the button stays disabled until setFinished. The Enter binding
        // below checks isEnabled, so Enter does nothing until then as well.
        if (!showCancelButton) {
            closeButton.setEnabled(false);
            closeButton.setToolTipText(
                    GuiUtilityMethods.wrapTextWithNewLine("<html>"
                            + "Cancel operation not supported for this task.  When the task is completed, this button will be enabled.", 175, "<br>"));
        } else {
            closeButton.setToolTipText(
                    GuiUtilityMethods.wrapTextWithNewLine("<html>"
                            + "Click to cancel task.  Note that tasks can only be cancelled at certain points, so there may be a significant delay between the cancel request and response.", 100, "<br>"));
        }
        closeButton.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent event) {
                // The icon is compared by identity, so only the exact ICON_NO instance selects the
                // cancel branch.
                if (closeButton.getIcon() == StaticSettings.ICON_NO) {
                    dialogCancelRequest();
                } else {
                    dialogIsClosed();
                }
            }
        });

        // Enter pressed anywhere in the focused window clicks the button, but only while it is
        // enabled.
        InputMap inputMap = getInputMap(WHEN_IN_FOCUSED_WINDOW);
        ActionMap actionMap = getActionMap();
        KeyStroke enterKey = KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0);
        inputMap.put(enterKey, "Click");
        actionMap.put("Click", new AbstractAction() {

            @Override
            public void actionPerformed(ActionEvent e) {
                if (closeButton.isEnabled()) {
                    closeButton.doClick();
                }
            }
        });

        add(closeButton, BorderLayout.SOUTH);

    }

    /**
     * Builds the shown text from sb and lastLine. For example, sb "a\nb" and lastLine "c" give
     * "a\nb\nc", an empty sb gives just "c", and a null lastLine shows sb alone.
     */
    private void updateText() {
        if (lastLine == null) {
            taskOutput.setText(sb.toString());
        } else if (sb.toString().isEmpty()) {
            taskOutput.setText(lastLine);
        } else {
            taskOutput.setText(sb.toString() + "\n" + lastLine);
        }
    }

    public void addDialogCloseListener(DialogCloseListener dcl) {
        dialogCloseListeners.add(dcl);
    }

    public void removeDialogCloseListener(DialogCloseListener dcl) {
        dialogCloseListeners.remove(dcl);
    }

    public void addCancelListener(CancelListener cl) {
        dialogCancelListeners.add(cl);
    }

    public void removeCancelListener(CancelListener cl) {
        dialogCancelListeners.remove(cl);
    }

    /**
     * Listeners run in HashSet iteration order, which is unspecified. A listener added twice is
     * held once.
     */
    private void dialogIsClosed() {
        for (DialogCloseListener dcl : dialogCloseListeners) {
            dcl.dialogIsClosed();
        }
    }

    private void dialogCancelRequest() {
        for (CancelListener cl : dialogCancelListeners) {
            cl.cancelRequested();
        }
    }

    /**
     * Off the event dispatch thread it re-enters itself through invokeAndWait, so the caller
     * blocks until the dialog is updated. If that wait is interrupted or the call throws, it
     * returns with nothing changed.
     */
    public void setFinished(final String message1, final boolean closeImmediately) {
        if (!SwingUtilities.isEventDispatchThread()) {
            try {
                SwingUtilities.invokeAndWait(new Runnable() {

                    @Override
                    public void run() {
                        setFinished(message1, closeImmediately);
                    }
                });
            } catch (InterruptedException e) {
                return;
                //do nothing.  Something has gone wrong with the dialog.
            } catch (InvocationTargetException e) {
                return;
                //do nothing.  Something has gone wrong with the dialog.
            }
        } else {
            // Forces a determinate, full bar even if the task ran as indeterminate.
            progressBar.setIndeterminate(false);
            progressBar.setValue(total);
            String message = message1;
            if (message != null) {
                if (append && lastLine != null) {
                    if (!sb.toString().isEmpty()) {
                        sb.append("\n");
                    }
                    sb.append(lastLine);
                }
                lastLine = message;
                updateText();
            }
            closeButton.setIcon(StaticSettings.ICON_YES);
            closeButton.setEnabled(true);
            closeButton.setToolTipText("Click to close dialog.");
            GuiUtilityMethods.enableCloseOfParentalJDialog(this);
            // The button now holds ICON_YES, so this click takes the close branch and fires the
            // close listeners at once.
            if (closeImmediately) {
                closeButton.doClick();
            }
        }
    }

    /**
     *
     * @param newCurrent - can be null
     */
    public void setCurrent(final String message1, final Integer newCurrent) {
        // With neither a message nor a value there is nothing to show, so it returns before any
        // thread hop.
        if (newCurrent == null && message1 == null) {
            return;
        }
        if (!SwingUtilities.isEventDispatchThread()) {
            try {
                SwingUtilities.invokeAndWait(new Runnable() {

                    @Override
                    public void run() {
                        setCurrent(message1, newCurrent);
                    }
                });
            } catch (InterruptedException e) {
                Logger.getLogger("log").log(Level.SEVERE, "Progress Dialog", e);
                e.printStackTrace();
                return;
                //do nothing.  Something has gone wrong with the dialog.
            } catch (InvocationTargetException e) {
                Logger.getLogger("log").log(Level.SEVERE, "Progress Dialog", e);
                e.printStackTrace();
                return;
                //do nothing.  Something has gone wrong with the dialog.
            }
        } else {
            if (newCurrent != null) {
                // The raw value is first mapped through the current range. The inequality check
                // skips work when the mapped value is unchanged, and the cap keeps current at or
                // below total.
                int value = convertProgressUsingRangeConstraint(newCurrent);
                if (value != current) {
                    current = Math.min(value, total);

                    // While the bar is indeterminate, current is still tracked but not displayed.
                    // It shows once a determinate state returns, which happens only when a later
                    // value differs.
                    if (!progressBar.isIndeterminate()) {
                        progressBar.setValue(current);
                    }
                }
            }
            if (message1 != null) {
                // Same message handling as in setFinished: the old lastLine moves into sb, with a
                // newline separator only when sb is not empty.
                if (append && lastLine != null) {
                    if (!sb.toString().isEmpty()) {
                        sb.append("\n");
                    }
                    sb.append(lastLine);
                }
                lastLine = message1;
                updateText();
            }
        }
    }

    @Override
    public void setProgress(String message, int progress) {
        setCurrent(message, progress);
    }

    @Override
    public void setProgress(String message) {
        setCurrent(message, null);
    }

    @Override
    public void setProgress(int progress) {
        setCurrent(null, progress);
    }

    /**
     * No check that lower is below upper. Only later progress values are affected; the bar's
     * current value is not rescaled.
     */
    @Override
    public void updateRange(int lower, int upper) {
        this.lowerRange = lower;
        this.upperRange = upper;
    }

    /**
     * Uses invokeLater rather than invokeAndWait, so an off-thread caller returns before the
     * change is applied. Later invokeAndWait updates are queued behind it, so the order of changes
     * is kept.
     */
    @Override
    public synchronized void setIndeterminate(final boolean indeterminate) {
        if (!SwingUtilities.isEventDispatchThread()) {
            SwingUtilities.invokeLater(new Runnable() {
                @Override
                public void run() {
                    setIndeterminate(indeterminate);
                }
            });
        } else {
            progressBar.setIndeterminate(indeterminate);
        }
    }

    /**
     * With the default 0 to 100 range the value passes through unclamped. Otherwise it becomes
     * lower plus value percent of the span, rounded and clamped to 0 to 100. For a range of 20 to
     * 60, a value of 50 gives 20 + 0.5 × 40 = 40. For a range of 50 to 100, a value of 150 gives
     * 125, which is clamped to 100.
     */
    private synchronized int convertProgressUsingRangeConstraint(int value) {
        if (lowerRange == 0 && upperRange == 100) {
            return value;
        } else {
            return (int) Math.max(0, Math.min(100, Math.round(lowerRange + ((value / 100.0) * (upperRange - lowerRange)))));
        }
    }

}
