/*
 * Builds JavaFX WebViews whose engine events are forwarded to a WebGatewayContainerInterface, and
 * switches optional features on an existing view. createWebView turns off the built-in context
 * menu and wires popup, visibility and resize events to the container. setDebugEnabled and
 * setStatusTextEnabled each replace the handler they use, so the last call wins. setJSBridges
 * instead adds a new load listener on every call.
 */
package quasalor.webgateway;

import java.util.HashSet;

import javafx.beans.value.ObservableValue;
import javafx.concurrent.Worker;
import javafx.geometry.Point2D;
import javafx.geometry.Rectangle2D;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.MenuItem;
import javafx.scene.control.Tooltip;
import javafx.scene.input.MouseButton;
import javafx.scene.web.PopupFeatures;
import javafx.scene.web.WebEvent;
import javafx.scene.web.WebView;

import quasalor.webgateway.inspector.Inspector;
import quasalor.webgateway.script.DefaultJavaScriptBridge;
import quasalor.webgateway.script.JavaScriptBridge;

import netscape.javascript.JSObject;

/**
 * WebView factory simplification
 */
public final class WebViewFactory {

    /**
     * Create a WebView wired to the given container
     *
     * @param gwcInterface
     * @return WebView
     */
    public static WebView createWebView(WebGatewayContainerInterface gwcInterface) {
        WebView browser = new WebView();
        // The built-in menu is turned off so that the menu from setDebugEnabled is the only one a
        // right click shows.
        browser.setContextMenuEnabled(false);
        setPopupHandler(browser, gwcInterface);
        setOnVisibilityChanged(browser, gwcInterface);
        setOnResized(browser, gwcInterface);
        return browser;
    }

    private static void setPopupHandler(WebView browser, WebGatewayContainerInterface gwcInterface) {
        browser.getEngine().setCreatePopupHandler((PopupFeatures popupFeatures) -> {
            WebGatewayContainerInterface newgwcInterface = gwcInterface.createPopup(popupFeatures);
            // Returning null blocks the popup, while returning the new container's engine makes
            // the popup page load into that gateway's browser.
            return newgwcInterface == null ? null : newgwcInterface.getGateway().getBrowser().getEngine();
        });
    }

    private static void setOnVisibilityChanged(WebView browser, WebGatewayContainerInterface gwcInterface) {
        browser.getEngine().setOnVisibilityChanged((WebEvent<Boolean> e) -> {
            gwcInterface.setVisible(e.getData());
        });
    }

    private static void setOnResized(WebView browser, WebGatewayContainerInterface gwcInterface) {
        browser.getEngine().setOnResized((WebEvent<Rectangle2D> e) -> {
            // The page's requested window bounds drive the container. For example, a rectangle at
            // (100, 50) of 800x600 gives setSize(800, 600) and setPosition(100, 50).
            gwcInterface.setSize(e.getData().getWidth(), e.getData().getHeight());
            gwcInterface.setPosition(e.getData().getMinX(), e.getData().getMinY());
        });
    }

    /**
     * Enable or not the debug context menu (reload, inspect)
     *
     * @param browser
     * @param isDebugEnabled
     */
    public static void setDebugEnabled(WebView browser, boolean isDebugEnabled) {
        if (isDebugEnabled) {
            ContextMenu contextMenu = new ContextMenu();
            MenuItem reload = new MenuItem("Reload");
            reload.setOnAction(e -> browser.getEngine().reload());
            MenuItem inspect = new MenuItem("Inspect");
            inspect.setOnAction(e -> Inspector.executeInspector(browser.getEngine()));
            contextMenu.getItems().addAll(reload, inspect);
            // A single menu instance is reused. A secondary press opens it at the pointer, and any
            // other button closes it.
            browser.setOnMousePressed(e -> {
                if (e.getButton() == MouseButton.SECONDARY) {
                    contextMenu.show(browser, e.getScreenX(), e.getScreenY());
                } else {
                    contextMenu.hide();
                }
            });
        } else {
            // Clearing the handler removes the debug menu, and with the built-in menu off no menu
            // appears at all.
            browser.setOnMousePressed(null);
        }
    }

    /**
     * Enable or not the status text tooltip
     *
     * @param browser
     * @param isStatusEnabled
     */
    public static void setStatusTextEnabled(WebView browser, boolean isStatusEnabled) {
        if (isStatusEnabled) {
            // Each enabling call makes its own tooltip, which only this listener captures.
            final Tooltip tt = new Tooltip();
            browser.getEngine().setOnStatusChanged((WebEvent<String> event) -> {
                String status = event.getData();
                tt.setMaxWidth(browser.getWidth() - 6); // 3px de marge a gauche et 3px de marge a droite
                // A null or empty status, for example when the pointer leaves a link, hides the
                // tooltip.
                if (status == null || status.isEmpty()) {
                    tt.hide();
                } else {
                    // Tooltip.show takes screen coordinates, so the point is converted from view
                    // coordinates.
                    Point2D p = browser.localToScreen(3, browser.getHeight() - 36); // en bas a gauche de la vue
                    tt.setText(status);
                    tt.show(browser, p.getX(), p.getY());
                }
            });
        } else {
            browser.getEngine().setOnStatusChanged(null);
        }
    }

    /**
     * Expose the bridges to the page window once loading succeeded
     *
     * @param browser
     * @param defaultBridge
     * @param bridges
     */
    public static void setJSBridges(WebView browser, DefaultJavaScriptBridge defaultBridge, HashSet<JavaScriptBridge> bridges) {
        // Members set on window are lost when a new document loads, so the bridges are set again
        // after every successful load. The set is read at that moment, so bridges added to it
        // later appear from the next load on.
        browser.getEngine().getLoadWorker().stateProperty().addListener((ObservableValue<? extends Worker.State> ov, Worker.State oldState, Worker.State newState) -> {
            if (newState == Worker.State.SUCCEEDED) {
                JSObject jsobj = (JSObject) browser.getEngine().executeScript("window");
                for (JavaScriptBridge bridge : bridges) {
                    jsobj.setMember(bridge.getJSReferenceName(), bridge);
                }
                // The default bridge is set last, so it replaces any bridge that uses the same
                // reference name.
                jsobj.setMember(defaultBridge.getJSReferenceName(), defaultBridge);
            }
        });
    }
    
    /**
     * Only static methods are offered, so the class is never instantiated.
     */
    private WebViewFactory() {
        // Not used
    }
}
