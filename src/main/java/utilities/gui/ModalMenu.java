/*
 * A modal dialog that shows one component and decides on each close attempt, whether from the
 * window button or Escape, if it should hide. It closes when the default close operation is not
 * DO_NOTHING_ON_CLOSE or when a registered override listener allows it. Closing then clears the
 * bottom display text, notifies the closing listeners and drops every listener.
 */
package utilities.gui;

import gui.interfaces.ClosingListener;
import gui.interfaces.ClosingOverrideListener;
import gui.main.BottomDisplay;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JRootPane;
import javax.swing.KeyStroke;

public class ModalMenu extends JDialog {
	private List<ClosingListener> listeners = new ArrayList<ClosingListener>();
	private List<ClosingOverrideListener> override = new ArrayList<ClosingOverrideListener>();
	
	
	public ModalMenu(Frame owner, Component panel, String header, Dimension preferredSize ) {
		super(owner, header, true);
		init(panel,preferredSize);
		addWindowListener(new WindowAdapter() {
			@Override
			public void windowClosing(WindowEvent e) {
				if (overrideDoNothingOnClose() || getDefaultCloseOperation() != DO_NOTHING_ON_CLOSE)
					close();
			}
		});
	}
	/**
	 * Stops at the first listener that allows closing, so later listeners are not asked.
	 */
	private boolean overrideDoNothingOnClose(){
		for (ClosingOverrideListener col : override) 
			if (col.isOkToClose()) return true;
		return false;
	}
	private void close() {
		BottomDisplay.getInstance().setText("");
		for (ClosingListener listener: listeners) listener.isClosing();
		// Both lists are emptied, so a dialog shown again needs its listeners added anew; the
		// dialog is only hidden, not disposed.
		listeners.clear();
		override.clear();
		this.setVisible(false);
	}
	
	private void init(Component panel, Dimension preferredSize) {
		//add the panel.
		JPanel contents = (JPanel) this.getContentPane();
		contents.setLayout(new BorderLayout());
		contents.add(panel,BorderLayout.CENTER);
		if (preferredSize!=null)
			contents.setPreferredSize(preferredSize);
		pack();
		panel.requestFocus();
	}
	
	public void addListener(ClosingListener cl) {listeners.add(cl);}
	public void addListener(ClosingOverrideListener col) {override.add(col);}
	
	// the method below enables the Escape key to close the modal menu
	@Override
	protected JRootPane createRootPane() {
		// JDialog calls this during its own construction, before this class's field initialisers
		// run, so the action reads the listener lists only when Escape is pressed.
		KeyStroke stroke = KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0);
		JRootPane rootPane = new JRootPane();
		rootPane.registerKeyboardAction(new ActionListener() {
			
			@Override
			public void actionPerformed(ActionEvent actionEvent) {
				if (overrideDoNothingOnClose() || getDefaultCloseOperation() != DO_NOTHING_ON_CLOSE)
					close();
			}
		}, stroke, JComponent.WHEN_IN_FOCUSED_WINDOW);
		return rootPane;
	}

}
