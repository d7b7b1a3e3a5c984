package quasalor.gui.component.window.toolbar;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.RenderingHints;

import javax.swing.JToggleButton;

import quasalor.gui.QuasalorLookAndFeel;
import quasalor.gui.font.QuasalorFont;

/**
 * The <code>UpperMainToolbarButton</code> class is a visual help for the <code>UpperMainToolbar</code>. It is a toggle
 * button drawn in the toolbar's style with an icon on the left and the text aligned to the right.
 * 
 * 
 */
public class UpperMainToolbarButton extends JToggleButton {
  private static final String SELECTED_BUTTON_IMAGE_PATH = "toolbar/header_button_active.png";
  // Button font
  final Font DEFAULT_BUTTON_FONT = QuasalorFont.createRegular(14.0F);
  final Color DEFAULT_BUTTON_FONT_COLOR = new Color(255, 255, 255);
  final Color SELECTED_BUTTON_FONT_COLOR = new Color(15, 189, 26);
  /**
   * The preferred size only. The painting below uses the actual width and height.
   */
  static final Dimension BUTTON_SIZE = new Dimension(136, 55);
  final int GAP = 10;
  // Image
  private Image iconImage;
  private Image buttonSelectedImage;

  public UpperMainToolbarButton() {
    initComponent();
  }

  /**
   * Constructor for <code>UpperMainToolbarButton</code>, it uses the <code>Image</code> and the <code>String</code>
   * variable
   * 
   * @param iconImage
   *          The given <code>Image</code> will be the button image
   * @param text
   *          The button text, it must not be null
   */
  public UpperMainToolbarButton(Image iconImage, String text) {
    this.iconImage = iconImage;
    setText(text);
    initComponent();
  }

  public UpperMainToolbarButton(Image iconImage) {
    this.iconImage = iconImage;
    initComponent();
  }

  public UpperMainToolbarButton(String text) {
    setText(text);
    initComponent();
  }

  /**
   * Sets the given <code>Image</code> as the icon. It will be the <code>Image</code> of the button.
   * 
   * @param img
   *          The image that will be the button icon
   */
  public void setImage(Image img) {
    // Does not repaint. The new icon shows on the next repaint.
    iconImage = img;
  }

  private void initComponent() {
    setPreferredSize(BUTTON_SIZE);
    setOpaque(false);

    // Each button loads the selected-state image itself.
    buttonSelectedImage = QuasalorLookAndFeel.loadImage(QuasalorLookAndFeel.getImgPath(SELECTED_BUTTON_IMAGE_PATH));
  }

  @Override
  public void paint(Graphics g) {
    int width = getWidth();
    int height = getHeight();

    Graphics2D g2d = (Graphics2D) g;

    if (isSelected()) {
      g2d.drawImage(buttonSelectedImage, 0, 0, null);
    } else {

      // Uses the toolbar's in-focus gradient so an unselected button blends into the toolbar.
      GradientPaint gradient = new GradientPaint(0, 0, UpperMainToolbar.GRADIENT_COLOR_UP_IN_FOCUS, 0, height,
          UpperMainToolbar.GRADIENT_COLOR_DOWN_IN_FOCUS);
      g2d.setPaint(gradient);
      g2d.fillRect(0, 0, width, height);

      g2d.setColor(UpperMainToolbar.BOTTOM_LINE_COLOR);
      g2d.drawLine(0, height - 1, width, height - 1);
    }

    // Buttons created without an image have no icon to draw
    if (iconImage != null) {
      // Centered vertically at x = GAP. With height 55 and a 32 px icon, y = (55 - 32) / 2 = 11.
      g2d.drawImage(iconImage, GAP, (height - iconImage.getHeight(null)) / 2, null);
    }

    g2d.setFont(DEFAULT_BUTTON_FONT);
    g2d.setColor(isSelected() ? SELECTED_BUTTON_FONT_COLOR : DEFAULT_BUTTON_FONT_COLOR);
    g2d.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_LCD_HRGB);
    FontMetrics fontMetrics = g2d.getFontMetrics();
    // Text must not be null, because stringWidth and drawString fail on null.
    int width_text = fontMetrics.stringWidth(getText());
    // Right-aligned with a GAP margin and a fixed baseline at 31. With width 136 and text 60 px
    // wide, x = 136 - 10 - 60 = 66.
    g2d.drawString(getText(), width - GAP - width_text, 31);
  }
}
