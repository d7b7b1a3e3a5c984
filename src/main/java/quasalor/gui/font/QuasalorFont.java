package quasalor.gui.font;

import java.awt.Font;
import java.awt.GraphicsEnvironment;
import java.io.IOException;
import java.io.InputStream;

import quasalor.utilities.Resource;
import quasalor.utilities.logger.LwLogger;

/**
 *
 * Quasalor fonts.
 *
 */
public class QuasalorFont {
    
    /**
     * Each weight is loaded once, in the static initializer, at point size 1. Callers get sized
     * copies through the create methods. If a file cannot be loaded, the field holds an Arial
     * fallback instead, so these fields are never null after initialization.
     */
    private static final Font FONT_ROBOTO_THIN;
    private static final Font FONT_ROBOTO_THIN_ITALIC;
    
    private static final Font FONT_ROBOTO_LIGHT;
    private static final Font FONT_ROBOTO_LIGHT_ITALIC;
    
    private static final Font FONT_ROBOTO_REGULAR;
    private static final Font FONT_ROBOTO_REGULAR_ITALIC;
    
    private static final Font FONT_ROBOTO_MEDIUM;
    private static final Font FONT_ROBOTO_MEDIUM_ITALIC;

    private static final Font FONT_ROBOTO_BOLD;
    private static final Font FONT_ROBOTO_BOLD_ITALIC;
    
    private static final Font FONT_ROBOTO_BLACK;
    private static final Font FONT_ROBOTO_BLACK_ITALIC;
    
    static {
        // These are process-wide system properties, so they change text antialiasing for every
        // Swing component, not only for these fonts.
        System.setProperty("awt.useSystemAAFontSettings", "lcd");
        System.setProperty("swing.aatext", "true");
        
        // The fallback uses size 1 to match fonts from Font.createFont, which are also size 1; the
        // create methods set the real size. Bold and black fall back to plain Arial, so a failed
        // load also loses the weight.
        FONT_ROBOTO_THIN = loadFont("/quasalor/gui/font/Roboto-Thin.ttf", new Font( "Arial", Font.PLAIN, 1 ));
        FONT_ROBOTO_THIN_ITALIC = loadFont("/quasalor/gui/font/Roboto-ThinItalic.ttf", new Font( "Arial", Font.ITALIC, 1 ));
        
        FONT_ROBOTO_LIGHT = loadFont("/quasalor/gui/font/Roboto-Light.ttf", new Font( "Arial", Font.PLAIN, 1 ));
        FONT_ROBOTO_LIGHT_ITALIC = loadFont("/quasalor/gui/font/Roboto-LightItalic.ttf", new Font( "Arial", Font.ITALIC, 1 ));
        
        FONT_ROBOTO_REGULAR = loadFont("/quasalor/gui/font/Roboto-Regular.ttf", new Font( "Arial", Font.PLAIN, 1 ));
        FONT_ROBOTO_REGULAR_ITALIC = loadFont("/quasalor/gui/font/Roboto-Italic.ttf", new Font( "Arial", Font.ITALIC, 1 ));
        
        FONT_ROBOTO_MEDIUM = loadFont("/quasalor/gui/font/Roboto-Medium.ttf", new Font( "Arial", Font.PLAIN, 1 ));
        FONT_ROBOTO_MEDIUM_ITALIC = loadFont("/quasalor/gui/font/Roboto-MediumItalic.ttf", new Font( "Arial", Font.ITALIC, 1 ));
        
        FONT_ROBOTO_BOLD = loadFont("/quasalor/gui/font/Roboto-Bold.ttf", new Font( "Arial", Font.PLAIN, 1 ));
        FONT_ROBOTO_BOLD_ITALIC = loadFont("/quasalor/gui/font/Roboto-BoldItalic.ttf", new Font( "Arial", Font.ITALIC, 1 ));
        
        FONT_ROBOTO_BLACK = loadFont("/quasalor/gui/font/Roboto-Black.ttf", new Font( "Arial", Font.PLAIN, 1 ));
        FONT_ROBOTO_BLACK_ITALIC = loadFont("/quasalor/gui/font/Roboto-BlackItalic.ttf", new Font( "Arial", Font.ITALIC, 1 ));
    }
    
    /**
     * Returns the loaded font, or the fallback on any exception. The failure is logged and class
     * initialization carries on. The font is registered with both AWT and JavaFX so either toolkit
     * can find the family by name.
     */
    private static Font loadFont(String resource, Font fallback) {
        InputStream is = null;
        
        try {
            is = Resource.getResourceAsStream(resource);
            
            // Font.createFont does not close the stream, so the finally block does.
            final Font font = Font.createFont(Font.TRUETYPE_FONT, is);
            GraphicsEnvironment.getLocalGraphicsEnvironment().registerFont(font);
            
            // An exception here also yields the fallback, even though the AWT registration above
            // has already happened. The 12 only sizes the JavaFX font returned by this call, which
            // is discarded.
            javafx.scene.text.Font.loadFont(Resource.getResource(resource).toString(), 12);
            
            return font;
        }
        catch(Exception e) {
            LwLogger.logException(e);
            return fallback;
        }
        finally {
            if(is != null) {
                try {
                    // A failure while closing is ignored because the result has already been
                    // decided.
                    is.close();
                }
                catch(IOException e1) { }
            }
        }
    }
    
    /**
     * Roboto Thin Font.
     *
     * @param size the size.
     * @return derived font.
     */
    public static Font createThin(float size) {
        // deriveFont returns a new Font, so the shared base keeps size 1. Every create method
        // below works the same way.
        return FONT_ROBOTO_THIN.deriveFont(size);
    }
    
    /**
     * Roboto Thin Font Italic.
     *
     * @param size the size.
     * @return derived font.
     */
    public static Font createThinItalic(float size) {
        return FONT_ROBOTO_THIN_ITALIC.deriveFont(size);
    }
    
    /**
     * Roboto Light Font.
     *
     * @param size the size.
     * @return derived font.
     */
    public static Font createLight(float size) {
        return FONT_ROBOTO_LIGHT.deriveFont(size);
    }
    
    /**
     * Roboto Light Font Italic.
     *
     * @param size the size.
     * @return derived font.
     */
    public static Font createLightItalic(float size) {
        return FONT_ROBOTO_LIGHT_ITALIC.deriveFont(size);
    }
    
    /**
     * Roboto Regular Font.
     *
     * @param size the size.
     * @return derived font.
     */
    public static Font createRegular(float size) {
        return FONT_ROBOTO_REGULAR.deriveFont(size);
    }
    
    /**
     * Roboto Regular Font Italic.
     *
     * @param size the size.
     * @return derived font.
     */
    public static Font createRegularItalic(float size) {
        return FONT_ROBOTO_REGULAR_ITALIC.deriveFont(size);
    }
    
    /**
     * Roboto Medium Font.
     *
     * @param size the size.
     * @return derived font.
     */
    public static Font createMedium(float size) {
        return FONT_ROBOTO_MEDIUM.deriveFont(size);
    }
    
    /**
     * Roboto Medium Font Italic.
     *
     * @param size the size.
     * @return derived font.
     */
    public static Font createMediumItalic(float size) {
        return FONT_ROBOTO_MEDIUM_ITALIC.deriveFont(size);
    }
    
    /**
     * Roboto Bold Font.
     *
     * @param size the size.
     * @return derived font.
     */
    public static Font createBold(float size) {
        return FONT_ROBOTO_BOLD.deriveFont(size);
    }
    
    /**
     * Roboto Bold Font Italic.
     *
     * @param size the size.
     * @return derived font.
     */
    public static Font createBoldItalic(float size) {
        return FONT_ROBOTO_BOLD_ITALIC.deriveFont(size);
    }
    
    /**
     * Roboto Black Font.
     *
     * @param size the size.
     * @return derived font.
     */
    public static Font createBlack(float size) {
        return FONT_ROBOTO_BLACK.deriveFont(size);
    }
    
    /**
     * Roboto Black Font Italic.
     *
     * @param size the size.
     * @return derived font.
     */
    public static Font createBlackItalic(float size) {
        return FONT_ROBOTO_BLACK_ITALIC.deriveFont(size);
    }

    /**
     * Constructor.
     */
    private QuasalorFont() { }

}
