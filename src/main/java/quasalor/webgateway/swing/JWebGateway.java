/*
 * Swing panel that hosts a JavaFX WebView. createInstance builds the panel and runs createScene on
 * the FX thread, blocking the caller until the scene exists. createScene configures the view
 * through WebViewFactory from the current flags and bridges. The debug, status, skin and page
 * setters post their work to the FX thread with runLater, so each call returns before it takes
 * effect.
 */
package quasalor.webgateway.swing;

import java.util.HashSet;

import javafx.application.Platform;
import javafx.embed.swing.JFXPanel;
import javafx.scene.Scene;
import javafx.scene.layout.BorderPane;
import javafx.scene.web.WebView;

import quasalor.utilities.SwingFXUtilities;
import quasalor.webgateway.WebGatewayContainerInterface;
import quasalor.webgateway.WebGatewayInterface;
import quasalor.webgateway.WebViewFactory;
import quasalor.webgateway.script.DefaultJavaScriptBridge;
import quasalor.webgateway.script.JavaScriptBridge;
import quasalor.webgateway.scrollbar.ScrollbarSkin;

public class JWebGateway extends JFXPanel implements WebGatewayInterface {
  /**
   * Read by createScene while createInstance runs. After that, a change reaches the view only
   * through the runLater calls in the setters.
   */
  protected boolean                     isDebugEnabled  = false;
  protected boolean                     isStatusEnabled = false;

  protected WebView                     browser;
  protected DefaultJavaScriptBridge     defaultBridge   = new DefaultJavaScriptBridge();
  protected HashSet<JavaScriptBridge>   bridges         = new HashSet<>();


  public static JWebGateway createInstance(final WebGatewayContainerInterface gwcInterface) {
    SwingFXUtilities.initialize();
    
    JWebGateway instance = new JWebGateway();
    // Off the FX thread, the caller holds sync while posting the task, and wait releases it. The
    // task can therefore only set done and notify after waiting has begun, and the loop covers
    // spurious wakeups. An interrupt ends the wait early and can return an instance whose browser
    // is still null.
    if (!Platform.isFxApplicationThread()) {
      final Object sync = new Object();
      final boolean[] done = new boolean[1];
      synchronized(sync) {
        Platform.runLater(() -> {
          instance.createScene(gwcInterface);
          synchronized(sync){done[0] = true; sync.notifyAll();};
        });
        
        try {
          while(!done[0]) sync.wait();
        }
        catch (InterruptedException e) {
  
        }
      }
    }else{
      // Waiting here would block the very thread the queued task needs, so the scene is built
      // directly.
      instance.createScene(gwcInterface);
    }

    return instance;
  }
  
  
  protected JWebGateway(){
  }
  
  
  protected final void createScene(final WebGatewayContainerInterface gwcInterface){
    BorderPane  layout  = new BorderPane();

    this.browser = WebViewFactory.createWebView(gwcInterface);
    WebViewFactory.setDebugEnabled(this.browser, this.isDebugEnabled);
    WebViewFactory.setStatusTextEnabled(this.browser, this.isStatusEnabled);
    // The default bridge and the current bridge set are handed to the factory at scene creation.
    WebViewFactory.setJSBridges(this.browser, this.defaultBridge, this.bridges);

    layout.setCenter(this.browser);

    Scene scene = new Scene(layout);
    this.setScene(scene);
  }
  
  
  @Override
  public WebView getBrowser(){
    return this.browser;
  }
  

  @Override
  public void setDebugEnabled(boolean isDebugEnabled) {
    this.isDebugEnabled = isDebugEnabled;

    // Assumes browser is already set, which holds once createInstance has returned without
    // interruption.
    Platform.runLater(() -> {
                                WebViewFactory.setDebugEnabled(this.browser, isDebugEnabled);
                              });
  }
  
  
  @Override
  public void setStatusTextEnabled(boolean isStatusEnabled) {
    this.isStatusEnabled = isStatusEnabled;
    
    Platform.runLater(() -> {
                                WebViewFactory.setStatusTextEnabled(this.browser, isStatusEnabled);
                              });
  }
  
  
  @Override
  public void setScrollbarSkin(final ScrollbarSkin skin) {
    Platform.runLater(() -> {
                                this.browser.getEngine().setUserStyleSheetLocation(skin.getScrollbarURI());
                              });
  }

  
  @Override 
  public final void addScriptBridge(final JavaScriptBridge bridge) {
    // Uses HashSet semantics: adding an equal bridge twice keeps one entry, and removing an absent
    // one does nothing.
    this.bridges.add(bridge);
  } 
  
  
  @Override 
  public final void removeScriptBridge(final JavaScriptBridge bridge) {
    this.bridges.remove(bridge);
  } 

  @Override 
  public final void removeAllScriptBridge() {
    this.bridges.clear();
  } 
  
  
  @Override
  public void setPage(final String url){
    Platform.runLater(() -> {
                                // The load is queued, so setPage returns before loading starts.
                                this.browser.getEngine().load(url);
                              });
  }
  
}
