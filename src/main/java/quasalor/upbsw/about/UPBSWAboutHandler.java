package quasalor.upbsw.about;

import java.awt.Image;
import java.io.IOException;

import quasalor.gui.QuasalorLookAndFeelGuiBridge;
import quasalor.upbsw.GUI.wizard.main.WizardGUI;
import quasalor.upbsw.UPBSWMain;
import quasalor.upbsw.update.UPBSWVersionCheckHandler;
import quasalor.utilities.Resource;
import quasalor.utilities.about.AboutHandler;
import quasalor.utilities.about.panel.AboutPanel;
import quasalor.utilities.gui.GuiBridge;

/**
 * Handler class to display the about dialog.
 */
public class UPBSWAboutHandler implements AboutHandler {

    /**
     * Image of the application.
     */
    private static final Image IMAGE;

    /**
     * Credits of the application.
     */
    private static final String CREDITS = "";

    /**
     * Instance of the handler.
     */
    private static UPBSWAboutHandler instance;

    /**
     * About panel.
     */
    private AboutPanel panel;

    static {
        // The icon is loaded once per class; if it cannot be read the field stays null and the
        // about dialog is shown without an image.
        Image image = null;
        try {
            image = Resource.getResourceImage("/quasalor/gui/icons/ldu_icon.png");
        } catch(IOException e) {
            // The about dialog is shown without an image
        }
        IMAGE = image;
    }

    /**
     * Retrieves the instance of the handler.
     *
     * @return instance of the handler
     */
    public static UPBSWAboutHandler getInstance() {
        // Created on first call; every later call returns the same handler.
        if(instance == null) {
            instance = new UPBSWAboutHandler();
        }
        return instance;
    }

    private UPBSWAboutHandler() {
    }

    /**
     * Shows the about screen.
     */
    public void showAbout() {
        GuiBridge gb = QuasalorLookAndFeelGuiBridge.getInstance();
        // The panel is built on the first showing and reused for every later showing.
        if(this.panel == null) {
            this.panel = new AboutPanel(gb, this, UPBSWVersionCheckHandler.getInstance(), null);
        }

        // The dialog is owned by the wizard's main frame, so that frame must exist before this is
        // called.
        gb.showDialog(WizardGUI.getMainFrame(), "About", this.panel, null, false);
    }

    /**
     * Retrieves the version of the application.
     *
     * @return version of the application
     */
    @Override
    public int getVersion() {
        return UPBSWMain.APPLICATION_VERSION;
    }

    /**
     * Retrieves the name of the application.
     *
     * @return name of the application
     */
    @Override
    public String getApplicationName() {
        // The name is read from the main frame's OEM settings on every call, so it follows the OEM
        // version currently loaded.
        return WizardGUI.getMainFrame().getOemVersion().getCompanyShort() + " " + "Device Updater";
    }

    /**
     * Retrieves the image of the application.
     *
     * @return image of the application
     */
    @Override
    public Image getApplicationImage() {
        // Null when the icon could not be loaded.
        return IMAGE;
    }

    /**
     * Retrieves the credits of the application.
     *
     * @return credits of the application
     */
    @Override
    public String getCredits() {
        return CREDITS;
    }

    /**
     * Retrieves the name of the company.
     *
     * @return name of the company
     */
    @Override
    public String getCompanyName() {
        return WizardGUI.getMainFrame().getOemVersion().getCompany();
    }

    /**
     * Retrieves the webpage of the company as a string.
     *
     * @return webpage of the company
     */
    @Override
    public String getCompanyWebPage() {
        return WizardGUI.getMainFrame().getOemVersion().getWebPage();
    }

    /**
     * Retrieves the build information of the application as a string.
     *
     * @return build information of the application
     */
    @Override
    public String getBuildInformation() {
        return UPBSWMain.APPLICATION_BUILD;
    }
}
