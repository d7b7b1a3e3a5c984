/*
 * Paints a rounded colored outline over the panel's children rather than beneath them. paintBorder
 * does nothing, so all outline and border drawing happens in paintChildren after the children are
 * drawn. The corners outside the rounded shape are masked with the parent's background. An
 * optional one-pixel black contour can follow, then any regular Swing border.
 */
package quasalor.gui.component.panel;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Container;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.LayoutManager;
import java.awt.RenderingHints;
import java.awt.geom.Area;
import java.awt.geom.Rectangle2D;
import java.awt.geom.RoundRectangle2D;

import javax.swing.JPanel;

/**
 * This is a generic JPanel with a colored-rounded-border around it.
 * 这是一个通用的JPanel，在其周围有一个彩色圆角边框。
 */
public class RoundLinePanel extends JPanel {
	protected static final Color DEFAULT_COLOR = new Color(0, 0, 0);
	
	private Color color = DEFAULT_COLOR;
	private boolean drawContour = false;
	private float thickness;
	private float arcWidth;
	private float arcHeight;
	
	public RoundLinePanel(float thickness, float arcWidth, float arcHeight) {
		this.thickness = thickness;		
		// Callers pass corner radii but RoundRectangle2D expects arc diameters, so a radius of 5
		// becomes 10.
		this.arcWidth = arcWidth * 2;	// We use diameters
		this.arcHeight = arcHeight * 2;	// But offer radius
	}
	
	public RoundLinePanel(LayoutManager layout, float thickness, float arcWidth, float arcHeight) {
		super(layout);
		
		this.thickness = thickness;
		this.arcWidth = arcWidth * 2;	// We use diameters
		this.arcHeight = arcHeight * 2;	// But offer radius
	}
	
	/**
	 * The line color.
	 * @param color
	 */
	public void setLineColor(Color color) {
		this.color = color;
	}
	
	/**
	 * Adds a thin contour outside the colored rounded border.
	 * @param drawContour
	 */
	public void setDrawContour(boolean drawContour) {
		this.drawContour = drawContour;
	}
	
	@Override
	protected void paintBorder(Graphics g) {
		// Do nothing
	}
	
	@Override
	protected void paintChildren(Graphics g) {
		super.paintChildren(g);
		
		Graphics2D g2 = (Graphics2D) g.create();
		g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		// The shape is inset by half the stroke width because a stroke is centered on its edge;
		// thickness 4 puts the origin at 2,2 and keeps the whole line inside the panel.
		RoundRectangle2D inner = new RoundRectangle2D.Float(thickness / 2, thickness / 2, getWidth()
				- thickness, getHeight() - thickness - 1, arcWidth, arcHeight);
		RoundRectangle2D outer = new RoundRectangle2D.Float(0, 0, getWidth() - 1, getHeight() - 2,
				arcWidth, arcHeight);

		Container parent = getParent();
		if (parent != null) {
			// Fills everything outside the inner shape, hiding child pixels that reach into the
			// corners; this step is skipped when there is no parent.
			Area corner = new Area(new Rectangle2D.Float(0, 0, getWidth(), getHeight()));
			corner.subtract(new Area(inner));
			g2.setColor(parent.getBackground());
			g2.fill(corner);
		}

		g2.setStroke(new BasicStroke(thickness));
		g2.setColor(color);
		g2.draw(inner);
		
		// Outside contour
		if (this.drawContour) {
			// The contour is always DEFAULT_COLOR, whatever line color is set.
			g2.setStroke(new BasicStroke(1));
			g2.setColor(DEFAULT_COLOR);
			g2.draw(outer);
		}

		// Paints through the original g rather than the antialiased copy, so a Swing border lands
		// on top of the outline.
		super.paintBorder(g);
		g2.dispose();
	}
}
