package quasalor.webgateway.script;

/**
 * an interface to a java class.
 * all public methods in a class which implements this interface are able to call from javascipt within an html page,
 * which is hosted by a {@link WebGatewayInterface}. 
 */
public interface JavaScriptBridge {
  
  /**
   * the global JS reference name which is needed in javascript to access to the custom java class instance.
   * here a example implementation for a custom java class <i>'BearNotifications'</i>. <br>
   * <br>
   * <code>public String getJSReferenceName() { return "bearNotifications"; }</code> <br><br>
   * now you can <i>call</i> a method e.g. <i>'hasNewNotifications'</i> of the custom java class from input field in a html form as following: <br>
   * <code>&lt;form name="fooForm"&gt; <br>&nbsp;&nbsp;Name: <br>&nbsp;&nbsp;&lt;input type="input" onclick="<b>bearNotifications.hasNewNotifications()</b>" /&gt; <br>&lt;/form&gt;</code><br>
   *
   * @return the global JS reference name.
   */  
  public String getJSReferenceName();
}
