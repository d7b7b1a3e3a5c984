/*
 * Implements a Synth look and feel whose styles come from synth.xml, plus static helpers shared by
 * the GUI: fixed colors, an image cache keyed by resource path, a transparent cursor, and access
 * to the look and feel installed in UIManager. The constructor loads the styles and the blank
 * cursor before storing the OEM version and the touch-screen flag that callers read back through
 * the getters.
 */
package quasalor.gui;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Image;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;
import java.text.ParseException;
import java.util.HashMap;

import javax.imageio.ImageIO;
import javax.swing.UIManager;
import javax.swing.plaf.synth.SynthLookAndFeel;

import quasalor.utilities.OemVersion;
import quasalor.utilities.Resource;

public class QuasalorLookAndFeel extends SynthLookAndFeel
{
  private static final boolean IS_DEBUG = false;

  public static final Color
    COLOR_PANEL_LIGHT = new Color(190, 190, 190),
    COLOR_PANEL_MED = new Color(61, 61, 61),
    COLOR_PANEL_DARK = new Color(30, 30, 30),
    COLOR_GREEN = new Color(33, 170, 0),
    COLOR_YELLOW = new Color(189, 162, 66),
    COLOR_RED = new Color(202, 78, 78),
    COLOR_TEXT = Color.WHITE,
    COLOR_TEXT_DISABLED = new Color(113, 113, 113);

  /**
   * Caches each loaded image by its path, so repeated loadImage calls read a resource only once.
   */
  private static HashMap<String, Image> imageMap = new HashMap<String, Image>();
  private static Cursor blankCursor;

  private OemVersion oemVersion;
  private boolean isTouchScreen;

  public QuasalorLookAndFeel(OemVersion oemVersion, boolean isTouchScreen) throws ParseException, IOException
  {
    super();
    // Passing this class lets Synth resolve resource paths inside the XML relative to it.
    load(Resource.getResourceAsStream("/quasalor/gui/synth/synth.xml"), QuasalorLookAndFeel.class);
    loadBlankCursor();

    // A null OEM version falls back to QUASALOR, so getOemVersion never returns null.
    this.oemVersion = (oemVersion == null) ? OemVersion.QUASALOR : oemVersion;
    this.isTouchScreen = isTouchScreen;
  }

  public OemVersion getOemVersion() {
    return oemVersion;
  }

  public boolean isTouchScreen() {
    return isTouchScreen;
  }

  @Override
  public String getDescription() {
    return "Look And Feel created by Example Vendor Ltd.";
  }

  @Override
  public String getID() {
    return getClass().getSimpleName();
  }

  @Override
  public String getName() {
    return getClass().getSimpleName();
  }

  @Override
  public boolean isNativeLookAndFeel() {
    return false;
  }

  @Override
  public boolean isSupportedLookAndFeel() {
    return true;
  }

  public static String getImgPath(String path) {
    return "quasalor/gui/images/" + path;
  }

  public static Image loadImage(String imagePath)
  {
    if (imagePath == null) return null;
    try
    {
      // A cached entry is returned even when it is null, because ImageIO.read returns null when no
      // reader fits the data and that result is stored as well.
      if (imageMap.containsKey(imagePath)) return imageMap.get(imagePath);

      InputStream in = Resource.getResourceAsStream(imagePath);
      try
      {
        Image image = ImageIO.read(in);
        imageMap.put(imagePath, image);
        return image;
      }
      finally
      {
        if (in != null) in.close();
      }
    }
    catch (IOException e)
    {
      // On a read failure the stack trace is printed and null is returned; nothing is cached, so a
      // later call reads the resource again.
      e.printStackTrace();
    }

    return null;
  }

  public static Cursor getBlankCursor() {
    // The cursor is also built lazily here, so it is available even if no instance was ever
    // constructed.
    if (blankCursor == null) loadBlankCursor();
    return blankCursor;
  }

  private static void loadBlankCursor()
  {
    Image cursorImg = null;
    // A new ARGB image starts with every pixel fully transparent, so the cursor shows nothing; its
    // hotspot is the top-left corner.
    cursorImg = new BufferedImage(16, 16, BufferedImage.TYPE_INT_ARGB);
    blankCursor = Toolkit.getDefaultToolkit().createCustomCursor(cursorImg, new Point(0, 0), "blank cursor");
  }

  public static boolean isCurrentlyUsed() {
    return UIManager.getLookAndFeel() instanceof QuasalorLookAndFeel;
  }

  public static QuasalorLookAndFeel getCurrentlyUsed() {
    // Returns null whenever another look and feel is installed, so callers must check the result.
    return (QuasalorLookAndFeel)(isCurrentlyUsed() ? UIManager.getLookAndFeel() : null);
  }
}
