/*
 * Draws scroll bar tracks and thumbs as capsule shapes: a shaded circle at each end joined by a
 * shaded rectangle, or only the first circle when the bar is too short. Each call first refreshes
 * the gradients cached in the BarType constant for the part being painted, then fills the shapes
 * with them. Gradients are rebuilt only when the painted rectangle changes. Because this cache
 * lives in enum constants, every painter instance and every scroll bar share it, and it is keyed
 * on bounds alone.
 */
package quasalor.gui.synth.scrollbar;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.LinearGradientPaint;
import java.awt.MultipleGradientPaint;
import java.awt.RadialGradientPaint;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.geom.Arc2D;
import java.awt.geom.Rectangle2D;

import javax.swing.JScrollBar;
import javax.swing.SwingConstants;
import javax.swing.plaf.synth.SynthContext;
import javax.swing.plaf.synth.SynthPainter;

//	===============================================================================================

/** ScrollBar UI-Painter. */
public class ScrollbarPainter extends SynthPainter {
	//	===============================================================================================

	private static final Color COLOR_TRACK = new Color(96, 96, 96);
	/**
	 * Each part fades from an inner colour at its centre to a darker shadow colour at its rim.
	 */
	private static final Color COLOR_TRACK_SHADOW = new Color(84, 84, 84);
	private static final Color COLOR_THUMB = new Color(32, 32, 32);
	private static final Color COLOR_THUMB_SHADOW = new Color(25, 25, 25);

	/**
	 * Inset in pixels between the painted rectangle and the shapes: the track fills its area,
	 * while the thumb sits 1 px inside.
	 */
	private static final int BORDER_TRACK = 0;
	private static final int BORDER_THUMB = 1;

	/**
	 * Width in pixels of the shaded rim; it sets the gradient fractions in updatePaints.
	 */
	private static final int THICKNESS = 5;

	//	===============================================================================================

	private enum BarType {
		/**
		 * Each constant carries mutable cached state: the bounds its gradients were built for and
		 * the three paints that paintBar reads.
		 */
		TRACK(BORDER_TRACK), THUMB(BORDER_THUMB);

		public Rectangle bounds;
		public final int border;
		public RadialGradientPaint paintTop;
		public RadialGradientPaint paintBottom;
		public LinearGradientPaint paintMiddle;

		BarType(int border) {
			this.border = border;
		}
	}

	//	===============================================================================================

	/** Paints the component. */
	private void paint(SynthContext context, Graphics g, BarType type, int x, int y, int w, int h, int orientation) {
		Graphics2D g2 = (Graphics2D) g;
		// The antialiasing hint smooths the circular ends; it is not reset on the passed Graphics
		// afterwards.
		g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		// Must run before paintBar, which reads the paints straight from the BarType constant.
		updatePaints(type, x, y, w, h, orientation);
		paintBar(g2, type, x, y, w, h, orientation);
	}

	//	===============================================================================================

	/** Paints the bar. */
	private void paintBar(Graphics2D g, BarType type, int x, int y, int w, int h, int orientation) {
		int border = type.border;
		// The bar counts as long enough for two ends and a middle when its length is at least 1.2
		// times its breadth; for example, a vertical bar with w 10 needs h of at least 12,
		// otherwise only the top circle is drawn.
		boolean paintFull = false;
		if (orientation == SwingConstants.VERTICAL) {
			paintFull = h >= 1.2f * w;
		} else if (orientation == SwingConstants.HORIZONTAL) {
			paintFull = w >= 1.2f * h;
		}
		
		g.setPaint(type.paintTop);
		if (orientation == SwingConstants.VERTICAL) {
			// Filling a full 0 to 360 degree arc gives a circle whose diameter is the breadth
			// minus twice the border, placed at the start of the bar.
			g.fill(new Arc2D.Float(x + border, y + border, w - 2 * border, w - 2 * border,0, 360, Arc2D.OPEN));
		} else if (orientation == SwingConstants.HORIZONTAL) {
			g.fill(new Arc2D.Float(x + border, y + border, h - 2 * border, h - 2 * border,0, 360, Arc2D.OPEN));
		}
		
		if (paintFull) {
			g.setPaint(type.paintBottom);

			// Example, vertical track (border 0) with w 10 and h 50: the top circle spans y to
			// y+10, this one spans y+40 to y+50, and the middle rectangle runs from y+5 to y+45,
			// meeting both circles at their centres.
			if (orientation == SwingConstants.VERTICAL) {
				g.fill(new Arc2D.Float(x + border, y +h- 2 * border - w, w - 2 * border, w - 2 * border, 0, 360, Arc2D.OPEN));
			} else if (orientation == SwingConstants.HORIZONTAL) {
				g.fill(new Arc2D.Float(x +w- 2 * border-h, y + border, h - 2 * border, h - 2 * border, 0, 360, Arc2D.OPEN));
			}
			
			g.setPaint(type.paintMiddle);
			if (orientation == SwingConstants.VERTICAL) {
				g.fill(new Rectangle2D.Float(x + border, y + ((w-2*border)/2f), w - 2 * border, h - 2 * border-w));
			} else if (orientation == SwingConstants.HORIZONTAL) {
				g.fill(new Rectangle2D.Float(x + ((h-2*border)/2f), y + border, w - 2 * border-h, h - 2 * border));
			}
		}
	}

	//	===============================================================================================

	/** Updates the paints. */
	private void updatePaints(BarType type, int x, int y, int w, int h, int orientation) {
		Rectangle newBounds = new Rectangle(x, y, w, h);
		// Nothing is rebuilt while the rectangle is unchanged; orientation plays no part in this
		// check.
		if (newBounds.equals(type.bounds)) return;
		int border = type.border;
		Color inner, outer;
		switch (type) {
		case THUMB:
			inner = COLOR_THUMB;
			outer = COLOR_THUMB_SHADOW;
			break;
		case TRACK:
		default:
			inner = COLOR_TRACK;
			outer = COLOR_TRACK_SHADOW;
			break;
		}
		// Bounds are recorded before the size check. An area too small for the gradient bounds
		// returns with the previous gradients left in place.
		type.bounds = newBounds;
		if (w <= 2 * border + 1 || h <= 2 * border + 1) return;
		if (orientation == SwingConstants.VERTICAL) {
			// radialFraction works out to 1 - 2*THICKNESS/w, floored at 0: w 20 gives 0.5, so the
			// inner colour fills the central half of the radius and the shadow ramps over about
			// the outer THICKNESS pixels, while w 10 or less gives 0.
			float radialFraction = w == 0 ? 0f: Math.max(0f, 2 * ((w / 2f)-THICKNESS) / w);
			// linearFraction is 2*THICKNESS/w capped at 1; over the half-width gradient span this
			// also gives a ramp of about THICKNESS pixels, for example w 20 gives a span of 10, a
			// fraction of 0.5 and a 5 px ramp.
			float linearFraction = w == 0 ? 1f: Math.min(1f, THICKNESS * 2f / w); 
			
			// The gradient box is the circle drawn in paintBar shrunk by one pixel;
			// RadialGradientPaint centres on the box and fits the gradient radius to it.
			type.paintTop = new RadialGradientPaint(new Rectangle2D.Float(x + border, y + border, w - 2 * border - 1, w - 2 * border - 1), new float[] { radialFraction, 1f },
					new Color[] { inner, outer }, MultipleGradientPaint.CycleMethod.NO_CYCLE);
			// Positioned to match the bottom circle drawn in paintBar.
			type.paintBottom = new RadialGradientPaint(new Rectangle2D.Float(x + border, y +h- 2 * border - w, w - 2 * border - 1, w - 2 * border - 1), new float[] { radialFraction, 1f },
					new Color[] { inner, outer }, MultipleGradientPaint.CycleMethod.NO_CYCLE);

			// Runs across the bar from its left inset to its centre line; REFLECT mirrors the
			// shadow-to-inner ramp onto the right half, so both long edges are shaded.
			type.paintMiddle = new LinearGradientPaint(x + border, y, x + ((w-border)/2f), y, new float[] { 0f, linearFraction }, new Color[] { outer, inner },
					MultipleGradientPaint.CycleMethod.REFLECT);
		} else if (orientation == SwingConstants.HORIZONTAL) {

			// Same derivation as the vertical case, with the breadth h in place of w.
			float radialFraction = h == 0 ? 0f: Math.max(0f, 2 * ((h / 2f)-THICKNESS) / h);
			float linearFraction = h == 0 ? 1f: Math.min(1f, THICKNESS * 2f / h); 
			type.paintTop = new RadialGradientPaint(new Rectangle2D.Float(x + border, y + border, h - 2 * border - 1, h - 2 * border - 1), new float[] { radialFraction, 1f },
					new Color[] { inner, outer }, MultipleGradientPaint.CycleMethod.NO_CYCLE);
			type.paintBottom = new RadialGradientPaint(new Rectangle2D.Float(x +w - 2 * border-h, y  + border, h - 2 * border - 1, h - 2 * border - 1), new float[] { radialFraction, 1f },
					new Color[] { inner, outer }, MultipleGradientPaint.CycleMethod.NO_CYCLE);
			
			// The gradient runs downward from the top inset to the centre line and is mirrored
			// below it.
			type.paintMiddle = new LinearGradientPaint(x , y+ border, x, y+ ((h-border)/2f), new float[] { 0f, linearFraction }, new Color[] { outer, inner },
					MultipleGradientPaint.CycleMethod.REFLECT);
		}
		
	}

	//	===============================================================================================

	@Override
	public void paintScrollBarThumbBackground(SynthContext context, Graphics g, int x, int y, int w, int h, int orientation) {
		// The thumb is drawn 3 px longer than the given rectangle along the scroll direction; any
		// orientation other than vertical is lengthened in width.
		if (orientation == SwingConstants.VERTICAL) {
			h+=3;
		} else {
			w+=3;
		}
		paint(context, g, BarType.THUMB, x, y, w, h, orientation);
	}

	//	===============================================================================================

	@Override
	public void paintScrollBarTrackBackground(SynthContext context, Graphics g, int x, int y, int w, int h){
		// Without an orientation argument, the track is always painted as vertical.
		paint(context, g, BarType.TRACK, x, y, w, h, JScrollBar.VERTICAL);
	}

	//	===============================================================================================


	@Override
	public void paintScrollBarTrackBackground(SynthContext context, Graphics g, int x, int y, int w, int h,
			int orientation){
		paint(context, g, BarType.TRACK, x, y, w, h, orientation);
	}

	//	===============================================================================================

}
