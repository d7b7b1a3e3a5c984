/*
 * Paints the backgrounds of plain, toggle and arrow buttons for a Synth look and feel, and each of
 * the three overrides passes its bounds to one shared paint routine. That routine picks a body
 * paint from the component state, fills a rounded body, strokes a dark outline over it, adds a
 * yellow ring when the button is selected and draws a highlight along the top edge in the normal
 * state. The normal-state gradient and the size it was built for are kept between calls as
 * instance state.
 */
package quasalor.gui.synth.button;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.RenderingHints;
import java.awt.geom.Arc2D;
import java.awt.geom.Line2D;
import java.awt.geom.RoundRectangle2D;

import javax.swing.plaf.synth.SynthConstants;
import javax.swing.plaf.synth.SynthContext;
import javax.swing.plaf.synth.SynthPainter;

import quasalor.gui.QuasalorLookAndFeel;

public class ButtonPainter extends SynthPainter {

    private static final Color COLOR_BORDER = new Color(11, 11, 11);
    private static final Color COLOR_BORDER_TOGGLED = QuasalorLookAndFeel.COLOR_YELLOW;
    /**
     * Width of the outer outline stroke, and also the inset used for the gradient start, the shine
     * line and the body size.
     */
    private static final int BORDER = 3;
    private static final int BORDER_TOGGLED = 2;
    
    private static final int RADIUS_OUTER = 6;
    private static final int RADIUS_INNER = 4;
    
    private static final Color COLOR_DEFAULT_TOP = new Color(55, 55, 55);
    private static final Color COLOR_DEFAULT_BOTTOM = new Color(38, 38, 38);
    
    private static final Color COLOR_SHINE = new Color(99, 99, 99);
    private static final int SHINE = 1;
    
    private static final Color COLOR_PRESSED = new Color(26, 26, 26);
    private static final Color COLOR_DISABLED = new Color(26, 26, 26);
    
    /**
     * Size that defaultPaint was built for; null until the first paint in the normal state.
     */
    private Dimension size;
    private GradientPaint defaultPaint;
    
    /**
     * Draws in coordinates measured from the origin with the given width and height; x, y, w and h
     * are used only for the opaque background fill.
     */
    private void paint(SynthContext context, Graphics g, int x, int y, int w, int h) {
        final Graphics2D g2 = (Graphics2D)g;
        g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        
        final int state = context.getComponentState();
        // The SELECTED state (a toggle button that is on) selects the toggled look.
        final boolean drawToggled = (state & SynthConstants.SELECTED) == SynthConstants.SELECTED;
        
        final Paint bodyPaint;
        boolean drawShine;
        
        // Pressed or selected is tested first, so a selected button that is also disabled still
        // gets the pressed colour and no shine.
        if(((state & SynthConstants.PRESSED) == SynthConstants.PRESSED) || drawToggled) {
            bodyPaint = COLOR_PRESSED;
            drawShine = false;
        }
        else if((state & SynthConstants.DISABLED) == SynthConstants.DISABLED) {
            bodyPaint = COLOR_DISABLED;
            drawShine = false;
        }
        else {
            // the gradient is only rebuilt when the button size changes
            if(this.size == null || w != this.size.getWidth() || h != this.size.getHeight()) {
                this.size = new Dimension(w, h);
                
                // The gradient runs vertically from y = 4 to h - 3, so for h = 30 it goes from y =
                // 4 to 27, and it is clamped to the end colours outside that range.
                this.defaultPaint = new GradientPaint(
                    0,
                    BORDER + 1,
                    COLOR_DEFAULT_TOP,
                    0,
                    (float)(this.size.getHeight() - BORDER),
                    COLOR_DEFAULT_BOTTOM);
            }
            
            bodyPaint = this.defaultPaint;
            drawShine = true;
        }
        
        // Only opaque components get their background colour painted under the rounded shape,
        // which keeps the corners outside the outline see-through otherwise.
        if(context.getComponent().isOpaque()) {
            g2.setPaint(context.getComponent().getBackground());
            g2.fillRect(x, y, w, h);
        }
        
        g2.setPaint(bodyPaint);
        // The body starts at 2 and is w - 4 wide, so for w = 100 it spans x 2 to 98, just inside
        // the outline.
        g2.fill(
            new RoundRectangle2D.Float(
                BORDER_TOGGLED,
                BORDER_TOGGLED,
                w - (BORDER * 2) + BORDER_TOGGLED,
                h - (BORDER * 2) + BORDER_TOGGLED,
                RADIUS_INNER * 2,
                RADIUS_INNER * 2));
        
        g2.setPaint(COLOR_BORDER);
        g2.setStroke(new BasicStroke(BORDER));
        // With integer division the outline path starts at 1 and is w - 3 wide; for w = 100 it
        // runs from x 1 to 98, and the 3-pixel stroke centred on it reaches from about 0.5 to
        // 99.5.
        g2.draw(
            new RoundRectangle2D.Float(
                BORDER / 2,
                BORDER / 2,
                w - BORDER,
                h - BORDER,
                RADIUS_OUTER * 2,
                RADIUS_OUTER * 2));
        
        if(drawToggled) {
            g2.setPaint(COLOR_BORDER_TOGGLED);
            g2.setStroke(new BasicStroke(BORDER_TOGGLED));
            // The ring is w - 5 wide with a 2-pixel stroke, so for w = 100 it spans x 2 to 97
            // inside the dark outline.
            g2.draw(
                new RoundRectangle2D.Float(
                    BORDER_TOGGLED,
                    BORDER_TOGGLED,
                    w - 1 - (BORDER * 2) + BORDER_TOGGLED,
                    h - 1 - (BORDER * 2) + BORDER_TOGGLED,
                    RADIUS_OUTER * 2,
                    RADIUS_OUTER * 2));
        }
        
        if(drawShine) {
            g2.setPaint(COLOR_SHINE);
            g2.setStroke(new BasicStroke(SHINE));
            // Right end of the shine: an 8-pixel box at x = w - 12, y = 3, swept from 20° to 90°,
            // so for w = 100 the box covers x 88 to 96.
            g2.draw(
                new Arc2D.Float(
                    w - BORDER - (RADIUS_INNER * 2) - 1,
                    BORDER,
                    (RADIUS_INNER * 2),
                    (RADIUS_INNER * 2),
                    20,
                    70,
                    Arc2D.OPEN));
            
            // The straight part of the shine runs at y = 3 from x 8 to w - 8, joining the two
            // corner arcs.
            g2.draw(new Line2D.Float(
                RADIUS_INNER * 2,
                BORDER,
                w - BORDER - RADIUS_INNER - 1,
                BORDER));
            
            // Left end of the shine: a box at x = 4 swept from 90° to 160°, matching the right arc
            // across the upper corners.
            g2.draw(
                new Arc2D.Float(
                    BORDER + 1,
                    BORDER,
                    (RADIUS_INNER * 2),
                    (RADIUS_INNER * 2),
                    90,
                    70,
                    Arc2D.OPEN));
        }
    }
    
    @Override
    public void paintArrowButtonBackground(SynthContext context, Graphics g, int x, int y, int w, int h) {
        paint(context, g, x, y, w, h);
    }
    
    @Override
    public void paintButtonBackground(SynthContext context, Graphics g, int x, int y, int w, int h) {
        paint(context, g, x, y, w, h);
    }
    
    @Override
    public void paintToggleButtonBackground(SynthContext context, Graphics g, int x, int y, int w, int h) {
        paint(context, g, x, y, w, h);
    }
    
}
