package gui.menus.components.commonelements;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.KeyStroke;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.PlainDocument;

import settings.DefaultSettings;

import utilities.gui.SoundController;

/**
 * A labelled text area that limits both length and allowed characters, and shows the current count
 * in its tooltip.
 */
public class VerifiedStringTextField extends JPanel {

	private JTextArea textField;
	private JLabel textLabel;
	private final String defaultText;
	private final int maxLength;

	/** A JPanel containing a JLabel and a JTextArea with word wrap on, and document length-checking. */
	public VerifiedStringTextField(String labelText, String startingText, int maxLength) {
		this.maxLength = maxLength;
		this.defaultText = startingText;
		initializePanel(labelText);
	}
	
	public void setTextFieldEnabled(boolean enable){
		textField.setEnabled(enable);
	}

	/**
	 * LabelText is the String displayed to the left of the JTextArea to let the user know what the field contains.
	 */
	private void initializePanel(String labelText) {

		setLayout(new GridBagLayout());
		textField = new JTextArea();
		// The limiting document is installed before setText, so the starting text is also checked.
		// Text that fails is rejected whole and the field starts empty.
		textField.setDocument(new FixedLengthPlainDocument(maxLength));
		textField.setText(defaultText);
		textField.setLineWrap(true); // word wrap


		// Set by hand here because the document listener is only attached below, after the
		// starting text is in.
		updateToolTip();

		JScrollPane textScroll = new JScrollPane(textField);
		// Height grows with capacity. For example, maxLength 1000 gives 1000/200 = 5 rows of 21
		// px, or 105 px.
		int minHeight = maxLength < 100 ? 24 : (int)Math.max(1, Math.floor(maxLength/200))*21;
		textScroll.setMinimumSize(new Dimension(50, minHeight));
		textScroll.setMaximumSize(new Dimension(DefaultSettings.DEFAULT_MAX_MENU_WIDTH, minHeight));
		int prefWidth = DefaultSettings.DEFAULT_MAX_MENU_WIDTH;		
		textScroll.setPreferredSize(new Dimension(prefWidth, minHeight));



		textField.getDocument().addDocumentListener(new DocumentListener(){
			@Override
			public void changedUpdate(DocumentEvent e) {
				updateToolTip();
			}

			@Override
			public void insertUpdate(DocumentEvent e) {
				updateToolTip();
			}

			@Override
			public void removeUpdate(DocumentEvent e) {
				updateToolTip();
			}

		});

		// Enter is bound to an action name with no action behind it, so Enter does nothing instead
		// of adding a line break.
		textField.getInputMap(WHEN_FOCUSED).put(KeyStroke.getKeyStroke("ENTER"), "none");

		GridBagConstraints c = new GridBagConstraints();

		int gridPos = 0;

		// Text label
		c.fill = GridBagConstraints.NONE;
		c.anchor = GridBagConstraints.WEST;
		c.gridx = gridPos;
		c.gridy = 0;
		c.weightx = 0.001; // just a tiny weight to help keep this as small as possible.
		c.weighty = 1.0;
		textLabel = new JLabel(labelText);
		add(textLabel, c);

		// Text field
		c.gridx++;
		c.weightx = 1.0;
		c.fill = GridBagConstraints.HORIZONTAL;
		add(textScroll, c);

		setBorder(BorderFactory.createEmptyBorder(3, 3, 3, 3));
	}
	/** Filtered for spaces, alphanumerics, periods, commas, brackets, parentheses, hyphens, apostrophes, and '#' */
	public String getEnteredText(){
		// Leading and trailing spaces are never returned, though the tooltip count includes them.
		return textField.getText().trim();
	}
	/** Filtered for spaces, alphanumerics, periods, commas, brackets, parentheses, hyphens, apostrophes, and '#' */
	public void setCurrentText(String s){
		// Goes through the same checks, so a string that is too long or has a disallowed character
		// leaves the field empty.
		textField.setText(s);
	}
	public void updateToolTip(){
		textField.setToolTipText(textField.getText().length() + " of " + maxLength + " allowed characters.");
	}

	/** non-public classes/methods ====================================================================================================================== */

	/** Allows only the amount of text specified as maxLength to be typed into a TextArea. Also, filters
	 *  for only spaces, alphanumerics, periods, commas, brackets, parentheses, hyphens, apostrophes, and '#'.
	 */
	@SuppressWarnings("serial")
	private class FixedLengthPlainDocument extends PlainDocument {

		private int maxLength;
		/**
		 * The pattern is anchored at both ends, so every character of an insert must be allowed.
		 * \w also admits underscore. An empty insert matches.
		 */
		Pattern spacesAndAlphanumerics =  Pattern.compile("^[.'\\-\\(\\)\\[\\], \\w#]*\\z"); // only alphanumerics, spaces, and period, ', -, (), [], comma, and #

		public FixedLengthPlainDocument(int maxLength) {
			super();
			this.maxLength = maxLength;
		}

		@Override
		public void insertString(int offset, String text, AttributeSet attributes) throws BadLocationException {

			Matcher matcher = spacesAndAlphanumerics.matcher(text);
			if (!matcher.find()){
				SoundController.getInstance().playBloop();
				return;
			} 
			else	if(getLength() + text.length() > maxLength){
				SoundController.getInstance().playBloop();
				return;
			} else {
				super.insertString(offset, text, attributes);
			}
		}
	}

	@Override
	public void requestFocus() {
		textField.requestFocus();
	}
	public JTextArea getTextField() {
		return textField;
	}
	public JLabel getTextLabel() {
		return textLabel;
	}
}
