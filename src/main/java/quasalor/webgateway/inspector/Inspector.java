package quasalor.webgateway.inspector;

import javafx.scene.Scene;
import javafx.scene.control.TextArea;
import javafx.scene.web.WebEngine;
import javafx.stage.Stage;

/**
 * Page inspector of the debug menu
 */
public final class Inspector {

    /**
     * Open a window with the HTML source of the page's current DOM. Must run on the JavaFX thread.
     *
     * @param engine
     */
    public static void executeInspector(WebEngine engine) {
        // The DOM is read as it is now, so changes made by scripts after loading are included.
        TextArea source = new TextArea((String) engine.executeScript("document.documentElement.outerHTML"));
        source.setEditable(false);
        Stage stage = new Stage();
        stage.setTitle("Inspect - " + engine.getLocation());
        stage.setScene(new Scene(source, 800, 600));
        stage.show();
    }

    private Inspector() {
        // Not used
    }
}
