/*
 * Paints table header and label backgrounds with one routine. It fills the area with the
 * component's own background colour, or with the configured one when that is null. It then draws a
 * horizontal rule near the bottom and a short vertical separator at the left edge of any component
 * not at x 0 in its parent.
 */
package quasalor.gui.synth.table;

import java.awt.Color;
import java.awt.Graphics;

import javax.swing.plaf.synth.SynthContext;
import javax.swing.plaf.synth.SynthPainter;

/** TableHeader painter. */
public class TableHeaderPainter extends SynthPainter {

	//	===============================================================================================

	private Color background;
	private Color line;

	//	===============================================================================================

	/** Constructor. */
	public TableHeaderPainter(Color background, Color line) {
		this.background = background;
		this.line = line;
	}

	//	===============================================================================================

	/** Paints the background. */
	private void paint(SynthContext context, Graphics g, int x, int y, int w, int h) {
		Color c = context.getComponent().getBackground();
		g.setColor(c == null ? background : c);
		g.fillRect(x, y, w, h);
		g.setColor(line);		
		// The rule sits 11 px above the bottom of the painted height and runs from x to w.
		g.drawLine(x, h-11, w, h-11);
		g.setColor(new Color(120, 120, 121));
		// The separator, in a fixed grey, starts 4 px below the top and stops 18 px above the
		// bottom; a component at x 0 in its parent gets none.
		if(context.getComponent().getX() != 0)
			g.drawLine(x, y + 4, x, y + h - 18);
	}

	//	===============================================================================================

	@Override
	public void paintTableHeaderBackground(SynthContext context, Graphics g, int x, int y, int w, int h) {
		paint(context, g, x, y, w, h);
	}

	//	===============================================================================================

	@Override
	public void paintLabelBackground(SynthContext context, Graphics g, int x, int y, int w, int h) {
		// Labels bound to this painter get the same fill, rule and separator as the header itself.
		paint(context, g, x, y, w, h);
	}

	//	===============================================================================================

}
