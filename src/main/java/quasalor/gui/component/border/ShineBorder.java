package quasalor.gui.component.border;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Component;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.RenderingHints;
import java.awt.geom.RoundRectangle2D;

import javax.swing.border.AbstractBorder;

/**
 * Rounded highlight drawn just inside the 3-pixel rounded line of a RoundLinePanel. It is brightest
 * along the top edge and fades out over the top corners, like the shine of the buttons.
 */
public class ShineBorder extends AbstractBorder
{
	private static final Color
		COLOR_SHINE = new Color(99, 99, 99),
		COLOR_FADED = new Color(99, 99, 99, 0);
	/** Width of the rounded line the shine sits inside. */
	private static final int OFFSET = 3;
	private static final int THICKNESS = 1;

	private float arcWidth, arcHeight;

	public ShineBorder(float arcWidth, float arcHeight) {
		// Arguments are corner radii, stored doubled as full arc sizes, as in CuttingBorder.
		this.arcWidth = arcWidth * 2;
		this.arcHeight = arcHeight * 2;
	}

	@Override
	public void paintBorder(Component c, Graphics g, int x, int y, int width, int height)
	{
		Graphics2D g2 = (Graphics2D)g.create();
		g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

		// The shine fades out where the top corners end, so only the top edge and the upper halves
		// of the corner arcs show. With radius 5 it is gone 5 px below the top of the shine.
		g2.setPaint(new GradientPaint(x, y + OFFSET, COLOR_SHINE, x, y + OFFSET + arcHeight / 2, COLOR_FADED));
		g2.setStroke(new BasicStroke(THICKNESS));
		g2.draw(new RoundRectangle2D.Float(x + OFFSET, y + OFFSET, width - OFFSET * 2 - THICKNESS, height - OFFSET * 2 - THICKNESS, arcWidth, arcHeight));

		g2.dispose();
	}

	@Override
	public Insets getBorderInsets(Component c)
	{
		// Same insets as CuttingBorder: a quarter of the stored arc, so radius 5 gives 2.
		return new Insets((int)(arcHeight / 4), (int)arcWidth / 4, (int)(arcHeight / 4), (int)arcWidth / 4);
	}

	@Override
	public Insets getBorderInsets(Component c, Insets insets) {
		insets.top = insets.bottom = (int)(arcHeight / 4);
		insets.left = insets.right = (int)(arcWidth / 4);
		return insets;
	}

	@Override
	public boolean isBorderOpaque() {
		return false;
	}
}
