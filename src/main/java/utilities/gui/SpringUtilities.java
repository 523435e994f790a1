package utilities.gui;

import java.awt.Component;
import java.awt.Container;

import javax.swing.Spring;
import javax.swing.SpringLayout;

/**
 * Lays out the children of a SpringLayout container as a grid.
 */
public class SpringUtilities {

	/**
	 * Places the first rows*cols children of parent (a container using SpringLayout) in a grid,
	 * filled row by row. Each column is as wide as its widest child and each row as tall as its
	 * tallest child, so the grid is no larger than it needs to be. The grid starts at
	 * (initialX, initialY) and has xPad pixels between columns and yPad pixels between rows;
	 * the parent is sized to end where the grid ends.
	 */
	public static void makeCompactGrid(Container parent, int rows, int cols, int initialX, int initialY, int xPad, int yPad) {
		SpringLayout layout = (SpringLayout) parent.getLayout();

		// Columns: every cell of a column gets the column's width and the same x.
		Spring x = Spring.constant(initialX);
		for (int c = 0; c < cols; c++) {
			Spring width = Spring.constant(0);
			for (int r = 0; r < rows; r++) {
				width = Spring.max(width, getConstraints(parent, layout, r, c, cols).getWidth());
			}
			for (int r = 0; r < rows; r++) {
				SpringLayout.Constraints constraints = getConstraints(parent, layout, r, c, cols);
				constraints.setX(x);
				constraints.setWidth(width);
			}
			x = Spring.sum(x, width);
			if (c < cols - 1) x = Spring.sum(x, Spring.constant(xPad));
		}

		// Rows: every cell of a row gets the row's height and the same y.
		Spring y = Spring.constant(initialY);
		for (int r = 0; r < rows; r++) {
			Spring height = Spring.constant(0);
			for (int c = 0; c < cols; c++) {
				height = Spring.max(height, getConstraints(parent, layout, r, c, cols).getHeight());
			}
			for (int c = 0; c < cols; c++) {
				SpringLayout.Constraints constraints = getConstraints(parent, layout, r, c, cols);
				constraints.setY(y);
				constraints.setHeight(height);
			}
			y = Spring.sum(y, height);
			if (r < rows - 1) y = Spring.sum(y, Spring.constant(yPad));
		}

		SpringLayout.Constraints parentConstraints = layout.getConstraints(parent);
		parentConstraints.setConstraint(SpringLayout.SOUTH, y);
		parentConstraints.setConstraint(SpringLayout.EAST, x);
	}

	private static SpringLayout.Constraints getConstraints(Container parent, SpringLayout layout, int row, int col, int cols) {
		Component c = parent.getComponent(row * cols + col);
		return layout.getConstraints(c);
	}
}
