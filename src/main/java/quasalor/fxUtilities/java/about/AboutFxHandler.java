/*
 * Callback contract for an About panel: the actions behind its buttons plus the data it shows.
 * Build information defaults to an empty string.
 */
package quasalor.fxUtilities.java.about;

import javafx.scene.image.Image;

public interface AboutFxHandler {
	void showPanel();
	void exitPanel();
	void showUpdate();
	
	int getVersion();
    String getApplicationName();
    Image getApplicationImage();
    String getCredits();
    String getCompanyName();
    String getCompanyWebPage();
    default String getBuildInformation(){ return ""; }
}
