/*
 * Draws a single-color rounded outline of a given stroke thickness. It fills the area outside the
 * rounded shape with the parent's background, so the corners look cut away. Reported insets equal
 * the thickness truncated to whole pixels, plus any extra insets supplied. The extra insets affect
 * only the reported insets, not the painting.
 */
package quasalor.gui.component.border;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.RenderingHints;
import java.awt.geom.Area;
import java.awt.geom.Rectangle2D;
import java.awt.geom.RoundRectangle2D;

import javax.swing.border.AbstractBorder;

public class RoundLineBorder extends AbstractBorder
{
  private Color color;
  private float thickness, arcWidth, arcHeight;
  private Insets insets;

  public RoundLineBorder(Color color, float thickness) {
    this(color, thickness, 0.0F, 0.0F, null);
  }

  public RoundLineBorder(Color color, float thickness, float arcWidth, float arcHeight) {
    this(color, thickness, arcWidth, arcHeight, null);
  }

  public RoundLineBorder(Color color, float thickness, float arcWidth, float arcHeight, Insets insets)
  {
    this.color = color;
    this.thickness = thickness;
    // Arguments are corner radii; they are stored doubled as the diameters RoundRectangle2D
    // expects.
    this.arcWidth = arcWidth * 2;
    this.arcHeight = arcHeight * 2;
    this.insets = insets;
  }

  @Override
  public void paintBorder(Component c, Graphics g, int x, int y, int width, int height)
  {
    Graphics2D g2 = (Graphics2D)g.create();
    g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

    // The shape is offset by half the stroke so the stroke, which is centered on the outline,
    // stays inside the bounds; e.g. thickness 2 at width 100 gives a shape starting at x+1 with
    // width 97.
    RoundRectangle2D round = new RoundRectangle2D.Float(x + thickness / 2, y + thickness / 2, width - thickness - 1, height - thickness - 1, arcWidth, arcHeight);

    Container parent = c.getParent();
    if (parent != null)
    {
      // Without a parent there is no background to match, so the corners are left untouched.
      Area corner = new Area(new Rectangle2D.Float(x, y, width, height));
      corner.subtract(new Area(round));
      g2.setColor(parent.getBackground());
      g2.fill(corner);
    }

    g2.setStroke(new BasicStroke(thickness));
    g2.setColor(color);
    g2.draw(round);

    g2.dispose();
  }

  @Override
  public Insets getBorderInsets(Component c)
  {
    // Thickness is truncated, so a thickness of 1.5 yields insets of 1.
    if (insets == null) return new Insets((int)thickness, (int)thickness, (int)thickness, (int)thickness);
    return new Insets((int)(insets.top + thickness), (int)(insets.left + thickness), (int)(insets.bottom + thickness), (int)(insets.right + thickness));
  }

  @Override
  public Insets getBorderInsets(Component c, Insets insets)
  {
    if (this.insets == null)
    {
      insets.left = insets.right = (int)thickness;
      insets.top = insets.bottom = (int)thickness;
    }
    else
    {
      insets.top = (int)(this.insets.top + thickness);
      insets.left = (int)(this.insets.left + thickness);
      insets.bottom = (int)(this.insets.bottom + thickness);
      insets.right = (int)(this.insets.right + thickness);
    }

    return insets;
  }

  @Override
  public boolean isBorderOpaque() {
    return false;
  }
}
