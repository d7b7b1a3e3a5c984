/*
 * Builds a bottom strip for a window, with a resize grip that drags the window's bottom-right
 * corner. A right-aligned flow panel holds a vertical strut that fixes the strip's height. If a
 * window is given, a grip label is added whose mouse adapter records the pointer position and
 * window size on press. On each drag it sets the size to that start size plus the pointer offset,
 * clamped to the window's minimum size, so a press must come before any drag.
 */
package quasalor.gui.component.window.toolbar;

import java.awt.BorderLayout;
import java.awt.Cursor;
import java.awt.FlowLayout;
import java.awt.Point;
import java.awt.Window;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.Box;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.border.EmptyBorder;

import quasalor.gui.QuasalorLookAndFeel;

public class SimpleBottomMainToolbar extends JPanel {
    private static final int GAP_TOP = 7;
    private static final int GAP_LEFT = 0;
    private static final int GAP_BOTTOM = 3;
    private static final int GAP_RIGHT = 3;

    public static final ImageIcon RESIZE_ICON = new ImageIcon(QuasalorLookAndFeel.loadImage(QuasalorLookAndFeel.getImgPath(
            "toolbar/resize_icon.png")));

    private JPanel panelBg;

    public SimpleBottomMainToolbar() {
        setLayout(new BorderLayout());

        panelBg = new JPanel();
        panelBg.setLayout(new FlowLayout(FlowLayout.RIGHT, 0, 0));
        panelBg.setBackground(QuasalorLookAndFeel.COLOR_PANEL_MED);
        add(panelBg, BorderLayout.CENTER);

        // The strut matches the grip's full height (icon height plus 7 above and 3 below), so the
        // strip is equally tall with or without the grip; an icon 16 pixels tall gives 26.
        panelBg.add(Box.createVerticalStrut(RESIZE_ICON.getIconHeight() + GAP_TOP + GAP_BOTTOM));
    }

    public SimpleBottomMainToolbar(Window window) {
        // With a null window the strip keeps its height but has no grip.
        this();
        if (window == null)
            return;

        // One adapter serves both listener kinds, because the drag handler reads the start values
        // that the press handler stores.
        ResizeMouseAdapter adapter = new ResizeMouseAdapter(window);

        JLabel resizeIcon = new JLabel();
        resizeIcon.setIcon(RESIZE_ICON);
        resizeIcon.addMouseListener(adapter);
        resizeIcon.addMouseMotionListener(adapter);
        resizeIcon.setBorder(new EmptyBorder(GAP_TOP, GAP_LEFT, GAP_BOTTOM, GAP_RIGHT));
        resizeIcon.setCursor(new Cursor(Cursor.SE_RESIZE_CURSOR));
        panelBg.add(resizeIcon);
    }

    private class ResizeMouseAdapter extends MouseAdapter {
        private Window window;
        /**
         * Pixel distance the pointer must move before resizing starts; the one-argument
         * constructor passes 0, so any movement resizes.
         */
        private int threshold;

        private Point startPoint;
        private int width0;
        private int height0;

        public ResizeMouseAdapter(Window window, int threshold) {
            this.window = window;
            this.threshold = threshold;
        }

        public ResizeMouseAdapter(Window window) {
            this(window, 0);
        }

        @Override
        public void mousePressed(MouseEvent e) {
            // Screen coordinates are used because the grip moves with the window's corner while it
            // is resized, which would shift coordinates relative to the label.
            startPoint = e.getLocationOnScreen();
            width0 = window.getWidth();
            height0 = window.getHeight();
        }

        @Override
        public void mouseDragged(MouseEvent e) {
            Point currentPoint = e.getLocationOnScreen();
            // Offsets are measured from the press, not the previous drag event; a 500x300 window
            // dragged 40 right and 20 up becomes 540x280.
            int dX = currentPoint.x - startPoint.x;
            int dY = currentPoint.y - startPoint.y;

            //The threshold is to keep the resize for inaccurate
            //dragging.
            if (Math.abs(dX) > threshold || Math.abs(dY) > threshold) {
                int width1 = width0 + dX;
                int height1 = height0 + dY;

                // Each dimension is clamped separately to the window's minimum size.
                if (width1 < window.getMinimumSize().width) {
                    width1 = window.getMinimumSize().width;
                }

                if (height1 < window.getMinimumSize().height) {
                    height1 = window.getMinimumSize().height;
                }

                // The x and y position are kept, so only the right and bottom edges move.
                window.setBounds(window.getX(), window.getY(), width1, height1);
            }
        }
    }
}
