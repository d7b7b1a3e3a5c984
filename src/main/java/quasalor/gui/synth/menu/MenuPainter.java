/*
 * Paints the backgrounds of menus and of plain, check box and radio menu items through one shared
 * routine. The routine fills each item with a normal or a highlighted colour, then frames it so
 * that the items of a popup together form one bordered box. Menus sitting directly in a menu bar
 * are left unpainted. Colours and frame thickness are fixed at construction.
 */
package quasalor.gui.synth.menu;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Graphics;
import java.awt.Graphics2D;

import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.plaf.synth.SynthConstants;
import javax.swing.plaf.synth.SynthContext;
import javax.swing.plaf.synth.SynthPainter;

//	===============================================================================================

/** Menu UI-Painter. */
public class MenuPainter extends SynthPainter {
	//	===============================================================================================

	private Color bg;
	private Color bgSelected;
	private Color border;
	/**
	 * Edge width in pixels; a negative value, or one larger than the item in a direction, makes
	 * the edge cover the whole item in that direction.
	 */
	private int thickness;

	//	===============================================================================================

	/** Constructor. */
	public MenuPainter(Color bg, Color bgSelected, Color border, int thickness) {
		this.bg = bg;
		this.bgSelected = bgSelected;
		this.border = border;
		this.thickness = thickness;
	}

	//	===============================================================================================

	/** Paints the menu background. */
	private void paint(SynthContext context, Graphics g, int x, int y, int w, int h) {
		Container parent = context.getComponent().getParent();
		// Top-level menus in a menu bar get nothing from this painter, so the bar's own background
		// shows through.
		if (parent instanceof JMenuBar) return;
		Graphics2D g2 = (Graphics2D) g;
		boolean selected = (context.getComponentState() & SynthConstants.SELECTED) != 0;
		boolean mouseOver = (context.getComponentState() & SynthConstants.MOUSE_OVER) != 0;
		// JMenu extends JMenuItem, so a menu is highlighted both when selected and when hovered,
		// while other items are highlighted only on hover.
		if ((context.getComponent() instanceof JMenu && selected) || context.getComponent() instanceof JMenuItem && mouseOver) {
			g2.setColor(bgSelected);
		} else g2.setColor(bg);
		g2.fillRect(x, y, w, h);
		// Finds this item's position among its siblings; if it is not among them, i ends at
		// components.length and neither the top nor the bottom edge is drawn.
		Component[] components = parent.getComponents();
		int i = 0;
		for (i = 0; i < components.length; i++)
			if (components[i].equals(context.getComponent())) break;
		int thicknessw = this.thickness,thicknessh = this.thickness;
		// Example: thickness 2 on a 120 x 20 item gives 2 px edges, while thickness -1 makes both
		// edge sizes the full item size, so the border colour covers the whole item.
		if (this.thickness > w || this.thickness < 0) thicknessw = w;
		if (this.thickness > h || this.thickness < 0) thicknessh = h;
			
			// A popup holding a single item meets both conditions below and gets both a top and a
			// bottom edge.
			g2.setColor(border);
			// top edge only on the first item, bottom edge only on the last one
			if (i == 0) g2.fillRect(0, 0, w, thicknessh);
			if (i == components.length - 1) g2.fillRect(0, h - thicknessh, w, h);

			// Left and right edges are drawn on every item, so stacked items form continuous side
			// borders.
			g2.fillRect(w - thicknessw, 0, w, h);
			g2.fillRect(0, 0, thicknessw, h);
	}

	//	===============================================================================================

	@Override
	public void paintCheckBoxMenuItemBackground(SynthContext context, Graphics g, int x, int y, int w, int h) {
		paint(context, g, x, y, w, h);
	}

	//	===============================================================================================

	@Override
	public void paintMenuItemBackground(SynthContext context, Graphics g, int x, int y, int w, int h) {
		paint(context, g, x, y, w, h);
	}

	//	===============================================================================================

	@Override
	public void paintMenuBackground(SynthContext context, Graphics g, int x, int y, int w, int h) {
		// Menus nested inside a popup take this same path; only those whose parent is the menu bar
		// are skipped.
		paint(context, g, x, y, w, h);
	}

	//	===============================================================================================

	@Override
	public void paintRadioButtonMenuItemBackground(SynthContext context, Graphics g, int x, int y, int w, int h) {
		paint(context, g, x, y, w, h);
	}

	//	===============================================================================================

}
