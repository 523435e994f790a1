/*
 * Swing panel that runs a CancelableRunnable on its own background thread, shows a wrapped text
 * label and a progress bar, and closes its frame when the run ends. The panel is handed to the
 * runnable both as its cancel requester and as its progress reporter. The cancel button and
 * cancelRequested set a volatile flag that the runnable polls, and progress calls from any thread
 * are re-posted onto the event dispatch thread. An optional range set by updateRange maps the
 * runnable's 0–100 values into a sub-band of the bar.
 */
package cancelable.scripts;

import gui.interfaces.CancelListener;
import gui.interfaces.CancelableRunnable;
import gui.interfaces.ClosingOverrideListener;
import gui.interfaces.ProgressReporter;
import gui.menus.components.commonelements.MenuPanel;
import gui.menus.workers.CancelRequester;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.border.LineBorder;

import utilities.gui.GuiUtilityMethods;

@SuppressWarnings("serial")
public class CancelableProgress extends MenuPanel implements CancelRequester, CancelListener, ClosingOverrideListener, ProgressReporter {

    private final JTextArea label;
    private final JProgressBar progress;
    /**
     * Written by the cancel button on the event thread and read by the worker thread, hence
     * volatile.
     */
    private volatile boolean cancelRequested = false;
    /**
     * Sub-band of the bar that reported 0–100 values are mapped into; the default 0..100 leaves
     * values untouched.
     */
    private volatile int lowerRange = 0;
    private volatile int upperRange = 100;
    /**
     * Becomes true only once the run has ended, and gates both isOkToClose and
     * noNeedToOpenInDialog.
     */
    private boolean readyToClose = false;

    public CancelableProgress(String text, final CancelableRunnable runnable) {
        super(false, true, false);
        progress = new JProgressBar();
        progress.setMinimum(0);
        progress.setMaximum(100);
        label = new JTextArea(processText(text));        
        // Bar mode is taken from the runnable before it starts; the runnable can still switch it
        // later through setIndeterminate.
        progress.setIndeterminate(runnable.isIndeterminateProgress());
        initListeners();
        initLayout(text);
        // The worker starts from the constructor, so the runnable may already be reporting
        // progress before the panel is shown; those calls queue on the event thread.
        start(runnable);
    }
    
    private String processText(String txt) {
        return GuiUtilityMethods.wrapTextWithNewLine(txt, 80, "\n  ");
    }


    public void start(final CancelableRunnable runnable) {
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    runnable.run(CancelableProgress.this, CancelableProgress.this);
                } catch (final Exception e) {
                    try {
                        SwingUtilities.invokeAndWait(new Runnable() {
                            @Override
                            public void run() {
                                JOptionPane.showMessageDialog(CancelableProgress.this, "ERROR: " + e.getMessage());
                            }
                        });
                    } catch (Exception e1) {
                        Logger.getLogger("log").log(Level.SEVERE, "Cancelable Run failed.", e1);
                        e1.printStackTrace();
                    }
                } finally {
                    // Runs on success, failure and cancellation alike, and the flag lets
                    // isOkToClose accept the close that follows.
                    readyToClose = true;
                    close();
                }
            }
        });
        t.start();
    }
    
    private void close() {
        // Closing the frame touches Swing, so off the event thread the method reposts itself and
        // performs the close when the event thread runs it.
        if (SwingUtilities.isEventDispatchThread()) {
            readyToClose = true;
            GuiUtilityMethods.closeFrame(this);
        } else {
            SwingUtilities.invokeLater(new Runnable() {

                @Override
                public void run() {
                    close();
                }
                
            });            
        }
    }

    private void initListeners() {
        cancelButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                cancelRequested = true;
            }
        });
    }

    private void initLayout(String text) {

        label.setBorder(new EmptyBorder(1, 3, 1, 3));
        JPanel labelWrap = new JPanel(new BorderLayout());
        labelWrap.add(label, BorderLayout.CENTER);
        labelWrap.setBorder(new CompoundBorder(new EmptyBorder(4, 4, 4, 4),
                new LineBorder(label.getBackground().darker())));

        JPanel mainPanel = new JPanel(new BorderLayout());
        mainPanel.add(labelWrap, BorderLayout.CENTER);

        progress.setPreferredSize(new Dimension(150, 20));
        progress.setBorder(new EmptyBorder(0, 0, 6, 0));
        JPanel outer = GuiUtilityMethods.centerAlignUsingBoxLayout(progress);

        mainPanel.add(outer, BorderLayout.SOUTH);
        this.add(mainPanel, BorderLayout.CENTER);
    }

    @Override
    public boolean isOkToClose() {
        return this.readyToClose;
    }

    @Override
    public boolean noNeedToOpenInDialog() {
        return readyToClose;
    }

    @Override
    public boolean isCancelRequested() {
        return cancelRequested;
    }

    @Override
    public void cancelRequested() {
        this.cancelRequested = true;
    }

    @Override
    public synchronized void setProgress(final String text, final int value0to100) {
        // Off the event thread the update is queued as a later call of this same method and the
        // caller returns at once; the queued call then takes the branch below.
        if (!SwingUtilities.isEventDispatchThread()) {
            SwingUtilities.invokeLater(new Runnable() {
                @Override
                public void run() {
                    CancelableProgress.this.setProgress(text, value0to100);
                }
            });
            return;
        }
        int val = convertProgressUsingRangeConstraint(value0to100);
        // Setting the bar only on change avoids repaints when repeated calls map to the same
        // value.
        if (val != progress.getValue()) {
        	progress.setValue(val);
        }
        label.setText(processText(text));
    }
    
    @Override
    public synchronized void setProgress(final String text) {
        if (!SwingUtilities.isEventDispatchThread()) {
            SwingUtilities.invokeLater(new Runnable() {
                @Override
                public void run() {
                	CancelableProgress.this.setProgress(text);
                }
            });
            return;
        }
        label.setText(processText(text));
    }

    @Override
    public synchronized void setProgress(final int value0to100) {
        if (!SwingUtilities.isEventDispatchThread()) {
            SwingUtilities.invokeLater(new Runnable() {
                @Override
                public void run() {
                    CancelableProgress.this.setProgress(value0to100);
                }
            });
            return;
        }
        
        int val = convertProgressUsingRangeConstraint(value0to100);
        if (val != progress.getValue()) {
            progress.setValue(val);
        }
    }
    
    @Override
    public synchronized void updateRange(int lower, int upper) {
    	lowerRange = lower;
    	upperRange = upper;
    }
    
    private synchronized int convertProgressUsingRangeConstraint(int value) {
    	// The default range returns the value unchanged, without the 0..100 clamp applied in the
    	// other branch.
    	if (lowerRange == 0 && upperRange == 100) {
    		return value;
    	} else {
    		// Scales value into lower..upper and clamps to 0..100; with range 20..60 a reported 50
    		// gives round(20 + 0.5 * 40) = 40, and 100 gives 60.
    		return (int)Math.max(0, Math.min(100, Math.round(lowerRange + ((value / 100.0) * (upperRange - lowerRange)))));
    	}
    }

    @Override
    public synchronized void setIndeterminate(final boolean indeterminate) {
        // Same re-posting onto the event thread as the setProgress methods.
        if (!SwingUtilities.isEventDispatchThread()) {
            SwingUtilities.invokeLater(new Runnable() {
                @Override
                public void run() {
                	CancelableProgress.this.setIndeterminate(indeterminate);
                }
            });
            return;
        }
        progress.setIndeterminate(indeterminate);
    }
    
}
