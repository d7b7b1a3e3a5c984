/*
 * Paints combo boxes in a flat style for a Synth look and feel. The box gets a rounded grey body
 * with a dark outline, and its arrow button gets a plain filled rectangle with a small triangle
 * centred in it. Each of the three overrides hands its bounds to one private routine, and each
 * routine reads the component state to choose its colour, testing PRESSED before DISABLED. No
 * state is kept between calls, so the constants alone shape the output.
 */
package quasalor.gui.synth.combobox;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.RenderingHints;
import java.awt.geom.AffineTransform;
import java.awt.geom.Path2D;
import java.awt.geom.RoundRectangle2D;

import javax.swing.SwingConstants;
import javax.swing.plaf.synth.SynthConstants;
import javax.swing.plaf.synth.SynthContext;
import javax.swing.plaf.synth.SynthPainter;

public class FlatComboBoxPainter extends SynthPainter {
    
    private static final Color COLOR_DEFAULT = new Color(100, 100, 100);
    private static final Color COLOR_PRESSED = new Color(26, 26, 26);
    private static final Color COLOR_DISABLED = new Color(26, 26, 26);
    
    private static final Color COLOR_BORDER = new Color(11, 11, 11);
    private static final int BORDER = 2;
    private static final int RADIUS_BORDER = 4;
    
    /**
     * Side length in pixels of the square the arrow triangle is drawn in, independent of the
     * button size.
     */
    private static final int SIZE_ARROW = 10;
    
    /**
     * The body and its outline use the same rounded rectangle from the origin, so the 2-pixel
     * stroke centred on its edge covers the fill's rim; x and y are not used.
     */
    private void paintBody(SynthContext context, Graphics g, int x, int y, int w, int h) {
        final Graphics2D g2 = (Graphics2D)g;
        g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        
        final int state = context.getComponentState();
        final Paint bodyPaint;
        
        if((state & SynthConstants.PRESSED) == SynthConstants.PRESSED) {
            bodyPaint = COLOR_PRESSED;
        }
        else if((state & SynthConstants.DISABLED) == SynthConstants.DISABLED) {
            bodyPaint = COLOR_DISABLED;
        }
        else {
            bodyPaint = COLOR_DEFAULT;
        }
        
        g2.setPaint(bodyPaint);
        // With BORDER = 2 the shape starts at 1 and is w - 2 wide; for w = 120 it spans x 1 to
        // 119.
        g2.fill(
            new RoundRectangle2D.Float(
                BORDER / 2,
                BORDER / 2,
                w - BORDER,
                h - BORDER,
                RADIUS_BORDER * 2,
                RADIUS_BORDER * 2));
        
        g2.setPaint(COLOR_BORDER);
        g2.setStroke(new BasicStroke(BORDER));
        g2.draw(
            new RoundRectangle2D.Float(
                BORDER / 2,
                BORDER / 2,
                w - BORDER,
                h - BORDER,
                RADIUS_BORDER * 2,
                RADIUS_BORDER * 2));
    }
    
    /**
     * Unlike the box body, this fill uses the given x and y and has square corners, drawing no
     * outline of its own.
     */
    private void paintArrowBody(SynthContext context, Graphics g, int x, int y, int w, int h) {
        final Graphics2D g2 = (Graphics2D)g;
        g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        
        final int state = context.getComponentState();
        final Paint bodyPaint;
        
        if((state & SynthConstants.PRESSED) == SynthConstants.PRESSED) {
            bodyPaint = COLOR_PRESSED;
        }
        else if((state & SynthConstants.DISABLED) == SynthConstants.DISABLED) {
            bodyPaint = COLOR_DISABLED;
        }
        else {
            bodyPaint = COLOR_DEFAULT;
        }
        
        g2.setPaint(bodyPaint);
        g2.fillRect(x, y, w, h);
    }
    
    /**
     * Draws a fixed-size filled triangle centred in the given bounds, turned to face the requested
     * direction.
     */
    private void paintArrow(SynthContext context, Graphics g, int x, int y, int w, int h, int direction) {
        final Graphics2D g2 = (Graphics2D)g;
        g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        
        final int state = context.getComponentState();
        final Paint arrowPaint;
        
        // Pressed and disabled both give the arrow COLOR_DEFAULT, and the normal state gives it
        // COLOR_DISABLED.
        if((state & SynthConstants.PRESSED) == SynthConstants.PRESSED) {
            arrowPaint = COLOR_DEFAULT;
        }
        else if((state & SynthConstants.DISABLED) == SynthConstants.DISABLED) {
            arrowPaint = COLOR_DEFAULT;
        }
        else {
            arrowPaint = COLOR_DISABLED;
        }
        
        // Centres the 10-pixel square; for x = 0, y = 0, w = 20, h = 16 it lands at (5, 3), giving
        // points (5, 3), (10, 13) and (15, 3).
        x = (int)(x + ((double)(w - SIZE_ARROW) / 2.0));
        y = (int)(y + ((double)(h - SIZE_ARROW) / 2.0));
        
        w = SIZE_ARROW;
        h = SIZE_ARROW;
        
        // triangle pointing down, rotated about its centre for other directions
        final Path2D arrow = new Path2D.Float();
        arrow.moveTo(x, y);
        arrow.lineTo(x + (w / 2), y + h);
        arrow.lineTo(x + w, y);
        arrow.lineTo(x, y);
        
        // Rotation is about the square's centre, (10, 8) in the example above; EAST turns a
        // quarter, NORTH a half, WEST three quarters, and any other value, SOUTH included, keeps
        // the apex at the bottom.
        if(direction == SwingConstants.EAST) {
            arrow.transform(
                AffineTransform.getRotateInstance(
                    Math.PI * 0.5,
                    x + (w / 2.0),
                    y + (h / 2.0)));
        }
        else if(direction == SwingConstants.NORTH) {
            arrow.transform(
                AffineTransform.getRotateInstance(
                    Math.PI,
                    x + (w / 2.0),
                    y + (h / 2.0)));
        }
        else if(direction == SwingConstants.WEST) {
            arrow.transform(
                AffineTransform.getRotateInstance(
                    Math.PI * 1.5,
                    x + (w / 2.0),
                    y + (h / 2.0)));
        }
        
        g2.setPaint(arrowPaint);
        g2.fill(arrow);
    }
    
    @Override
    public void paintComboBoxBackground(SynthContext context, Graphics g, int x, int y, int w, int h) {
        paintBody(context, g, x, y, w, h);
    }
    
    @Override
    public void paintArrowButtonBackground(SynthContext context, Graphics g, int x, int y, int w, int h) {
        paintArrowBody(context, g, x, y, w, h);
    }
    
    @Override
    public void paintArrowButtonForeground(SynthContext context, Graphics g, int x, int y, int w, int h, int direction) {
        paintArrow(context, g, x, y, w, h, direction);
    }
    
}
