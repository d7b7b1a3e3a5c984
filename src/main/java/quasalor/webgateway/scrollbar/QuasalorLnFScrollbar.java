/*
 * Builds a WebKit scrollbar style sheet whose scrollbar background takes a given color, and packs
 * it into a base64 CSS data URI. The constructor fills the CSS template with the color as six hex
 * digits, encodes the text and keeps the finished URI. The getter then hands back that stored
 * string each time.
 */
package quasalor.webgateway.scrollbar;

import java.awt.Color;

import javax.xml.bind.DatatypeConverter;

public class QuasalorLnFScrollbar implements ScrollbarSkin {
  public static final Color DEFAULT_BG_COLOR  =  new Color( 61,  61,  61);
  public static final Color CUTTING_BG_COLOR  =  new Color( 30,  30,  30);

  /**
   * The single %s in the ::-webkit-scrollbar rule receives the hex color. The track, thumb and
   * corner colors are fixed.
   */
  private static final String BASE_CSS =
    "::-webkit-scrollbar-track {\n"
      + "    -webkit-box-shadow: inset 0 0 6px rgba(0,0,0,0.3);\n"
      + "    border-radius: 10px;\n"
      + "    background-color: #606060;\n"
      + "}\n"
      + "::-webkit-scrollbar {\n"
      + "    width: 20px;\n"
      + "    height: 20px;\n"
      + "    background-color: #%s;\n"
      + "}\n"
      + "::-webkit-scrollbar-thumb {\n"
      + "    border-radius: 10px;\n"
      + "    -webkit-box-shadow: inset 0 0 6px rgba(0,0,0,0.5);\n"
      + "    background-color: #202020;\n"
      + "    border:1px solid #606060;\n"
      + "}\n"
      + "::-webkit-scrollbar-corner {\n"
      + "    background-color: #202020;\n"
      + "}"
    ;
  
  private Color   background;
  private String  uri;
  
  public QuasalorLnFScrollbar(Color background) {
    this.background = background;
    // background is private and has no setter, so the URI built here stays in step with the color
    // for the object's whole life.
    this.uri        = createURI();
  }
  
  /**
   * Each channel becomes two lowercase hex digits; for example DEFAULT_BG_COLOR (61, 61, 61) gives
   * "3d3d3d".
   */
  private String convertColor() {
    return String.format("%02x%02x%02x", this.background.getRed(), this.background.getGreen(), this.background.getBlue());
  }
  
  private String createURI() {
    // The formatted CSS is turned into bytes with getBytes() and base64 encoded, and the result
    // fills the %s of DATA_URI_BASE.
    return String.format(ScrollbarSkin.DATA_URI_BASE
                         , DatatypeConverter.printBase64Binary(String.format(QuasalorLnFScrollbar.BASE_CSS
                                                                             , this.convertColor()
                                                                             ).getBytes()
                                                               )
                         );
  }
  
  @Override
  public String getScrollbarURI() {
    return this.uri;
  }
  
}
