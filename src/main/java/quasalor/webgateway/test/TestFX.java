/*
 * Demo JavaFX application that shows a WebGateway in a 700x500 stage and loads the URL given as
 * the first command-line argument. main sends every record of the WebKit URL loader logger to
 * standard output, then launches. start builds the stage through setupStage, loads the page and
 * exits the platform when the main stage closes. Popup requests get a fresh stage built the same
 * way.
 */
package quasalor.webgateway.test;

import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import javafx.application.Application;
import javafx.application.Platform;
import javafx.scene.Scene;
import javafx.scene.layout.BorderPane;
import javafx.scene.web.PopupFeatures;
import javafx.stage.Stage;

import quasalor.utilities.logger.LwLogger;
import quasalor.webgateway.javafx.WebGateway;
import quasalor.webgateway.javafx.WebGatewayContainer;

public class TestFX extends Application {

  public static void main(String[] args) {
    // Without an argument nothing launches and main just returns.
    if((args != null)&&(args.length >= 1)) {
      LwLogger.initStandardLogger();

      Logger logger   = Logger.getLogger("com.sun.webkit.network.URLLoader");
      logger.setLevel(Level.ALL);
      // The handler prints each record's message and, when present, its stack trace; flush and
      // close have nothing to release.
      logger.addHandler(new Handler() {
                                        @Override
                                        public void publish(LogRecord record) {
                                          System.out.println(record.getMessage());
                                          if(record.getThrown() != null){
                                            record.getThrown().printStackTrace();
                                          }
                                        }
                                        @Override
                                        public void flush() {
                                          
                                        }
                                        @Override
                                        public void close() throws SecurityException {
                                          
                                        }
                                      }
                        );
      
      TestFX.launch(args);
    }
  }

  
  @Override
  public void start(Stage stage) throws Exception {
    GatewayContainer  gwc = this.setupStage(stage);
    // The first raw parameter is the same argument whose presence main checked.
    gwc.getGateway().setPage(this.getParameters().getRaw().get(0));

    // Only the primary stage gets this handler; stages built for popups do not.
    stage.setOnCloseRequest(e -> Platform.exit());
    
    stage.show();
  }

  
  private GatewayContainer setupStage(Stage stage) {
    stage.setHeight(500D);
    stage.setWidth(700D);
    stage.setTitle("JavaFX Gateway");

    GatewayContainer  gwc     = new GatewayContainer();
    gwc.getGateway().setDebugEnabled(true);
    gwc.getGateway().setStatusTextEnabled(true);

    
    BorderPane  layout  = new BorderPane();
    layout.setCenter(gwc.getGateway());

    Scene scene = new Scene(layout);
    stage.setScene(scene);

    return gwc;
  }

  
  private class GatewayContainer extends WebGatewayContainer {
    /**
     * The container passes itself to createInstance during field initialization, before its
     * constructor body runs.
     */
    private WebGateway gateway = WebGateway.createInstance(this);
    
    public GatewayContainer(){
      
    }
    
    @Override
    public WebGateway getGateway() {
      return this.gateway;
    }

    @Override
    public WebGatewayContainer createPopup(PopupFeatures popupFeatures) {
      // The new stage is set up but show is not called on it here.
      return TestFX.this.setupStage(new Stage());      
    }
    
  }

}
