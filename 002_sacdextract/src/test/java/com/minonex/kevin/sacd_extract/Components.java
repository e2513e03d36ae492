/*
 * Test helpers that find Swing controls by their text or first item, set them, click them on the
 * event thread and poll for results, giving up after about a minute.
 */
package com.minonex.kevin.sacd_extract;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import javax.swing.AbstractButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.SwingUtilities;

/**
 * Finds and uses controls the way a user does on screen.
 */
class Components {

	/**
	 * Visits children in order, each before its own descendants, and returns the first match in
	 * that order. null means no component matched.
	 */
	static <T extends Component> T find(Container root, Class<T> type, Predicate<T> test) {
		for (Component c : root.getComponents()) {
			if (type.isInstance(c) && test.test(type.cast(c))) {
				return type.cast(c);
			}
			if (c instanceof Container) {
				T found = find((Container) c, type, test);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	static AbstractButton button(Container root, String text) {
		return find(root, AbstractButton.class, b -> text.equals(b.getText()));
	}

	/** The options box whose first item reads this. */
	static JComboBox<?> box(Container root, String firstItem) {
		return find(root, JComboBox.class, c -> String.valueOf(c.getItemAt(0)).equals(firstItem));
	}

	/**
	 * Throws NullPointerException when no box has that first item. A value not in the list leaves
	 * the selection unchanged.
	 */
	static void choose(Container root, String firstItem, String value) {
		JComboBox<?> box = box(root, firstItem);
		for (int i = 0; i < box.getItemCount(); i++) {
			if (box.getItemAt(i).toString().equals(value)) {
				box.setSelectedIndex(i);
			}
		}
	}

	static void check(Container root, String text, boolean selected) {
		find(root, JCheckBox.class, c -> text.equals(c.getText())).setSelected(selected);
	}

	static void click(Container root, String text) throws Exception {
		// Runs the click on the event thread and blocks until it and its listeners finish.
		SwingUtilities.invokeAndWait(() -> button(root, text).doClick());
	}

	static void waitFor(BooleanSupplier condition) throws InterruptedException {
		// Up to 600 tries 100 ms apart. A timeout returns normally, and the caller's assertion
		// then fails.
		for (int i = 0; i < 600 && !condition.getAsBoolean(); i++) {
			Thread.sleep(100);
		}
	}

	/** Waits for the shown dialog with this title. */
	static JDialog dialog(String title) throws InterruptedException {
		// The polling lambda hands the dialog back through this one-slot array, and null comes
		// back on timeout.
		JDialog[] found = new JDialog[1];
		waitFor(() -> {
			for (Window w : Window.getWindows()) {
				if (w instanceof JDialog && w.isShowing() && title.equals(((JDialog) w).getTitle())) {
					found[0] = (JDialog) w;
				}
			}
			return found[0] != null;
		});
		return found[0];
	}

	private Components() {
	}
}
