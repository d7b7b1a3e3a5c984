/*
 * Paints a rounded, bevel-like outline: a dark top edge, mid-gray sides and a lighter bottom edge.
 * The corner arcs are shaded by vertical gradients that blend the top or bottom color into the
 * side color. The area outside the rounded shape is filled with the parent's background, so the
 * component appears to have cut corners. Reported insets grow by a quarter of the arc diameter
 * plus any extra insets given; those extra insets also pull the drawn outline inward.
 */
package quasalor.gui.component.border;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.RenderingHints;
import java.awt.geom.Arc2D;
import java.awt.geom.Area;
import java.awt.geom.Line2D;
import java.awt.geom.Rectangle2D;
import java.awt.geom.RoundRectangle2D;

import javax.swing.border.AbstractBorder;

public class CuttingBorder extends AbstractBorder
{
  private static final Color
    COLOR_TOP = new Color(35, 35, 35),
    COLOR_SIDE = new Color(57, 57, 57),
    COLOR_BOTTOM = new Color(75, 75, 75);
  private static final int THICKNESS = 1;

  private Dimension size;
  /**
   * Gradients are cached and rebuilt in paintBorder whenever the component's size differs from the
   * stored size.
   */
  private GradientPaint sideTopPaint, sideBottomPaint;
  private float arcWidth, arcHeight;
  private Insets insets;

  public CuttingBorder() {
    this(0.0F, 0.0F);
  }

  public CuttingBorder(float arcWidth, float arcHeight) {
    // Arguments are corner radii, while the fields hold the diameters that RoundRectangle2D and
    // Arc2D expect; e.g. 10 becomes 20.
    this.arcWidth = arcWidth * 2;
    this.arcHeight = arcHeight * 2;
  }

  public CuttingBorder(float arcWidth, float arcHeight, Insets insets) {
    this.arcWidth = arcWidth * 2;
    this.arcHeight = arcHeight * 2;
    this.insets = insets;
  }

  @Override
  public void paintBorder(Component c, Graphics g, int x, int y, int width, int height)
  {
    // Works on a copy so antialiasing and paint changes don't leak into the caller's Graphics; the
    // copy is disposed at the end.
    Graphics2D g2 = (Graphics2D)g.create();
    g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
    // The corner area starts as the full bounds before any insets are applied, so the inset margin
    // is also filled with the parent's color.
    Area corner = new Area(new Rectangle2D.Float(x, y, width, height));
    RoundRectangle2D round = new RoundRectangle2D.Float(x, y, width, height, arcWidth, arcHeight);
    if (insets != null)
    {
      x += insets.left;
      y += insets.top;
      width -= insets.left + insets.right;
      height -= insets.top + insets.bottom;
      round = new RoundRectangle2D.Float(x, y, width, height, arcWidth, arcHeight);
    }

    // size starts as null, so the first paint always builds the gradients.
    if (!c.getSize().equals(size))
    {
      size = c.getSize();
      // The top gradient runs from the top edge down one corner radius, e.g. from y to y+10 for
      // arcHeight 20, so both upper arcs blend from COLOR_TOP into COLOR_SIDE.
      sideTopPaint = new GradientPaint(x, y, COLOR_TOP, x, y + arcHeight / 2, COLOR_SIDE);
      sideBottomPaint = new GradientPaint(x, y + height - arcHeight / 2, COLOR_SIDE, x, y + height, COLOR_BOTTOM);
    }

    Container parent = c.getParent();
    if (parent != null)
    {
      corner.subtract(new Area(round));
      g2.setColor(parent.getBackground());
      g2.fill(corner);
    }

    g2.setStroke(new BasicStroke(THICKNESS));
    
    g2.setPaint(COLOR_TOP);
    // Each straight edge overshoots 3 pixels into the neighbouring arcs so no gap shows at the
    // seams. The edges are drawn clockwise from the top, each followed by its corner arc.
    g2.draw(new Line2D.Float(x + arcWidth/2 - 3, y, x + width - arcWidth/2 + 3, y));
    g2.setPaint(sideTopPaint);
    // Right and bottom shapes are pulled in by THICKNESS so the 1-pixel stroke stays inside the
    // bounds.
    g2.draw(new Arc2D.Float(x + width - THICKNESS - arcWidth, y, arcWidth, arcHeight, 0, 90, Arc2D.OPEN));

    g2.setPaint(COLOR_SIDE);
    g2.draw(new Line2D.Float(x + width - THICKNESS, y + arcHeight/2 - 3, x + width - THICKNESS, y + height - arcHeight / 2 + 3));
    g2.setPaint(sideBottomPaint);
    g2.draw(new Arc2D.Float(x + width - THICKNESS - arcWidth, y + height - THICKNESS - arcHeight, arcWidth, arcHeight, 270, 90, Arc2D.OPEN));

    g2.setPaint(COLOR_BOTTOM);
    g2.draw(new Line2D.Float(x + width - arcWidth/2 + 3, y + height - THICKNESS, x + arcWidth/2 - 3, y + height - THICKNESS));
    g2.setPaint(sideBottomPaint);
    g2.draw(new Arc2D.Float(x, y + height - THICKNESS - arcHeight, arcWidth, arcHeight, 180, 90, Arc2D.OPEN));

    g2.setPaint(COLOR_SIDE);
    g2.draw(new Line2D.Float(x, y + height - arcHeight / 2 + 3, x, y + arcHeight/2 - 3));
    g2.setPaint(sideTopPaint);
    g2.draw(new Arc2D.Float(x, y, arcWidth, arcHeight, 90, 90, Arc2D.OPEN));

    g2.dispose();
  }

  @Override
  public Insets getBorderInsets(Component c)
  {
    // A quarter of the diameter is half the radius, so arcHeight 20 gives 5 pixels.
    if (insets == null) return new Insets((int)(arcHeight / 4), (int)arcWidth / 4, (int)(arcHeight / 4), (int)arcWidth / 4);
    return new Insets((int)(insets.top + arcHeight / 4), (int)(insets.left + arcWidth / 4), (int)(insets.bottom + arcHeight / 4), (int)(insets.right + arcWidth / 4));
  }

  @Override
  public Insets getBorderInsets(Component c, Insets insets) {
    // Fills the caller's Insets instead of allocating new ones, with the same values as the
    // one-argument overload.
    if (this.insets == null)
    {
      insets.top = insets.bottom = (int)(arcHeight / 4);
      insets.left = insets.right = (int)(arcWidth / 4);
    }
    else
    {
      insets.top = (int)(this.insets.top + arcHeight / 4);
      insets.left = (int)(this.insets.left + arcWidth / 4);
      insets.bottom = (int)(this.insets.bottom + arcHeight / 4);
      insets.right = (int)(this.insets.right + arcWidth / 4);
    }

    return insets;
  }

  @Override
  public boolean isBorderOpaque() {
    // The band inside the outline is left unpainted, so the component must paint behind it.
    return false;
  }
}
