/*
 * Runs a CancelableScan on a background thread and shows an indeterminate progress bar with a
 * message until the scan ends. The scanner gets this panel as its CancelRequester and can poll
 * isCancelRequested, which the cancel button sets. Whether the scan finishes or throws, close hops
 * to the event thread, marks the panel ready and closes its frame. Until then isOkToClose reports
 * false, so the closing override keeps the window open while the scan runs.
 */
package gui.menus.components.commonelements;

import gui.interfaces.ClosingOverrideListener;
import gui.menus.workers.CancelRequester;

import io.flatfiles.CancelableScan;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;

import utilities.gui.GuiUtilityMethods;

public class ScannerProgress extends MenuPanel implements CancelRequester, ClosingOverrideListener{

	private final CancelableScan scanner;
	private final JProgressBar progress;
	/**
	 * Volatile because the cancel button writes it on the event thread while the scan thread reads
	 * it.
	 */
	private volatile boolean cancelRequested = false;
	private boolean readyToClose = false;
	
	public ScannerProgress(String text, CancelableScan scanner) {
		super(false, true, false);
		
		this.scanner = scanner;
		progress = new JProgressBar();
		progress.setIndeterminate(true);
		
		initListeners();
		initLayout(text);
		// Starts scanning only after listeners and layout exist, so the cancel button works from
		// the first moment.
		startScan();
	}
	
	private void startScan(){
		Thread t = new Thread(new Runnable(){
			public void run(){
				try{
					scanner.startScan(ScannerProgress.this);	
				}
				catch(IOException e){
					// invokeAndWait shows the error dialog on the event thread and waits, so the
					// message appears before the finally block closes the panel.
					try {
						SwingUtilities.invokeAndWait(new Runnable(){
							public void run(){
								JOptionPane.showMessageDialog(ScannerProgress.this, "ERROR: " + e.getMessage());
								}});
					} catch (Exception e1) {
						Logger.getLogger("log").log(Level.SEVERE, "Scannable failed.", e1);
						e1.printStackTrace();
					}
				}
				finally{
					// Runs on success, on IOException and on any other exception, so the panel
					// never stays open after the scan thread ends.
					close();
				}
			}});
		t.start();
	}
	
	/**
	 * When called from the scan thread it re-posts itself to the event thread, because the Swing
	 * frame must only be closed there.
	 */
	private void close(){
		if (!SwingUtilities.isEventDispatchThread()){
			SwingUtilities.invokeLater(new Runnable(){
				public void run(){
					close();
				}});
			return;
		}
		
		readyToClose = true; 
		GuiUtilityMethods.closeFrame(this);
	}
	
	public boolean isOkToClose() {
		return readyToClose;
	}
	/**
	 * Uses the same flag as isOkToClose: once the scan has finished, nothing is left to show.
	 */
	public boolean noNeedToOpenInDialog() {
		return readyToClose;
	}

	
	private void initListeners(){
		cancelButton.addActionListener(new ActionListener(){
			public void actionPerformed(ActionEvent e) {
				cancelRequested = true;	
			}});
	}
	
	private void initLayout(String text){
		JLabel lbl= new JLabel(text);
	
	
		lbl.setHorizontalAlignment(SwingConstants.CENTER);
		
		JPanel mainPanel = new JPanel(new BorderLayout());	
		mainPanel.add(lbl, BorderLayout.CENTER);
		
		progress.setPreferredSize(new Dimension(125, 20));
		JPanel outer = GuiUtilityMethods.centerAlignUsingBoxLayout(progress);
		outer.setBorder(new EmptyBorder(0, 0, 5, 0));
		
		mainPanel.add(outer, BorderLayout.SOUTH);
		
		add(mainPanel, BorderLayout.CENTER);
	}
	
	
	public boolean isCancelRequested() {
		return cancelRequested;
	}
	
	
}
