package quasalor.gui.components.layout;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Insets;

import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;

/**
 * FlowLayout whose preferred size holds all the wrapped rows. A plain FlowLayout wraps when laying
 * out, but asks for one long row, so inside a scroll pane it would never wrap. This layout asks for
 * no more width than the container, or the scroll pane's view, offers.
 */
public class WrapLayout extends FlowLayout {

	public WrapLayout() {
		super();
	}

	@Override
	public Dimension preferredLayoutSize(Container target) {
		return layoutSize(target, true);
	}

	@Override
	public Dimension minimumLayoutSize(Container target) {
		Dimension minimum = layoutSize(target, false);
		// Slightly narrower than needed, so the container can shrink and the rows wrap again.
		minimum.width -= getHgap() + 1;
		return minimum;
	}

	/**
	 * Size of the rows when they are wrapped at the available width. Before the container has a
	 * width, the first ancestor that has one gives it; without any, all components form one row.
	 */
	private Dimension layoutSize(Container target, boolean preferred) {
		synchronized (target.getTreeLock()) {
			Container container = target;
			while (container.getWidth() == 0 && container.getParent() != null) {
				container = container.getParent();
			}
			int targetWidth = container.getWidth();

			JScrollPane scrollPane = (JScrollPane) SwingUtilities.getAncestorOfClass(JScrollPane.class, target);
			if (scrollPane != null && scrollPane.getViewport().getWidth() > 0) {
				// The view may be wider than the viewport; the rows must fit the visible part.
				targetWidth = Math.min(targetWidth, scrollPane.getViewport().getWidth());
			}
			if (targetWidth == 0) {
				targetWidth = Integer.MAX_VALUE;
			}

			Insets insets = target.getInsets();
			int maxWidth = targetWidth - (insets.left + insets.right + getHgap() * 2);

			Dimension size = new Dimension(0, 0);
			int rowWidth = 0;
			int rowHeight = 0;
			for (Component component : target.getComponents()) {
				if (!component.isVisible()) {
					continue;
				}
				Dimension d = preferred ? component.getPreferredSize() : component.getMinimumSize();
				// A component that does not fit starts a new row, unless the row is still empty.
				if (rowWidth > 0 && rowWidth + getHgap() + d.width > maxWidth) {
					addRow(size, rowWidth, rowHeight);
					rowWidth = 0;
					rowHeight = 0;
				}
				rowWidth += (rowWidth > 0 ? getHgap() : 0) + d.width;
				rowHeight = Math.max(rowHeight, d.height);
			}
			addRow(size, rowWidth, rowHeight);

			size.width += insets.left + insets.right + getHgap() * 2;
			size.height += insets.top + insets.bottom + getVgap() * 2;
			return size;
		}
	}

	/** Adds a row to the size: the widest row gives the width, and rows stack with vgap between. */
	private void addRow(Dimension size, int rowWidth, int rowHeight) {
		size.width = Math.max(size.width, rowWidth);
		if (size.height > 0) {
			size.height += getVgap();
		}
		size.height += rowHeight;
	}
}
