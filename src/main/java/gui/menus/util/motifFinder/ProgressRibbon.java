/*
 * A lowered-bevel status strip with a text label on the left and a fixed 150-by-20 progress bar
 * pushed to the right by horizontal glue. The constructor fixes the bar's range at 0 to 100 and
 * builds the layout once. Callers then drive the bar through setProgress, setIndeterminate and
 * setProgressEnabled. The percent text is painted only when the bar is enabled and the
 * showPercentText flag is on, so both setters recompute it.
 */
package gui.menus.util.motifFinder;

import java.awt.Color;
import java.awt.Dimension;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.border.BevelBorder;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;

/**
 * A status bar with a text label and a progress bar.
 */
public class ProgressRibbon extends JPanel
{
    private final JProgressBar progress;
    private final JLabel lbl;
    /**
     * Kept separately so the painted-text state can be recomputed whenever the bar is enabled or
     * disabled.
     */
    private boolean showPercentText = true;

    /**
     * Constructor
     */
    public ProgressRibbon()
    {
        progress = new JProgressBar();
        progress.setMinimum(0);
        progress.setMaximum(100);
        lbl = new JLabel();
        lbl.setFont(lbl.getFont().deriveFont(11f));
        progress.setFont(progress.getFont().deriveFont(9f));

        initLayout();
    }

    @Override
    public void setBackground(Color c)
    {
        // make sure substance doesn't tint this background
        putClientProperty("substancelaf.colorizationFactor", 1.0);
        super.setBackground(c);
    }

    public void setLabelForeground(Color c)
    {
        lbl.setForeground(c);
    }

    /**
     * Sets the text
     */
    public void setText(String text)
    {
        lbl.setText(text);
    }

    public void showPercentText(boolean show)
    {
        showPercentText = show;
        // On a disabled bar, turning the text on has no visible effect until
        // setProgressEnabled(true) recomputes it.
        progress.setStringPainted(progress.isEnabled() && showPercentText);
    }

    public void setProgressEnabled(boolean enable)
    {
        if (enable)
        {
            progress.setEnabled(true);
        }
        else
        {
            // Indeterminate mode is cleared and the value reset to 0 before disabling, so a
            // greyed-out bar shows empty.
            progress.setIndeterminate(false);
            progress.setValue(0);
            progress.setEnabled(false);
        }

        progress.setStringPainted(progress.isEnabled() && showPercentText);
    }

    /**
     * Sets the progress. Passing in null or a negative value will make it go into indeterminate mode.
     */
    public void setProgress(Integer val)
    {
        // A non-negative value does not leave indeterminate mode; that needs
        // setIndeterminate(false). Values above 100 are clamped by the bar's range, for example
        // 150 shows as 100.
        if (val == null || val < 0)
            progress.setIndeterminate(true);
        else // Not indeterminate.
            progress.setValue(val);
    }

    /**
     * Initializes the layout
     */
    public void initLayout()
    {
        progress.setMaximumSize(new Dimension(150, 20));
        progress.setPreferredSize(new Dimension(150, 20));

        this.setLayout(new BoxLayout(this, BoxLayout.LINE_AXIS));
        this.add(lbl);
        this.add(Box.createHorizontalGlue());
        this.add(progress);
        // Wraps the bar's current border with 2 pixels of empty space on top.
        progress.setBorder(new CompoundBorder(new EmptyBorder(2, 0, 0, 0), progress.getBorder()));
        this.setBorder(new BevelBorder(BevelBorder.LOWERED));
    }

    public void setIndeterminate(boolean indeterminate)
    {
        progress.setIndeterminate(indeterminate);
    }
}
