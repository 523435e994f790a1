package testutil;

import java.awt.Component;
import java.awt.Container;

/**
 * Finds the parts a window builds, for tests that open the window as the program does and then
 * look inside it.
 */
public final class Components {

	private Components() {
	}

	/** The first component of the given type in the tree under root (depth first), or null. */
	public static <T> T find(Component root, Class<T> type) {
		if (type.isInstance(root)) {
			return type.cast(root);
		}
		if (root instanceof Container) {
			for (Component child : ((Container) root).getComponents()) {
				T found = find(child, type);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}
}
