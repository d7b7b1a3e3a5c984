/*
 * JavaFX About panel. It loads its layout from an FXML resource, using itself as both root and
 * controller. It then fills the labels and the logo from the handler and wires the two buttons to
 * the handler's actions.
 */
package quasalor.fxUtilities.java.about.panel;

import java.io.IOException;

import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.image.ImageView;
import javafx.scene.layout.Pane;

import quasalor.fxUtilities.java.about.AboutFxHandler;
import quasalor.utilities.Version;
import quasalor.utilities.logger.LwLogger;

public class AboutFxPanel extends Pane {
    @FXML public Button       updateButton;
    @FXML public Button       okButton;
    @FXML public Label        productName;
    @FXML public Label        versionIdLabel;
    @FXML public Label        copyRight;
    @FXML public ImageView    logoImg;

    private AboutFxHandler aboutHandler;

    public AboutFxPanel(AboutFxHandler aHandler) {

        try {
            // The resource path is absolute from the classpath root. load() injects the @FXML
            // fields, so every later line depends on it having run first.
            FXMLLoader loader = new FXMLLoader(getClass().getResource("/AboutFxPanel.fxml"));
            loader.setRoot(this);
            loader.setController(this);
            loader.load();

            // The handler is stored only after loading succeeds. If load throws, the exception is
            // logged, and the panel stays empty with no handler or button actions.
            aboutHandler = aHandler;

            updateButton.setOnAction( event -> aboutHandler.showUpdate());
            okButton.setOnAction( event -> aboutHandler.exitPanel());
            logoImg.setImage(aboutHandler.getApplicationImage());
            productName.setText(aboutHandler.getApplicationName());
            // The integer version is turned into display text by Version.convertVersionToString.
            versionIdLabel.setText(Version.convertVersionToString(aboutHandler.getVersion(), false));
            copyRight.setText("(c) Copyright Example Vendor Corp.\nAll rights reserved.\nVisit us at: "
                    +aboutHandler.getCompanyWebPage()+"\nSupport: support@vendor.example");


        } catch (IOException e) {
            // Loading errors are logged rather than rethrown, so construction still returns a
            // panel.
            LwLogger.logException(e);
        }

    }
}
