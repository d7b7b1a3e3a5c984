/*
 * Builds a window title bar from three gradient panels: an icon on the left, the title in the
 * centre and control buttons on the right. Minimize and maximize buttons are added only when
 * requested, while a close button is always added. Clicks on any button are forwarded unchanged to
 * the listeners registered on the bar. Listeners tell the buttons apart by the ACTION_* command
 * strings. setTitle shows the text in upper case, and setIcon scales an image to fit the 28x28
 * icon label while keeping its aspect ratio.
 */
package quasalor.gui.component.window.toolbar;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Image;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.Transient;
import java.util.ArrayList;

import javax.swing.Box;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;

import quasalor.gui.QuasalorLookAndFeel;
import quasalor.gui.component.button.ImageButton;
import quasalor.gui.component.panel.GradientPanel;
import quasalor.gui.font.QuasalorFont;

public class SimpleUpperMainToolbar extends JPanel {
    public static final Color GRADIENT_TOP = new Color(180, 180, 180);
    public static final Color GRADIENT_BOTTOM = new Color(100, 100, 100);

    private static final Image BUTTON_CLOSE_IMAGE_DEFAULT = QuasalorLookAndFeel.loadImage(QuasalorLookAndFeel.getImgPath(
            "toolbar/button_rndd_close.png"));
    private static final Image BUTTON_CLOSE_IMAGE_PRESSED = QuasalorLookAndFeel.loadImage(QuasalorLookAndFeel.getImgPath(
            "toolbar/button_rndd_close_ctv.png"));
    public static final Image BUTTON_MINIMIZE_IMAGE_DEFAULT = QuasalorLookAndFeel.loadImage(QuasalorLookAndFeel.getImgPath(
            "toolbar/button_rndd_min.png"));
    public static final Image BUTTON_MINIMIZE_IMAGE_PRESSED = QuasalorLookAndFeel.loadImage(QuasalorLookAndFeel.getImgPath(
            "toolbar/button_rndd_min_ctv.png"));
    public static final Image BUTTON_MAXIMIZE_IMAGE_DEFAULT = QuasalorLookAndFeel.loadImage(QuasalorLookAndFeel.getImgPath(
            "toolbar/button_rndd_max.png"));
    public static final Image BUTTON_MAXIMIZE_IMAGE_PRESSED = QuasalorLookAndFeel.loadImage(QuasalorLookAndFeel.getImgPath(
            "toolbar/button_rndd_max_ctv.png"));


    /**
     * These strings are set as the buttons' action commands, so a listener compares the event's
     * getActionCommand() against them.
     */
    public static final String ACTION_CLOSE = "btnCloseAction";
    public static final String ACTION_MINIMIZE = "btnMinimizeAction";
    public static final String ACTION_MAXIMIZE = "btnMaximizeAction";

    private JLabel txtTitle;
    private JLabel lblIcon;

    /**
     * Listeners are notified in the order they were added; addActionListener skips one already
     * present, so each gets one call per click.
     */
    private ArrayList<ActionListener> listeners = new ArrayList<>();

    public SimpleUpperMainToolbar(boolean hasMinimize, boolean hasMaximize) {
        setLayout(new BorderLayout());

        JPanel headerIcon = new GradientPanel(GRADIENT_TOP, GRADIENT_BOTTOM);

        add(headerIcon, BorderLayout.WEST);
        lblIcon = new JLabel("");
        // The fixed 28x28 preferred size is also read by setIcon as the target box for scaling.
        lblIcon.setPreferredSize(new Dimension(28, 28));
        headerIcon.add(lblIcon);

        JPanel headerTitle = new GradientPanel(GRADIENT_TOP, GRADIENT_BOTTOM);
        add(headerTitle, BorderLayout.CENTER);

        GridBagLayout gbl_headerTitle = new GridBagLayout();
        // A single cell with column weight 1.0 gives the title all extra horizontal space, and row
        // weight 0 keeps it at its natural height.
        gbl_headerTitle.columnWidths = new int[]{0};
        gbl_headerTitle.rowHeights = new int[]{0};
        gbl_headerTitle.columnWeights = new double[]{1.0};
        gbl_headerTitle.rowWeights = new double[]{0.0};
        headerTitle.setLayout(gbl_headerTitle);

        txtTitle = new JLabel() {
            //TODO: This is a hack to prevent the label to reach the button when the text
            //is too long. We need to override the minimumSize with 1 pixel less.
            @Override
            @Transient
            public Dimension getMinimumSize() {
                // GridBagLayout uses minimum sizes when the preferred sizes don't fit, so the
                // label's minimum follows the width of the title panel it sits in.
                return new Dimension(getParent().getSize().width - 1, super.getMinimumSize().height);
            }
        };
        txtTitle.setFont(QuasalorFont.createMedium(14f));
        txtTitle.setForeground(QuasalorLookAndFeel.COLOR_PANEL_DARK);
        GridBagConstraints gbc_txtTitle = new GridBagConstraints();
        gbc_txtTitle.gridx = 0;
        gbc_txtTitle.gridy = 0;
        headerTitle.add(txtTitle, gbc_txtTitle);

        JPanel headerButton = new GradientPanel(GRADIENT_TOP, GRADIENT_BOTTOM);
        add(headerButton, BorderLayout.EAST);

        // Buttons are added left to right as minimize, maximize, then close, each followed by a
        // 2-pixel strut, so close is always the rightmost button.
        if (hasMinimize) {
            JButton btnMinimize = new ImageButton(BUTTON_MINIMIZE_IMAGE_DEFAULT, BUTTON_MINIMIZE_IMAGE_PRESSED);
            btnMinimize.setActionCommand(ACTION_MINIMIZE);
            btnMinimize.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    // The original event is passed on, so its source is the button and its command
                    // is ACTION_MINIMIZE.
                    fireActionEvent(e);
                }
            });
            headerButton.add(btnMinimize);
            headerButton.add(Box.createHorizontalStrut(2));
        }

        if (hasMaximize) {
            JButton btnMaximize = new ImageButton(BUTTON_MAXIMIZE_IMAGE_DEFAULT, BUTTON_MAXIMIZE_IMAGE_PRESSED);
            btnMaximize.setActionCommand(ACTION_MAXIMIZE);
            btnMaximize.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    // Same forwarding as minimize; the command here is ACTION_MAXIMIZE.
                    fireActionEvent(e);
                }
            });
            headerButton.add(btnMaximize);
            headerButton.add(Box.createHorizontalStrut(2));
        }

        JButton btnClose = new ImageButton(BUTTON_CLOSE_IMAGE_DEFAULT, BUTTON_CLOSE_IMAGE_PRESSED);
        btnClose.setActionCommand(ACTION_CLOSE);
        btnClose.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // Same forwarding; the command here is ACTION_CLOSE.
                fireActionEvent(e);
            }
        });
        headerButton.add(btnClose);
        headerButton.add(Box.createHorizontalStrut(2));
    }

    public void addActionListener(ActionListener listener) {
        // contains uses equals, so an equal listener counts as a duplicate.
        if (!listeners.contains(listener))
            listeners.add(listener);
    }

    public void removeActionListener(ActionListener listener) {
        listeners.remove(listener);
    }

    private void fireActionEvent(ActionEvent e) {
        for (ActionListener listener : listeners) {
            listener.actionPerformed(e);
        }
    }

    public void setTitle(String title) {
        // The title must not be null, because toUpperCase is called on it directly.
        txtTitle.setText(title.toUpperCase());
    }

    public void setIcon(Image image) {
        // first resize image
        ImageIcon icon = new ImageIcon(image);
        int wLbl = lblIcon.getPreferredSize().width;
        int hLbl = lblIcon.getPreferredSize().height;
        int wIcon = icon.getIconWidth();
        int hIcon = icon.getIconHeight();
        // The longer side is scaled to fill the label, and a square image uses the height branch;
        // a 64x32 image gives scale 28/64 = 0.4375, so it becomes 28x14.
        double scale = wIcon > hIcon ? (1.0 * wLbl) / wIcon : (1.0 * hLbl) / hIcon;
        // The int casts truncate; a 100x30 image scales by 0.28 to 28x8.4, which becomes 28x8.
        icon = new ImageIcon(image.getScaledInstance((int) (wIcon * scale), (int) (hIcon * scale), Image.SCALE_SMOOTH));

        lblIcon.setIcon(icon);
    }
}
