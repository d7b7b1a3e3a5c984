package quasalor.webgateway.javafx;

import javafx.application.Platform;
import javafx.scene.web.PopupFeatures;
import javafx.stage.Stage;
import javafx.stage.Window;

import quasalor.webgateway.WebGatewayContainerInterface;

/**
 * Abstract class that implement <b>Container</b> between OS/GUI and WebEngine.
 * Abstract class remove the methods who have been already implemented for JavaFX : <br/>
 * <ul>
 * <li>setVisible</li>
 * <li>setTitle</li>
 * <li>setSize</li>
 * <li>setPosition</li>
 * </ul>
 * Must be overloadded :
 * <ul>
 * <li>getGateway</li>
 * <li>createPopup</li>
 * </ul>
 */
public abstract class WebGatewayContainer implements WebGatewayContainerInterface {
    
    /**
     * Find window for the actual container
     *
     * @return Window or null
     */
    protected Window getWindow() {
        // This returns null while the gateway is not attached to a scene.
        return getGateway().getScene() == null ? null : getGateway().getScene().getWindow();
    }
    
    /**
     *
     * {@inheritDoc }
     */
    @Override
    public void setVisible(boolean isVisible) {
        // Each setter runs later on the FX Application Thread. It does nothing unless the window
        // is a Stage, including when there is no window yet.
        Platform.runLater(() -> {
            Object window = getWindow();
            if (window instanceof Stage) {
                if (isVisible) {
                    ((Stage) window).show();
                } else {
                    ((Stage) window).hide();
                }
            }
        });
    }
    
    /**
     *
     * {@inheritDoc }
     */
    @Override
    public void setTitle(String title) {
        Platform.runLater(() -> {
            Object window = getWindow();
            if (window instanceof Stage) {
                ((Stage) window).setTitle(title);
            }
        });
    }
    
    /**
     *
     * {@inheritDoc }
     */
    @Override
    public void setSize(double width, double height) {
        Platform.runLater(() -> {
            Object window = getWindow();
            // These set the Stage's outer window size, as received from the page's resize request.
            if (window instanceof Stage) {
                ((Stage) window).setWidth(width);
                ((Stage) window).setHeight(height);
            }
        });
    }
    
    /**
     *
     * {@inheritDoc }
     */
    @Override
    public void setPosition(double x, double y) {
        Platform.runLater(() -> {
            Object window = getWindow();
            if (window instanceof Stage) {
                ((Stage) window).setX(x);
                ((Stage) window).setY(y);
            }
        });
    }
    
    /**
     *
     * {@inheritDoc }
     */
    @Override
    public abstract WebGateway getGateway();
    
    /**
     *
     * {@inheritDoc }
     */
    @Override
    public abstract WebGatewayContainer createPopup(PopupFeatures popupFeatures);
}
