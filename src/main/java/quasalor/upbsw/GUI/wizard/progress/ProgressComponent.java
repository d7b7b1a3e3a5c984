/*
 * Paints one step of a wizard progress strip: a ribbon filled green when the step is completed and
 * grey otherwise, with the step's label above it. The ribbon is a rounded box or an arrow piece
 * chosen from the type and position. Text that is too wide is cut and ends in "...". The height is
 * fixed at one font line plus a gap plus the ribbon, while the width comes from the layout.
 */
package quasalor.upbsw.GUI.wizard.progress;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.Arc2D;
import java.awt.geom.Path2D;
import java.awt.geom.RoundRectangle2D;

import javax.swing.JComponent;

/**
 * Represents a single step component.
 *
 */
class ProgressComponent extends JComponent {
    /**
     * Vertical space between the label's baseline and the top of the ribbon.
     */
    private static final int RIBBON_TEXT_GAP = 8;
    private static final int RIBBON_HEIGHT = 20;
    /**
     * Corner radius; the arcs and the rounded rectangle use twice this as their diameter.
     */
    private static final int BOX_RADIUS = 4;
    /**
     * Horizontal depth of both the arrow tip on the right and the notch cut into the left edge.
     */
    private static final int ARROW_HEAD = 5;

    private static final String STR_TRUNK = "...";

    private static final Color COLOR_DEFAULT = new Color(141, 141, 141);
    private static final Color COLOR_COMPLETED = new Color(62, 171, 0);

    private String text;
    private ProgressType type;
    private ProgressPosition position;
    private ProgressStatus status;

    /**
     * Create with the displaying style and the position among other steps in our displayer.
     *
     * @param type The displaying style.
     * @param position The position among other steps.
     */
    public ProgressComponent(ProgressType type, ProgressPosition position) {
        this.type = type;
        this.position = position;
        status = ProgressStatus.DEFAULT;
        text = "";
    }

    public ProgressStatus getStatus() { return status; }
    public void setStatus(ProgressStatus status) { this.status = status; }
    public void setText(String text) { this.text = text == null ? "" : text; }

    /**
     * Height is font height + 8 + 20, so a 16-pixel font gives 44. The width placeholder is
     * replaced by each size getter below.
     */
    private Dimension calculatePreferredSize() {
        return new Dimension(
            Integer.MAX_VALUE,
            getFontMetrics(getFont()).getHeight() + RIBBON_TEXT_GAP + RIBBON_HEIGHT
        );
    }

    /**
     * Each size getter keeps the computed height but takes the width from JComponent, so only the
     * height is forced.
     */
    @Override
    public Dimension getMinimumSize() { Dimension min = calculatePreferredSize(); min.width = super.getMinimumSize().width;  return min; }

    @Override
    public Dimension getMaximumSize() { Dimension max = calculatePreferredSize(); max.width = super.getMaximumSize().width;  return max; }

    @Override
    public Dimension getPreferredSize() { Dimension pref = calculatePreferredSize(); pref.width = super.getPreferredSize().width; return pref; }

    @Override
    protected void paintComponent(Graphics g) {
        Graphics2D g2 = (Graphics2D) g;
        g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g2.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);

        // setText and the constructor keep text non-null. An empty label gives lineHeight 0, which
        // moves the ribbon up to y = 8 and skips the text.
        int lineHeight = text != null && !text.isEmpty() ? g2.getFontMetrics(getFont()).getHeight() : 0;

        int x = 0,
            y = lineHeight + RIBBON_TEXT_GAP,
            w = getWidth(),
            h = RIBBON_HEIGHT;

        // Only COMPLETED is drawn green; any other status falls through to grey.
        switch (status) {
            case COMPLETED: g.setColor(COLOR_COMPLETED);
                            break;
            default:        g.setColor(COLOR_DEFAULT);
        }

        // In ARROW style, START has a rounded left side and a point on the right, END has a notch
        // on the left and a rounded right side, and MIDDLE has a notch and a point. Any other type
        // paints a plain rounded box.
        switch (type) {
            case ARROW: switch (position) {
                            case START: paintArrowStart(g2, x, y, w, h);
                                        break;
                            case END:   paintArrowEnd(g2, x, y, w, h);
                                        break;
                            default:    paintArrowMiddle(g2, x, y, w, h);
                            }
                        break;
            default:    paintBox(g2, x, y, w, h);
        }

        if (lineHeight > 0) {
            x = 0;
            // drawString takes a baseline, so placing it at lineHeight keeps the label in the band
            // above the ribbon gap.
            y = lineHeight;
            w = getWidth();
            h = lineHeight;

            g.setFont(getFont());
            g.setColor(getForeground());
            paintText(g2, x, y, w, h);
        }
    }

    private void paintBox(Graphics2D g, int x, int y, int w, int h) {
        g.fill(new RoundRectangle2D.Float(x, y, w, h, BOX_RADIUS * 2, BOX_RADIUS * 2));
    }

    private void paintArrowStart(Graphics2D g, int x, int y, int w, int h) {
        Path2D path = new Path2D.Float();

        // The two arcs draw the top-left and then the bottom-left rounded corners; passing true
        // joins each arc to the path so far. With w = 100 and h = 20, the tip lands at (100, 10)
        // and its base sits at x = 95.
        path.moveTo(x + BOX_RADIUS, y);
        path.append(new Arc2D.Float(x, y, BOX_RADIUS * 2, BOX_RADIUS * 2, 90, 90, Arc2D.OPEN), true);
        path.append(new Arc2D.Float(x, y + h - BOX_RADIUS * 2, BOX_RADIUS * 2, BOX_RADIUS * 2, 180, 90, Arc2D.OPEN), true);
        path.lineTo(x + w - ARROW_HEAD, y + h);
        path.lineTo(x + w, y + h / 2d);
        path.lineTo(x + w - ARROW_HEAD, y);
        path.lineTo(x + BOX_RADIUS, y);

        g.fill(path);
    }

    private void paintArrowMiddle(Graphics2D g, int x, int y, int w, int h) {
        Path2D path = new Path2D.Float();

        // The left edge dips in to x + 5 at mid-height, leaving a notch the size of the previous
        // step's point.
        path.moveTo(x, y);
        path.lineTo(x + ARROW_HEAD, y + h / 2d);
        path.lineTo(x, y + h);
        path.lineTo(x + w - ARROW_HEAD, y + h);
        path.lineTo(x + w, y + h / 2d);
        path.lineTo(x + w - ARROW_HEAD, y);
        path.lineTo(x, y);

        g.fill(path);
    }

    private void paintArrowEnd(Graphics2D g, int x, int y, int w, int h) {
        Path2D path = new Path2D.Float();

        path.moveTo(x, y);
        path.lineTo(x + ARROW_HEAD, y + h / 2d);
        path.lineTo(x, y + h);
        path.lineTo(x + w - BOX_RADIUS, y + h);
        // The first arc rounds the bottom-right corner going up from the bottom edge. The next arc
        // rounds the top-right corner back toward the top edge.
        path.append(new Arc2D.Float(x + w - BOX_RADIUS * 2, y + h - BOX_RADIUS * 2, BOX_RADIUS * 2, BOX_RADIUS * 2, 270, 90, Arc2D.OPEN), true);
        path.append(new Arc2D.Float(x + w - BOX_RADIUS * 2, y, BOX_RADIUS * 2, BOX_RADIUS * 2, 0, 90, Arc2D.OPEN), true);
        path.lineTo(x, y);

        g.fill(path);
    }

    private void paintText(Graphics2D g, int x, int y, int w, int h) {
        String actualText = text;
        // The text is only cut when its full width exceeds the component's width.
        int lineWidth = g.getFontMetrics().stringWidth(text);
        if (lineWidth > w) actualText = trunkString(w, g);

        g.drawString(actualText, x, y);
    }

    /**
     * Drops characters from the end until what remains fits in the width minus the width of "...",
     * then appends the suffix. For a width of 60 and a suffix 12 wide, the kept text must be at
     * most 48 wide. If nothing fits, only "..." is returned.
     */
    private String trunkString(int width, Graphics2D g) {
        String suffix = STR_TRUNK;
        int threshold = width - g.getFontMetrics().stringWidth(suffix);
        StringBuilder sb = new StringBuilder(text);
        while (sb.length() > 0 && g.getFontMetrics().stringWidth(sb.toString()) > threshold)
            sb.deleteCharAt(sb.length() - 1);
        sb.append(suffix);
        return sb.toString();
    }
}
