package quasalor.webgateway;

import javafx.scene.web.PopupFeatures;

/**
 * Interface for container between OS/GUI and WebEngine
 */
public interface WebGatewayContainerInterface {
    
    /**
     * Change visibility of container
     * @param isVisible
     */
    void setVisible(boolean isVisible);
    
    /**
     * Change title of container
     * @param title
     */
    void setTitle(String title);
    
    /**
     * Change size of container
     * @param width
     * @param height
     */
    void setSize(double width, double height);
    
    /**
     * Change position of container
     * @param posX
     * @param posY
     */
    void setPosition(double posX, double posY);
    
    /**
     * Return the gateway (for popup creation)
     * @return WebGateway
     */
    WebGatewayInterface getGateway();
    
    /**
     * Method called when new popup is created, can be overloaded
     * @param popupFeatures
     * @return New WebGatewayContainer or null
     * @see WebGatewayContainer
     */
    WebGatewayContainerInterface createPopup(PopupFeatures popupFeatures);
}
