package gui.menus.components.commonelements;

import gui.interfaces.ClosingListener;
import gui.main.BottomDisplay;

import java.awt.BorderLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;

import javax.swing.AbstractAction;
import javax.swing.ActionMap;
import javax.swing.Icon;
import javax.swing.InputMap;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.KeyStroke;
import javax.swing.border.BevelBorder;

import settings.StaticSettings;

/**
 * A panel with a section for the menu's main content, an optional bottom
 * ribbon for displaying messages, and submit/cancel buttons (optionally with a
 * center button) on the bottom.
 *
 */
public abstract class MenuPanel extends JPanel implements ClosingListener {

	/** The cancel, submit and optional center buttons on the bottom */
	public final JButton cancelButton, submitButton, optionalCenterButton;

	/** A ribbon for displaying messages. */
	private final JLabel ribbon;

	/**
	 * This shows submit and cancel, with no message ribbon.
	 */
	public MenuPanel() {
		this(true, true, false);
	}

	/**
	 * Basic constructor. All this does initialize general layout and buttons.
	 * Classes should use this constructor and then implement components by
	 * adding them to the top of the menu using appropriate standard layouts,
	 * such as BorderLayout. Will clear the BottomDisplay once this Panel is
	 * constructed.
	 */
	public MenuPanel(boolean showSubmitButton,
	                 boolean showCancelButton,
	                 boolean showMessageRibbon) {
		// Every construction clears the shared BottomDisplay text.
		BottomDisplay.getInstance()
		             .setText("");
		this.cancelButton = new JButton(StaticSettings.ICON_NO);
		this.submitButton = new JButton(StaticSettings.ICON_YES);
		// In this constructor getOptionalCenterButton returns null.
		this.optionalCenterButton = null;

		this.ribbon = new JLabel();
		this.ribbon.setBorder(new BevelBorder(BevelBorder.LOWERED));

		setLayout(new BorderLayout());

		// The grid has one column per visible button. With neither shown there is no button panel,
		// and only the ribbon can appear.
		int buttonNumber = 0;
		if (showSubmitButton) {
			buttonNumber++;
		}
		if (showCancelButton) {
			buttonNumber++;
		}

		if (buttonNumber > 0) {
			JPanel buttonPanel = new JPanel(new GridLayout(1, buttonNumber));
			if (showSubmitButton) {
				buttonPanel.add(this.submitButton);
			}
			if (showCancelButton) {
				buttonPanel.add(this.cancelButton);
			}

			// Here the ribbon sits above the buttons. The three-button constructor places it below
			// them.
			if (showMessageRibbon) {
				JPanel p = new JPanel(new BorderLayout());
				p.add(this.ribbon, BorderLayout.NORTH);
				p.add(buttonPanel, BorderLayout.CENTER);

				add(p, BorderLayout.SOUTH);
			} else {
				add(buttonPanel, BorderLayout.SOUTH);
			}
		} else {
			if (showMessageRibbon) {
				add(this.ribbon, BorderLayout.SOUTH);
			}
		}

		this.submitButton.setToolTipText("Submit");
		this.cancelButton.setToolTipText("Cancel");
	}

	/**
	 * All three buttons always appear, in the order submit, center, cancel.
	 */
	public MenuPanel(Icon centerButtonIcon,
	                 String centerButtonTooltip,
	                 boolean showMessageRibbon) {
		BottomDisplay.getInstance()
		             .setText("");
		this.cancelButton = new JButton(StaticSettings.ICON_NO);
		this.submitButton = new JButton(StaticSettings.ICON_YES);
		this.optionalCenterButton = new JButton(centerButtonIcon);

		this.ribbon = new JLabel();
		this.ribbon.setBorder(new BevelBorder(BevelBorder.LOWERED));

		setLayout(new BorderLayout());

		int buttonNumber = 3;

		JPanel buttonPanel = new JPanel(new GridLayout(1, buttonNumber));
		buttonPanel.add(this.submitButton);
		buttonPanel.add(this.optionalCenterButton);
		buttonPanel.add(this.cancelButton);

		if (showMessageRibbon) {
			JPanel p = new JPanel(new BorderLayout());
			p.add(buttonPanel, BorderLayout.CENTER);
			p.add(this.ribbon, BorderLayout.SOUTH);

			add(p, BorderLayout.SOUTH);
		} else {
			add(buttonPanel, BorderLayout.SOUTH);
		}

		this.submitButton.setToolTipText("Submit");
		this.cancelButton.setToolTipText("Cancel");
		this.optionalCenterButton.setToolTipText(centerButtonTooltip);
	}

	/**
	 * Sets the text for this panel's message ribbon.
	 * 
	 * @param text
	 *            the text to place in the message ribbon.
	 */
	public void setText(String text) {
		// The leading space keeps the text off the bevel border.
		this.ribbon.setText(" " + text);
	}

	@Override
	public void isClosing() {

	}

	public JButton getOptionalCenterButton() {
		return optionalCenterButton;
	}

	/**
	 * Enter anywhere in the focused subtree fires the submit listeners through doClick. This
	 * happens even when the submit button is not shown.
	 */
	public void mapEnterKeystrokeToSubmitButton() {
		InputMap inputMap = getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
		ActionMap actionMap = getActionMap();

		KeyStroke enterSummary = KeyStroke.getKeyStroke(KeyEvent.VK_ENTER,
		                                                0);
		inputMap.put(enterSummary, "enter");
		actionMap.put("enter", new AbstractAction() {
			@Override
			public void actionPerformed(ActionEvent actionEvent) {
				submitButton.doClick();
			}
		});
	}
}
