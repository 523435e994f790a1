/*
 * A panel for typing a settings file name, with a list of the existing names below it when any are
 * given. Each change to the text clears the list selection, enables submit only for non-empty
 * text, and selects the list entry equal to the text. Selecting an entry copies it into the text
 * field. The submit button, Enter or a double-click sets the submitted flag and calls
 * GuiUtilityMethods.closeFrame on this panel. Callers read entrySubmitted() and getEnteredText()
 * afterwards; cancel leaves the flag false and the text empty.
 */
package gui.menus.components.commonelements;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;
import javax.swing.border.LineBorder;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import settings.StaticSettings;

import utilities.gui.GuiUtilityMethods;
import utilities.gui.SoundController;

public class EnterSettingsBox extends JPanel implements DocumentListener {

	private final JTextField textBox;
	private final JList list;
	private final JButton submitButton, cancelButton;
	/**
	 * Set only by the submit button or a list double-click; cancel never touches it.
	 */
	private boolean entrySubmitted = false;
	/**
	 * List model indices equal array indices because the model is filled in array order, and the
	 * selection listener and update() rely on that.
	 */
	private final String[] sortedStrings;
	private DefaultListModel listModel;

	public EnterSettingsBox(String[] sortedStrings, String optionalStartString) {
		this.sortedStrings = sortedStrings;
		textBox = new JTextField();
		list = new JList<String>();
		listModel = new DefaultListModel<String>();
		for (int i = 0; i < sortedStrings.length; i++) {
			listModel.addElement(sortedStrings[i]);
		}
		list.setModel(listModel);
		list.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		submitButton = new JButton(StaticSettings.ICON_YES);
		// Stays disabled until update() sees non-empty text.
		submitButton.setEnabled(false);
		cancelButton = new JButton(StaticSettings.ICON_NO);
		submitButton.setToolTipText("Save using entered file name.");
		cancelButton.setToolTipText("Close without saving.");
		// Listeners are attached before the start string is set, so setting it runs update(),
		// which enables submit and selects a matching name.
		initListeners();
		initLayout();
		if (optionalStartString != null) {
			textBox.setText(optionalStartString);
		}

	}

	public boolean entrySubmitted() {
		return entrySubmitted;
	}

	public String getEnteredText() {
		return textBox.getText();
	}

	private void initListeners() {
		textBox.getDocument().addDocumentListener(this);
		// Enter anywhere in the focused window submits, but only while the button is enabled, so
		// an empty name is never submitted this way.
		registerKeyboardAction(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent actionEvent) {
				if (submitButton.isEnabled()) {
					submitButton.doClick();
				}
			}
		}, KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), JComponent.WHEN_IN_FOCUSED_WINDOW);
		submitButton.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent e) {
				SoundController.getInstance().playClick1();
				entrySubmitted = true;
				GuiUtilityMethods.closeFrame(EnterSettingsBox.this);
			}
		});
		cancelButton.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent e) {
				// Emptying the text makes getEnteredText() return an empty string after a cancel.
				list.clearSelection();
				textBox.setText("");
				GuiUtilityMethods.closeFrame(EnterSettingsBox.this);
			}
		});
		list.addListSelectionListener(new ListSelectionListener() {

			@Override
			public void valueChanged(ListSelectionEvent e) {
				int i = list.getSelectedIndex();
				// The index is -1 whenever the selection is cleared, as update() does on every
				// text change.
				if (i == -1) {
					return;
				}
				// update() runs inside a document event and can select an entry, which calls back
				// here. Without this check, setText would change the document during its own
				// notification, and a Swing document refuses that with an IllegalStateException.
				if (!textBox.getText().equals(sortedStrings[i])) {
					textBox.setText(sortedStrings[i]);
				}
				textBox.requestFocus();
			}
		});
		list.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent e) {
				int index = list.locationToIndex(e.getPoint());
				list.ensureIndexIsVisible(index);
				// The submitted name comes from the current selection, not the clicked index; the
				// first click of a double-click has already selected the entry.
				String txt = getCurrentlySelected();
				if (txt == null) {
					return;
				}
				if (e.getClickCount() > 1) {
					SoundController.getInstance().playClick1();
					textBox.setText(txt);
					entrySubmitted = true;
					GuiUtilityMethods.closeFrame(EnterSettingsBox.this);
				}
			}
		});
	}

	private void initLayout() {
		setLayout(new BorderLayout());
		textBox.setBorder(GuiUtilityMethods.getSimpleTitledBorder("Enter file name"));
		textBox.setToolTipText("Enter a name for your settings file");
		JScrollPane listScroll = new JScrollPane(list);
		listScroll.setBorder(GuiUtilityMethods.getSimpleTitledBorder("Quick-select of existing names"));
		listScroll.setToolTipText(
				GuiUtilityMethods.wrapTextWithNewLine(
						"<html>This list of existing settings names is offered for convenience.  Click to fill the text box with the name, double-click to " +
								"select the name (you will then be asked if you wish to overwrite the file).", 100, "<br>"));
		JPanel upperPanel = GuiUtilityMethods.getBasicBoxLayoutPanel();
		upperPanel.add(textBox);
		upperPanel.setBorder(new LineBorder(Color.DARK_GRAY));
		JPanel buttonPanel = new JPanel(new GridLayout(1, 2));
		buttonPanel.add(submitButton);
		buttonPanel.add(cancelButton);
		JPanel outerButtonPanel = new JPanel(new BorderLayout());
		outerButtonPanel.add(buttonPanel, BorderLayout.CENTER);
		// With no existing names the list is left out and the text field takes the centre.
		if (sortedStrings.length == 0) {
			add(upperPanel, BorderLayout.CENTER);
			add(outerButtonPanel, BorderLayout.SOUTH);
		} else {
			add(upperPanel, BorderLayout.NORTH);
			add(listScroll, BorderLayout.CENTER);
			add(outerButtonPanel, BorderLayout.SOUTH);
		}
	}

	/**
	 * Focus requests on the panel go to the text field.
	 */
	@Override
	public void requestFocus() {
		textBox.requestFocus();
	}

	private String getCurrentlySelected() {
		Object[] objs = list.getSelectedValues();
		if (objs.length == 1) {
			return (String) objs[0];
		}
		return null;
	}

	/**
	 * For example, with names {"a", "b"}: typing "b" enables submit and selects index 1. Typing
	 * "bc" then clears the selection, finds no match, and leaves submit enabled.
	 */
	private void update() {
		String txt = textBox.getText();
		list.clearSelection();
		submitButton.setEnabled(txt != null && !txt.isEmpty());
		for (int i = 0; i < sortedStrings.length; i++) {
			if (sortedStrings[i].equals(txt)) {
				list.setSelectedIndex(i);
				return;
			}
		}
	}

	/**
	 * All three document events funnel into update(), so insertions, removals and attribute
	 * changes are handled alike.
	 */
	@Override
	public void changedUpdate(DocumentEvent e) {
		update();
	}

	@Override
	public void insertUpdate(DocumentEvent e) {
		update();
	}

	@Override
	public void removeUpdate(DocumentEvent e) {
		update();
	}

}
