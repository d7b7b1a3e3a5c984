package quasalor.webgateway;

import javafx.scene.web.WebView;

import quasalor.webgateway.script.JavaScriptBridge;
import quasalor.webgateway.scrollbar.ScrollbarSkin;

/**
 * Interface for gateway between OS and WebEngine
 */
public interface WebGatewayInterface {
    /**
     * Return the browser in the gateway
     * @return WebView
     */
    WebView getBrowser();
    
    /**
     * Enable or not Debug features (context menu with reload and inspector)
     * @param isDebugEnabled
     */
    void setDebugEnabled(boolean isDebugEnabled);
    
    /**
     * Enable or not tooltip for status text (such as URL)
     * @param isStatusEnabled
     */
    void setStatusTextEnabled(boolean isStatusEnabled);
    
    /**
     * Change css for scrollbars
     * @param skin
     */
    void setScrollbarSkin(ScrollbarSkin skin);
    
    /**
     * Add JavaScript bridge between Local<>JS
     * @param bridge
     */
    void addScriptBridge(JavaScriptBridge bridge);
    
    /**
     * remove JavaScript bridge between Local<>JS
     * @param bridge 
     */
    void removeScriptBridge(JavaScriptBridge bridge);
    
    /**
     * Remove all JavaScript bridge between Local<>JS
     */
    void removeAllScriptBridge();
    
    /**
     * Open webpage with URL
     * @param url
     */
    void setPage(String url);
}
