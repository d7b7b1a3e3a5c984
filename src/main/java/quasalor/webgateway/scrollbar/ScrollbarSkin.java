/*
 * Supplies a style sheet URI; DATA_URI_BASE takes base64 CSS at its %s.
 */
package quasalor.webgateway.scrollbar;

public interface ScrollbarSkin {
  public static final String  DATA_URI_BASE = "data:text/css;base64,%s";

  public String getScrollbarURI();
  

}
