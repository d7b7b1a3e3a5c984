/*
 * Abstract base that drives the Swing window holding a subclass's JWebGateway. Each setter finds
 * the gateway panel's window ancestor and applies the change later on the AWT event thread via
 * invokeLater. Subclasses supply the gateway and the containers for popups.
 */
package quasalor.webgateway.swing;

import java.awt.Dialog;
import java.awt.EventQueue;
import java.awt.Frame;
import java.awt.Point;
import java.awt.Window;

import javafx.scene.web.PopupFeatures;

import javax.swing.SwingUtilities;

import quasalor.webgateway.WebGatewayContainerInterface;

public abstract class JWebGatewayContainer implements WebGatewayContainerInterface {

  
  protected Window getWindow() {
    // Returns null while the gateway panel is not inside any window.
    return SwingUtilities.getWindowAncestor(this.getGateway());
  }
  
  
  @Override
  public void setVisible(boolean isVisible){
    EventQueue.invokeLater(() -> {
                                   Window window = this.getWindow();
                                   // The instanceof test also rejects null, so the call does
                                   // nothing until the panel sits in a window.
                                   if(window instanceof Window) window.setVisible(isVisible);
                                 });
  }
  
  
  @Override
  public void setTitle(final String title){
    EventQueue.invokeLater(() -> {
                                   Window  window  = this.getWindow();
                                   // Only Frame and Dialog carry a title; any other Window kind is
                                   // left unchanged.
                                   if(window instanceof Frame) {
                                     ((Frame)window).setTitle(title);
                                   }else if(window instanceof Dialog) {
                                     ((Dialog)window).setTitle(title);
                                   }
                                 });
  }
  
  
  @Override
  public void setSize(final double width, final double height){
    EventQueue.invokeLater(() -> {
                                   Window  window  = this.getWindow();
                                   // The request is compared with the gateway panel's size, not
                                   // the window's. If either dimension differs, the whole window
                                   // gets the values truncated to int. For example, a 700x480
                                   // panel with a 700x480 request is left alone, while an 800x600
                                   // request sets the window's outer size to 800x600.
                                   if( (window instanceof Window)
                                       &&((this.getGateway().getWidth() != width)
                                           ||(this.getGateway().getHeight() != height)
                                         )
                                     ){
                                     window.setSize((int) width, (int) height);
                                   }
                                 });
  }
  
  
  @Override
  public void setPosition(final double x, final double y){
    EventQueue.invokeLater(() -> {
                                   Window  window  = this.getWindow();
                                   if(window instanceof Window){
                                     // The window is moved only when its current location differs
                                     // from x or y; the new location is truncated to int.
                                     Point p = window.getLocation();
                                     if((p.getX() != x)||(p.getY() != y)){
                                       window.setLocation((int) x, (int) y);
                                     }
                                   }
                                 });
  }
  
  
  /**
   * Every setter here locates its window through this panel.
   */
  @Override
  public abstract JWebGateway getGateway();
  
  
  /**
   * Receives the JavaFX popup features and returns the container for the new window.
   */
  @Override
  public abstract JWebGatewayContainer createPopup(PopupFeatures popupFeatures);

}
