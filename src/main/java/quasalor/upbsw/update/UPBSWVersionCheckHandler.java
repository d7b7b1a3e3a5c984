package quasalor.upbsw.update;

import java.io.IOException;

import quasalor.gui.QuasalorLookAndFeel;
import quasalor.gui.QuasalorLookAndFeelGuiBridge;
import quasalor.gui.component.window.QuasalorOptionPane;
import quasalor.upbsw.GUI.wizard.main.WizardGUI;
import quasalor.upbsw.GUI.wizard.panel.AbstractPanel;
import quasalor.upbsw.UPBSWMain;
import quasalor.utilities.gui.DefaultGuiBridge;
import quasalor.utilities.gui.GuiBridge;
import quasalor.utilities.update.VersionCheckInfo;
import quasalor.utilities.update.VersionCheckOnline;
import quasalor.utilities.update.VersionCheckOnlineHandler;
import quasalor.utilities.update.panel.VersionCheckPanel;

/**
 * This class is responsible for checking of the new versions of the UPBSW.
 *
 * After getting information, it will show the VersionCheckPanel.
 */
public class UPBSWVersionCheckHandler implements VersionCheckOnlineHandler {

    /** String to the version file for the LWR */
    private static final String VERSION_CHK_URL_LWR = "http://update.vendor.example/upbsw/lwr/version.html";

    /** String to the version file for the DVG */
    private static final String VERSION_CHK_URL_DVG = "http://update.vendor.example/upbsw/dvg/version.html";

    /** The singleton instance of this class. */
    private static UPBSWVersionCheckHandler instance;

    /** GuiBridge type to show GUI */
    private GuiBridge gb;

    /** Version check panel */
    private VersionCheckPanel panel;

    /**
     * Constructs the handler (only can be called by the getInstance method).
     */
    private UPBSWVersionCheckHandler() {
        // The bridge is picked once, from the look-and-feel active when the singleton is created;
        // later changes are not picked up.
        if (QuasalorLookAndFeel.isCurrentlyUsed()) {
            gb = QuasalorLookAndFeelGuiBridge.getInstance();
        } else {
            gb = DefaultGuiBridge.getInstance();
        }
    }

    /**
     * Obtain an instance of UPBSWVersionCheckHandler.
     *
     * @return The instance of UPBSWVersionCheckHandler
     */
    public static UPBSWVersionCheckHandler getInstance() {
        // On the first call only, the instance is created and registered with VersionCheckOnline.
        // Later calls return that same instance.
        if (instance == null) {
            instance = new UPBSWVersionCheckHandler();
            VersionCheckOnline.createInstance(instance);
        }
        return instance;
    }

    /**
     * Check if updates are available.
     *
     * This method is for checking new version manually.
     * It shows the update panel unless the bootloader is running.
     */
    public void updateManual() {
        showPanel();
    }

    /**
     * Check if updates are available.
     *
     * This method is for checking new version automatically.
     *
     * @throws IOException thrown when IO error occurs
     */
    public void updateAutomatic() throws IOException {
        // Relies on VersionCheckOnline already holding this handler. That always holds, because
        // the private constructor is reachable only through getInstance, which registers it.
        VersionCheckOnline.getInstance().autoCheck();
    }

    /** {@inheritDoc} */
    @Override
    public int getVersion() {
        return UPBSWMain.APPLICATION_VERSION;
    }

    /** {@inheritDoc} */
    @Override
    public String getVersionUrl() {
        // DVI_GEAR builds use the DVG version file; every other OEM version falls back to the LWR
        // file.
        switch (WizardGUI.getMainFrame().getOemVersion()) {
            case DVI_GEAR:
                return VERSION_CHK_URL_DVG;
            default:
                return VERSION_CHK_URL_LWR;
        }
    }

    /** {@inheritDoc} */
    @Override
    public void updatePanel(VersionCheckInfo info) {
        // The panel is created lazily and shared with showPanel, so info set here is what a later
        // showPanel displays.
        if (panel == null) {
            panel = new VersionCheckPanel(gb, this);
        }
        panel.setup(info);
    }

    /** {@inheritDoc} */
    @Override
    public void showPanel() {
        if (panel == null) {
            panel = new VersionCheckPanel(gb, this);
        }
        boolean isBootloaderRunning = false;
        // An IOException while checking is treated as "not running", so the update dialog still
        // opens.
        try {
            isBootloaderRunning = AbstractPanel.isBootloaderRunning();
        } catch(IOException e) {
        }
        if (!isBootloaderRunning) {
            gb.showDialog(WizardGUI.getMainFrame(), "Update", panel, panel, false);
        } else {
            QuasalorOptionPane.showMessageDialog(WizardGUI.getMainFrame(),
                    "Bootloader is running.\nPlease wait until it is finished.",
                    "Warning", 12);
        }
    }
}
