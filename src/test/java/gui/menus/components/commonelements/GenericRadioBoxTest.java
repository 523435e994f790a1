/*
 * Checks that clicking one button of a three-item radio box selects that item and tells a
 * registered listener once, with the item's value.
 */
package gui.menus.components.commonelements;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import gui.interfaces.SelectionListener;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.swing.AbstractButton;

import org.junit.Test;

/**
 * The radio box as a person uses it: clicking one of its buttons.
 */
public class GenericRadioBoxTest {

	/** The button of the group whose text is the given one. */
	private static AbstractButton button(GenericRadioBox<String> box, String text) {
		// Matches the group's buttons by their label, because the box builds them from its items.
		for (AbstractButton b : Collections.list(box.getButtonGroup().getElements())) {
			if (b.getText().equals(text)) {
				return b;
			}
		}
		// Throws an AssertionError, which fails the test when no button has that label.
		throw new AssertionError("no button " + text);
	}

	@Test
	public void clickingAButtonSelectsItsItemAndTellsTheListeners() {
		GenericRadioBox<String> box = new GenericRadioBox<String>(Arrays.asList("Plus", "Minus", "Both"));
		final List<String> heard = new ArrayList<String>();
		box.addListener(new SelectionListener<String>() {
			@Override
			public void newSelection(String selection) {
				heard.add(selection);
			}
		});

		button(box, "Minus").doClick();

		assertEquals("Minus", box.getSelectedItem());
		assertTrue(button(box, "Minus").isSelected());
		// The listener heard exactly one selection, so one click is reported once.
		assertEquals(Arrays.asList("Minus"), heard);
	}
}
