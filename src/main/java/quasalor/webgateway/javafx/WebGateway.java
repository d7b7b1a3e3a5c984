package quasalor.webgateway.javafx;

import java.util.HashSet;

import javafx.application.Platform;
import javafx.scene.layout.BorderPane;
import javafx.scene.web.WebView;

import quasalor.webgateway.WebGatewayContainerInterface;
import quasalor.webgateway.WebGatewayInterface;
import quasalor.webgateway.WebViewFactory;
import quasalor.webgateway.script.DefaultJavaScriptBridge;
import quasalor.webgateway.script.JavaScriptBridge;
import quasalor.webgateway.scrollbar.ScrollbarSkin;

/**
 * WebView Gateway
 */
public class WebGateway extends BorderPane implements WebGatewayInterface {

    /**
     * These defaults are applied by createScene. Later setters update both the flags and the view.
     */
    protected boolean isDebugEnabled = false;
    protected boolean isStatusEnabled = false;
    protected WebView browser;
    protected DefaultJavaScriptBridge defaultBridge = new DefaultJavaScriptBridge();
    protected HashSet<JavaScriptBridge> bridges = new HashSet<>();

    /**
     * Create a WebGateway as Instance of default WebGateway
     *
     * @param gwcInterface
     * @return WebGateway
     */
    public static WebGateway createInstance(WebGatewayContainerInterface gwcInterface) {
        // The constructor does not create the browser. Every setter dereferences browser, so
        // createScene must run first.
        WebGateway instance = new WebGateway();
        instance.createScene(gwcInterface);
        return instance;
    }

    protected WebGateway() {
        // use createInstance to get an initialized gateway
    }

    /**
     * The live bridges set is handed over, not a copy. Later add and remove calls take effect on
     * the next successful load.
     */
    protected final void createScene(WebGatewayContainerInterface gwcInterface) {
        browser = WebViewFactory.createWebView(gwcInterface);
        WebViewFactory.setDebugEnabled(browser, isDebugEnabled);
        WebViewFactory.setStatusTextEnabled(browser, isStatusEnabled);
        WebViewFactory.setJSBridges(browser, defaultBridge, bridges);
        setCenter(browser);
    }

    /**
     * Return the browser.
     *
     * @return
     */
    @Override
    public WebView getBrowser() {
        return browser;
    }

    /**
     * Enable or not Debug features (activate context menu)
     *
     * @param isDebugEnabled
     */
    @Override
    public void setDebugEnabled(boolean isDebugEnabled) {
        this.isDebugEnabled = isDebugEnabled;
        // The field changes at once. The view change is queued on the FX Application Thread, so
        // this can be called from another thread.
        Platform.runLater(() -> WebViewFactory.setDebugEnabled(browser, isDebugEnabled));
    }

    /**
     * Enable or not STATUS tooltip (usefull)
     *
     * @param isStatusEnabled
     */
    @Override
    public void setStatusTextEnabled(boolean isStatusEnabled) {
        this.isStatusEnabled = isStatusEnabled;
        Platform.runLater(() -> WebViewFactory.setStatusTextEnabled(browser, isStatusEnabled));
    }

    /**
     * Change css for scrollbars
     *
     * @param skin
     */
    @Override
    public void setScrollbarSkin(ScrollbarSkin skin) {
        // This replaces any user stylesheet already set on the engine.
        Platform.runLater(() -> browser.getEngine().setUserStyleSheetLocation(skin.getScrollbarURI()));
    }

    /**
     * Add JavaScript bridge between Local<>JS
     *
     * @param bridge
     */
    @Override
    public final void addScriptBridge(JavaScriptBridge bridge) {
        // The set ignores a bridge that is already present. The bridge is only exposed to the page
        // after the next successful load.
        bridges.add(bridge);
    }

    /**
     * remove JavaScript bridge between Local<>JS
     *
     * @param bridge
     */
    @Override
    public final void removeScriptBridge(JavaScriptBridge bridge) {
        bridges.remove(bridge);
    }

    /**
     * Remove all JavaScript bridge between Local<>JS
     */
    @Override
    public final void removeAllScriptBridge() {
        bridges.clear();
    }

    /**
     * Open webpage with URL
     *
     * @param url
     */
    @Override
    public void setPage(String url) {
        // Loading is queued on the FX Application Thread like the other setters.
        Platform.runLater(() -> browser.getEngine().load(url));
    }
}
