/*
 * Swing counterpart of the JavaFX demo. It puts a JWebGateway in a 700x500 frame, loads the first
 * argument and shows the frame on the event thread. Closing the main frame exits the JVM.
 */
package quasalor.webgateway.test;

import java.awt.BorderLayout;
import java.awt.EventQueue;

import javafx.scene.web.PopupFeatures;

import javax.swing.JFrame;

import quasalor.utilities.logger.LwLogger;
import quasalor.webgateway.swing.JWebGateway;
import quasalor.webgateway.swing.JWebGatewayContainer;

public class TestSwing {
  public static void main(String[] args) {
    if((args != null)&&(args.length >= 1)) {
      LwLogger.initStandardLogger();
      
      JFrame        frame = new JFrame();
      frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
      GatewayContainer  gwc = TestSwing.setupFrame(frame);
      // The page load is queued on the FX thread before the frame becomes visible.
      gwc.getGateway().setPage(args[0]);
      
      EventQueue.invokeLater(() -> { frame.setVisible(true); });
    }
  }

  
  private static GatewayContainer setupFrame(JFrame frame) {
    frame.setSize(700,500);
    frame.setTitle("Swing Gateway");
    frame.setLayout(new BorderLayout());

    GatewayContainer  gwc     = new GatewayContainer();
    gwc.getGateway().setDebugEnabled(true);
    gwc.getGateway().setStatusTextEnabled(true);

    frame.add(gwc.getGateway(), BorderLayout.CENTER);
    
    return gwc;
  }

  
  private static class GatewayContainer extends JWebGatewayContainer {
    /**
     * createInstance waits until the JavaFX scene exists, so the gateway can be used once
     * construction ends.
     */
    private JWebGateway gateway = JWebGateway.createInstance(this);
    
    public GatewayContainer(){
      
    }
    
    @Override
    public JWebGateway getGateway() {
      return this.gateway;
    }

    @Override
    public JWebGatewayContainer createPopup(PopupFeatures popupFeatures) {
      // Popup frames keep JFrame's default close behavior rather than EXIT_ON_CLOSE, and are not
      // made visible here.
      return TestSwing.setupFrame(new JFrame());      
    }
    
  }
}
