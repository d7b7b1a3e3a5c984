package quasalor.webgateway.script;

/**
 * the default java script bridge.
 * 
 * @see JavaScriptBridge
 */
public final class DefaultJavaScriptBridge implements JavaScriptBridge {
  /**
   * Pages reach this bridge under the global name "java", e.g. java.print("hi").
   */
  private static final String JS_REFERENCE = "java";

  @Override
  public String getJSReferenceName() {
    return DefaultJavaScriptBridge.JS_REFERENCE;
  }

  /**
   * exits the java swing application.
   */
  public void exit() {
    // Ends the whole JVM with status 0, not just the window.
    System.exit(0);
  }

  /**
   * writes a string to the standard output stream.
   * 
   * @param text
   *          the string to write.
   */
  public void print(String text) {
    System.out.print(text);
  }
}
