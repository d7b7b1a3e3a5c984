/*
 * Builds a window title bar: a horizontal panel that paints a vertical gray gradient with a dark
 * bottom line. From left to right it lays out the OEM logo, a text display, a strip of toggle
 * buttons in the center, and image buttons on the right for help, home, minimize, maximize and
 * close or log off. Every clickable part forwards its ActionEvent through invokeListeners to the
 * listeners registered with addActionListener, so callers tell the sources apart by action
 * command. Center buttons are added and removed at runtime, each paired with its own separator and
 * joined in one ButtonGroup. Focus events flip the gradient state and repaint the bar.
 */
package quasalor.gui.component.window.toolbar;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.ArrayList;
import java.util.HashMap;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

import quasalor.gui.QuasalorLookAndFeel;
import quasalor.gui.component.button.ImageButton;
import quasalor.gui.component.utility.WindowDragger;
import quasalor.gui.font.QuasalorFont;
import quasalor.utilities.OemVersion;

/**
 * This class is a horizontal panel with a visual design. In the center of the component extra elements can be added
 * trough the <code>addButtonToCenterPanel()</code> method. On the left side there is a logo and a clickable display.
 * On the right side there are optional help, home, minimize and maximize buttons and a log off (or close) button.
 * 
 * 
 */
public class UpperMainToolbar extends JPanel implements FocusListener {
  /**
   * Margin in pixels placed before the logo and after the right buttons, so both ends of the bar
   * keep the same inset.
   */
  static final int GAP_WIDTH = 20;
  /**
   * paintComponent chooses between the in-focus and not-in-focus pairs from panelInFocus;
   * UpperMainToolbarButton also paints its unselected background with the in-focus pair and the
   * bottom line color.
   */
  public static final Color GRADIENT_COLOR_UP_IN_FOCUS = new Color(180, 180, 180);
  public static final Color GRADIENT_COLOR_DOWN_IN_FOCUS = new Color(100, 100, 100);
  public static final Color BOTTOM_LINE_COLOR = new Color(40, 40, 40);
  public static final Color GRADIENT_COLOR_UP_NOT_IN_FOCUS = new Color(180, 180, 180);
  public static final Color GRADIENT_COLOR_DOWN_NOT_IN_FOCUS = new Color(100, 100, 100);
  // Button help
  public static final Image BUTTON_HELP_IMAGE_DEFAULT = QuasalorLookAndFeel.loadImage(QuasalorLookAndFeel
      .getImgPath("toolbar/button_rndd_info.png"));
  /**
   * Each right button gets a default and a pressed image for its ImageButton; all of them are
   * loaded once at class initialisation and shared by every toolbar.
   */
  public static final Image BUTTON_HELP_IMAGE_PRESSED = QuasalorLookAndFeel.loadImage(QuasalorLookAndFeel
      .getImgPath("toolbar/button_rndd_info_ctv.png"));
  // Button screen lock
  public static final Image BUTTON_LOGOFF_IMAGE_DEFAULT = QuasalorLookAndFeel.loadImage(QuasalorLookAndFeel
      .getImgPath("toolbar/button_rndd_log_off.png"));
  public static final Image BUTTON_LOGOFF_IMAGE_PRESSED = QuasalorLookAndFeel.loadImage(QuasalorLookAndFeel
      .getImgPath("toolbar/button_rndd_log_off_ctv.png"));
  /**
   * The close pair replaces the log-off pair when the constructor gets isCloseIcon true.
   */
  public static final Image BUTTON_CLOSE_IMAGE_DEFAULT = QuasalorLookAndFeel.loadImage(QuasalorLookAndFeel
      .getImgPath("toolbar/button_rndd_close.png"));
  public static final Image BUTTON_CLOSE_IMAGE_PRESSED = QuasalorLookAndFeel.loadImage(QuasalorLookAndFeel
      .getImgPath("toolbar/button_rndd_close_ctv.png"));
  // Button home
  public static final Image BUTTON_HOME_IMAGE_DEFAULT = QuasalorLookAndFeel.loadImage(QuasalorLookAndFeel
      .getImgPath("toolbar/button_rndd_home.png"));
  public static final Image BUTTON_HOME_IMAGE_PRESSED = QuasalorLookAndFeel.loadImage(QuasalorLookAndFeel
      .getImgPath("toolbar/button_rndd_home_ctv.png"));
  // Button minimize
  public static final Image BUTTON_MINIMIZE_IMAGE_DEFAULT = QuasalorLookAndFeel.loadImage(QuasalorLookAndFeel
      .getImgPath("toolbar/button_rndd_min.png"));
  public static final Image BUTTON_MINIMIZE_IMAGE_PRESSED = QuasalorLookAndFeel.loadImage(QuasalorLookAndFeel
      .getImgPath("toolbar/button_rndd_min_ctv.png"));
  // Button maximize
  public static final Image BUTTON_MAXIMIZE_IMAGE_DEFAULT = QuasalorLookAndFeel.loadImage(QuasalorLookAndFeel
      .getImgPath("toolbar/button_rndd_max.png"));
  public static final Image BUTTON_MAXIMIZE_IMAGE_PRESSED = QuasalorLookAndFeel.loadImage(QuasalorLookAndFeel
      .getImgPath("toolbar/button_rndd_max_ctv.png"));
  // Logo
  private static final Image LOGO_LWR_IMAGE = QuasalorLookAndFeel.loadImage(QuasalorLookAndFeel
      .getImgPath("logo/quasalor_logo.png"));
  /**
   * Replaces the Quasalor logo only when the look and feel reports the DVI_GEAR OEM version.
   */
  private static final Image LOGO_DVI_GEAR_IMAGE = QuasalorLookAndFeel.loadImage(QuasalorLookAndFeel
      .getImgPath("logo/dvi_gear_logo.png"));
  // Display
  private static final Image DISPLAY_IMAGE = QuasalorLookAndFeel.loadImage(QuasalorLookAndFeel
      .getImgPath("toolbar/display.png"));
  /**
   * Shown while the mouse is held down on the display.
   */
  private static final Image DISPLAY_CLICKED_IMAGE = QuasalorLookAndFeel.loadImage(QuasalorLookAndFeel
      .getImgPath("toolbar/display_clicked.png"));
  private static final Font DISPLAY_FONT = QuasalorFont.createRegular(14.0F);
  private static final Color DISPLAY_FONT_COLOR = new Color(30, 30, 30);
  // Action command strings
  public static final String ACTIONCOMMAND_HELP = "UPPERMAINTOOLBAR_BUTTON_HELP";
  /**
   * Sent by both the close and the log-off variant of the right-most button, so the command alone
   * does not tell them apart.
   */
  public static final String ACTIONCOMMAND_SCREENLOCK_CLOSE = "UPPERMAINTOOLBAR_BUTTON_SCREENLOCK";
  public static final String ACTIONCOMMAND_HOME = "UPPERMAINTOOLBAR_BUTTON_HOME";
  public static final String ACTIONCOMMAND_MINIMIZE = "UPPERMAINTOOLBAR_BUTTON_MINIMIZE";
  public static final String ACTIONCOMMAND_MAXIMIZE = "UPPERMAINTOOLBAR_BUTTON_MAXIMIZE";
  /**
   * Sent on a mouse press over the display, with the Display label, not the toolbar, as the event
   * source.
   */
  public static final String ACTIONCOMMAND_DISPLAY = "UPPERMAINTOOLBAR_BUTTON_DISPLAY";
  public static final String ACTIONCOMMAND_LOGO = "UPPERMAINTOOLBAR_BUTTON_LOGO";
  /**
   * Sent on a double click on the toolbar, with the toolbar itself as the event source.
   */
  public static final String ACTIONCOMMAND_DOUBLE_CLICK = "UPPERMAINTOOLBAR_BUTTON_DOUBLE_CLICK";
  /**
   * Starts true, so the bar paints with the in-focus gradient until a focus event arrives.
   */
  private boolean panelInFocus = true;
  /**
   * Shared by every clickable part; invokeListeners walks it in insertion order, and a listener
   * added twice is called twice.
   */
  private ArrayList<ActionListener> actionListenerList;
  private JPanel panel_center;
  private JPanel panel_rightButtons;
  private JButton button_help;
  private JButton button_screenLock;
  private JButton button_home;
  private JButton button_maximize;
  private JButton button_minimize;
  private ButtonGroup upperMainToolbarButtonGroup;
  private Display display;
  /**
   * Keeps one separator per center button across remove and re-add, so removal can find the
   * separator that was placed after the button.
   */
  private HashMap<UpperMainToolbarButton, Separator> separatorMap;

  /**
   * Constructor for <code>UpperMainToolbar</code>. The last parameter sets the display String.
   * 
   * @param displayText
   *          The content of the display on the toolbar
   */
  public UpperMainToolbar(boolean isCloseIcon, boolean isMinimizeButton, boolean isMaximizeButton,
      boolean isHelpButton, boolean isHomeButton, String displayText) {
    // Horizontal box layout lets the struts and glue added in initComponents fix the gaps and push
    // the right buttons to the far edge.
    setLayout(new BoxLayout(this, BoxLayout.X_AXIS));
    separatorMap = new HashMap<>();
    upperMainToolbarButtonGroup = new ButtonGroup();
    actionListenerList = new ArrayList<ActionListener>();
    // Must exist before initComponents, which adds it to the bar; zero gaps make buttons and
    // separators touch.
    panel_center = new JPanel(new FlowLayout(FlowLayout.LEFT, 0, 0));
    panel_center.setBackground(QuasalorLookAndFeel.COLOR_PANEL_MED);

    // On a touch screen the pointer is hidden over the bar and the center strip; when the look and
    // feel is not in use the cursor is left unchanged.
    if (QuasalorLookAndFeel.isCurrentlyUsed() && QuasalorLookAndFeel.getCurrentlyUsed().isTouchScreen()) {
      setCursor(QuasalorLookAndFeel.getBlankCursor());
      panel_center.setCursor(QuasalorLookAndFeel.getBlankCursor());
    }

    // Not opaque, so the toolbar gradient shows behind the center buttons instead of the
    // background color.
    panel_center.setOpaque(false);
    // Leading separator: with buttons A and B added, the strip reads separator, A, separator, B,
    // separator.
    panel_center.add(new Separator());
    initComponents(isCloseIcon, isMinimizeButton, isMaximizeButton, isHelpButton, isHomeButton, displayText);
    // Registered after all children exist; it listens on the toolbar panel itself.
    setDoubleClickListener();
  }

  /**
   * Lets the bar drag the given window, but only when the look and feel is in use and not on a
   * touch screen; otherwise the call does nothing.
   */
  public void installWindowDraggerOnWindow(Window window) {
    if (QuasalorLookAndFeel.isCurrentlyUsed() && !QuasalorLookAndFeel.getCurrentlyUsed().isTouchScreen()) {
      new WindowDragger(window, this);
    }
  }

  /**
   * This method is able to add <code>UpperMainToolbarButton</code> to the center panel of the toolbar.<br>
   * The added objects are stack next to each other at the center of the component
   * 
   * @param button
   *          The button to be added to the center panel
   */
  public void addButtonToCenterPanel(UpperMainToolbarButton button) {
    // The button goes in first and its separator after it, which keeps the strip alternating.
    panel_center.add(button);
    // Reuses the stored separator for a button added before, so the map never holds two separators
    // for one button.
    if (!separatorMap.containsKey(button)) {
      separatorMap.put(button, new Separator());
    }
    panel_center.add(separatorMap.get(button));
    // Because of the shared ButtonGroup, selecting one center toggle button deselects the one
    // selected before.
    upperMainToolbarButtonGroup.add(button);
  }

  /**
   * This method is able to remove <code>UpperMainToolbarButton</code> from the center panel of the toolbar.
   * 
   * @param button
   *          The button to be removed
   */
  public void removeButtonFromCenterPanel(UpperMainToolbarButton button) {
    // The map entry stays, so the same separator comes back if the button is added again.
    panel_center.remove(button);
    Separator separator = separatorMap.get(button);
    // Null when the button was never added, in which case only the button removal and group
    // removal run.
    if (separator != null) {
      panel_center.remove(separator);
    }
    upperMainToolbarButtonGroup.remove(button);
  }

  /**
   * Add the given <code>ActionListener</code> to all clickable submenu such as icon, display and logoff button
   * 
   * @param listener
   *          The given listener instance
   */
  public void addActionListener(ActionListener listener) {
    // Duplicates are allowed, and such a listener receives each event once per registration.
    actionListenerList.add(listener);
  }

  /**
   * Remove the given <code>ActionListener</code> if it was added to one or more submenu
   * 
   * @param listener
   *          The given listener instance
   */
  public void removeActionListener(ActionListener listener) {
    // For a listener added more than once, only the first registration is removed.
    actionListenerList.remove(listener);
  }

  /**
   * Set the given <code>String</code> as the content of the display
   * 
   * @param text
   *          The text that will be the content of the display
   */
  public void setDisplayText(String text) {
    // display is created in initComponents, so this works on any constructed toolbar.
    display.setText(text);
  }

  /**
   * This method can be used to update the center panel visually when a new element is added
   */
  public void validateCenterPanel() {
    // Only re-lays out the center strip; call it after adding or removing center buttons so the
    // new layout takes effect.
    panel_center.validate();
  }

  /**
   * Initialize all the Components that present on the <code>UpperMainToolbar</code>
   */
  private void initComponents(boolean isCloseIcon, boolean isMinimizeButton, boolean isMaximizeButton,
      boolean isHelpButton, boolean isHomeButton, String displayText) {

    // Falls back to the Quasalor logo when the look and feel is not in use. The switch's default
    // also covers every OEM other than DVI_GEAR.
    OemVersion oemVersion = OemVersion.QUASALOR;
    if (QuasalorLookAndFeel.isCurrentlyUsed()) {
      oemVersion = QuasalorLookAndFeel.getCurrentlyUsed().getOemVersion();
    }

    ImageButton buttonLogo = null;
    switch (oemVersion) {
    case DVI_GEAR:
      buttonLogo = new ImageButton(LOGO_DVI_GEAR_IMAGE, LOGO_DVI_GEAR_IMAGE);
      break;
    default:
      buttonLogo = new ImageButton(LOGO_LWR_IMAGE, LOGO_LWR_IMAGE);
      break;
    }
    buttonLogo.setEnabled(true);
    // The logo is a button too, and it reports through the same listener list as the others.
    buttonLogo.setActionCommand(ACTIONCOMMAND_LOGO);
    buttonLogo.addActionListener(new ActionListener() {
      @Override
      public void actionPerformed(ActionEvent e) {
        invokeListeners(e);
      }
    });

    // Kept in a field because setDisplayText changes its text later.
    display = new Display();
    display.setText(displayText);

    // Help button
    button_help = new ImageButton(BUTTON_HELP_IMAGE_DEFAULT, BUTTON_HELP_IMAGE_PRESSED);
    // Every button below is built and wired whatever its flag, but it only appears on the bar when
    // its flag is true.
    button_help.setActionCommand(ACTIONCOMMAND_HELP);
    button_help.addActionListener(new ActionListener() {
      @Override
      public void actionPerformed(ActionEvent e) {
        invokeListeners(e);
      }
    });

    // Screen lock button
    if (isCloseIcon) {
      button_screenLock = new ImageButton(BUTTON_CLOSE_IMAGE_DEFAULT, BUTTON_CLOSE_IMAGE_PRESSED);
    } else {
      button_screenLock = new ImageButton(BUTTON_LOGOFF_IMAGE_DEFAULT, BUTTON_LOGOFF_IMAGE_PRESSED);
    }
    button_screenLock.setActionCommand(ACTIONCOMMAND_SCREENLOCK_CLOSE);
    button_screenLock.addActionListener(new ActionListener() {
      @Override
      public void actionPerformed(ActionEvent e) {
        invokeListeners(e);
      }
    });

    // Home button
    button_home = new ImageButton(BUTTON_HOME_IMAGE_DEFAULT, BUTTON_HOME_IMAGE_PRESSED);
    button_home.setActionCommand(ACTIONCOMMAND_HOME);
    button_home.addActionListener(new ActionListener() {

      @Override
      public void actionPerformed(ActionEvent e) {
        invokeListeners(e);
      }
    });

    // Minimize
    button_minimize = new ImageButton(BUTTON_MINIMIZE_IMAGE_DEFAULT, BUTTON_MINIMIZE_IMAGE_PRESSED);
    button_minimize.setActionCommand(ACTIONCOMMAND_MINIMIZE);
    button_minimize.addActionListener(new ActionListener() {
      @Override
      public void actionPerformed(ActionEvent e) {
        invokeListeners(e);
      }
    });

    // Maximize
    button_maximize = new ImageButton(BUTTON_MAXIMIZE_IMAGE_DEFAULT, BUTTON_MAXIMIZE_IMAGE_PRESSED);
    button_maximize.setActionCommand(ACTIONCOMMAND_MAXIMIZE);
    button_maximize.addActionListener(new ActionListener() {
      @Override
      public void actionPerformed(ActionEvent e) {
        invokeListeners(e);
      }
    });

    // The right buttons get their own box, so the glue before it pushes the whole group to the
    // right edge as one block.
    panel_rightButtons = new JPanel();
    panel_rightButtons.setBackground(QuasalorLookAndFeel.COLOR_PANEL_MED);
    panel_rightButtons.setOpaque(false);
    panel_rightButtons.setLayout(new BoxLayout(panel_rightButtons, BoxLayout.X_AXIS));

    // Each optional button is followed by a 15 pixel strut; with only help and minimize set, the
    // order is help, 15, minimize, 15, then close or log off.
    if (isHelpButton) {
      panel_rightButtons.add(button_help);
      panel_rightButtons.add(Box.createHorizontalStrut(15));
    }

    if (isHomeButton) {
      panel_rightButtons.add(button_home);
      panel_rightButtons.add(Box.createHorizontalStrut(15));
    }

    if (isMinimizeButton) {
      panel_rightButtons.add(button_minimize);
      panel_rightButtons.add(Box.createHorizontalStrut(15));
    }

    if (isMaximizeButton) {
      panel_rightButtons.add(button_maximize);
      panel_rightButtons.add(Box.createHorizontalStrut(15));
    }

    // Added unconditionally and last, so it sits nearest the right margin.
    panel_rightButtons.add(button_screenLock);

    // Final order: 20 px, logo, 40 px, display, 40 px, center strip, glue, right buttons, 20 px;
    // the glue takes all spare width.
    add(Box.createHorizontalStrut(GAP_WIDTH));
    add(buttonLogo);
    add(Box.createHorizontalStrut(40));
    add(display);
    add(Box.createHorizontalStrut(40));
    // Runs before the strip is added to the bar, laying out the leading separator.
    validateCenterPanel();
    add(panel_center);
    add(Box.createHorizontalGlue());
    add(panel_rightButtons);
    add(Box.createHorizontalStrut(GAP_WIDTH));
  }

  /**
   * Turns double clicks on the toolbar panel into an ActionEvent with ACTIONCOMMAND_DOUBLE_CLICK.
   */
  private void setDoubleClickListener() {
    addMouseListener(new MouseListener() {
      @Override
      public void mouseReleased(MouseEvent e) {
      }

      @Override
      public void mousePressed(MouseEvent e) {
      }

      @Override
      public void mouseExited(MouseEvent e) {
      }

      @Override
      public void mouseEntered(MouseEvent e) {
      }

      @Override
      public void mouseClicked(MouseEvent e) {
        // Only a click count of exactly 2 fires; a third quick click counts as 3 and fires nothing
        // more.
        if (e.getClickCount() == 2) {
          invokeListeners(new ActionEvent(UpperMainToolbar.this, 667,
              ACTIONCOMMAND_DOUBLE_CLICK));
        }
      }
    });
  }

  /**
   * Calls each registered listener synchronously on the calling thread, in the order the listeners
   * were added.
   */
  private void invokeListeners(ActionEvent e) {
    for (ActionListener actionListener : actionListenerList) {
      actionListener.actionPerformed(e);
    }
  }

  @Override
  public void focusGained(FocusEvent e) {
    // Marks the bar focused and repaints it so paintComponent picks the in-focus gradient.
    panelInFocus = true;
    repaint();
  }

  @Override
  public void focusLost(FocusEvent e) {
    panelInFocus = false;
    repaint();
  }

  @Override
  protected void paintComponent(Graphics g) {
    Graphics2D g2d = (Graphics2D) g;

    int panel_width = getWidth();
    int panel_height = getHeight();

    // The gradient runs from the top color at y 0 to the bottom color at y equal to the height.
    GradientPaint gradient = null;
    if (panelInFocus) {
      gradient = new GradientPaint(0, 0, GRADIENT_COLOR_UP_IN_FOCUS, 0, panel_height, GRADIENT_COLOR_DOWN_IN_FOCUS);
    } else {
      gradient = new GradientPaint(0, 0, GRADIENT_COLOR_UP_NOT_IN_FOCUS, 0, panel_height,
          GRADIENT_COLOR_DOWN_NOT_IN_FOCUS);
    }
    g2d.setPaint(gradient);
    // Stops one row short of the bottom: with a height of 60, the gradient fills rows 0 to 58 and
    // row 59 is left for the dark line.
    g2d.fillRect(0, 0, panel_width, panel_height - 1);

    g2d.setColor(BOTTOM_LINE_COLOR);
    g2d.drawLine(0, panel_height - 1, panel_width, panel_height - 1);
  }

  /**
   * Separator to be placed between the <code>UpperMainToolbarButton</code>'s.
   * 
   */
  private class Separator extends JPanel {
    /**
     * Two pixels wide, one column per shade, and 55 high to match the BUTTON_SIZE of
     * UpperMainToolbarButton.
     */
    final Dimension SEPARATOR_DIMENSION = new Dimension(2, 55);
    final Color SEPARATOR_LIGHTER_COLOR = new Color(218, 218, 218);
    final Color SEPARATOR_DARKER_COLOR = new Color(65, 65, 65);

    public Separator() {
      setPreferredSize(SEPARATOR_DIMENSION);
      setOpaque(false);
      setBackground(QuasalorLookAndFeel.COLOR_PANEL_MED);
    }

    /**
     * Overrides paint, so only these lines are drawn: dark at x 0, light at x 1, and the bottom
     * line color on row 54 across both columns, level with the buttons' own bottom line.
     */
    @Override
    public void paint(Graphics g) {
      g.setColor(SEPARATOR_DARKER_COLOR);
      g.drawLine(0, 0, 0, 55);
      g.setColor(SEPARATOR_LIGHTER_COLOR);
      g.drawLine(1, 0, 1, 55);
      g.setColor(BOTTOM_LINE_COLOR);
      g.drawLine(0, 54, 1, 54);
    }
  }

  /**
   * The Quasalor display graphical component.
   * 
   */
  private class Display extends JLabel {
    private boolean isClicked = false;

    public Display() {
      // Sized from the display image; pinning the preferred, minimum and maximum sizes stops
      // BoxLayout from stretching or shrinking the label, so the image fits it exactly.
      Dimension size = new Dimension(DISPLAY_IMAGE.getWidth(null), DISPLAY_IMAGE.getHeight(null));
      setPreferredSize(size);
      setMinimumSize(size);
      setMaximumSize(size);
      setSize(size);
      setFont(DISPLAY_FONT);
      setForeground(DISPLAY_FONT_COLOR);

      // The text is centered over the image, which paintComponent draws beneath it.
      setVerticalTextPosition(SwingConstants.CENTER);
      setHorizontalTextPosition(SwingConstants.CENTER);
      setHorizontalAlignment(SwingConstants.CENTER);

      addMouseListener(new MouseListener() {
        @Override
        public void mouseReleased(MouseEvent e) {
          isClicked = false;
          repaint();
        }

        @Override
        public void mousePressed(MouseEvent e) {
          // The pressed image shows and the event fires on press, not on release, so listeners run
          // while the mouse button is still down.
          isClicked = true;
          repaint();
          invokeListeners(new ActionEvent(Display.this, 666, ACTIONCOMMAND_DISPLAY));
        }

        @Override
        public void mouseExited(MouseEvent e) {
          // Leaving the label while the button is held also restores the normal image.
          isClicked = false;
          repaint();
        }

        @Override
        public void mouseEntered(MouseEvent e) {
        }

        @Override
        public void mouseClicked(MouseEvent e) {
        }
      });
    }

    @Override
    protected void paintComponent(Graphics g) {
      // The image is drawn first and super.paintComponent then draws the text on top; in the
      // reverse order the image would cover the text.
      if (isClicked) {
        g.drawImage(DISPLAY_CLICKED_IMAGE, 0, 0, null);
      } else {
        g.drawImage(DISPLAY_IMAGE, 0, 0, null);
      }
      super.paintComponent(g);
    }
  }
}
