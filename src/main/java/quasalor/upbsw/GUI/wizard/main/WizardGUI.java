package quasalor.upbsw.GUI.wizard.main;

import java.awt.EventQueue;
import java.io.IOException;

import javax.swing.UIManager;

import quasalor.gui.QuasalorLookAndFeel;
import quasalor.upbsw.GUI.wizard.panel.Panel;
import quasalor.upbsw.GUI.wizard.panel.PanelOpen;
import quasalor.upbsw.update.UPBSWVersionCheckHandler;
import quasalor.utilities.OemVersion;
import quasalor.utilities.logger.LwLogger;

/**
 * Wizard GUI starter
 */
public class WizardGUI {
	/** main frame of the GUI */
	private static WizardGUIMainFrame mainFrame = null;

	/** basic flags */
	private boolean isServiceMode = false;
	private boolean isTouch = false;

	/** OEM version */
	private OemVersion oemVersion = OemVersion.QUASALOR;

	/** package file to open */
	private String openPackage;

	/**
	 * Returns the main frame of the GUI.
	 *
	 * @return The main frame of the GUI.
	 */
	public static WizardGUIMainFrame getMainFrame() {
		// Null until createAndShowGui has run.
		return mainFrame;
	}

	/**
	 * Constructor.
	 *
	 * @param args command line arguments
	 *
	 * @throws IllegalArgumentException invalid arguments
	 */
	public WizardGUI(String[] args) throws IllegalArgumentException {
		processArguments(args);

		try {
			// Set in the constructor so the look and feel is in place before createAndShowGui
			// builds any frame. On failure the error is logged and the default look and feel
			// stays.
			UIManager.setLookAndFeel(new QuasalorLookAndFeel(oemVersion, isTouch));
		} catch (Exception e) {
			LwLogger.logException(e);
		}
	}

	/**
	 * Processes the command line arguments
	 *
	 * @param args The command line arguments.
	 *
	 * @throws IllegalArgumentException Unknown or not enough arguments.
	 */
	private void processArguments(String[] args) throws IllegalArgumentException {
		// args[0] is not read here. Options are matched case-insensitively.
		int i = 1;

		while (i < args.length) {
			// An option that takes a value needs a following argument. For example, "--oem" given
			// as the last argument falls through to the exception.
			if (args[i].equalsIgnoreCase("--oem") && i < args.length - 1) {
				oemVersion = OemVersion.parse(args[i + 1]);
				i += 2;
			} else if (args[i].equalsIgnoreCase("--touch")) {
				isTouch = true;
				++i;
			} else if (args[i].equalsIgnoreCase("--debug") && i < args.length - 1) {
				// value is skipped, not used here
				i += 2;
			} else if (args[i].equalsIgnoreCase("--open") && i < args.length - 1) {
				openPackage = args[i + 1];
				i += 2;
			} else {
				throw new IllegalArgumentException("Unknown or not enough argument (" + args[i] + ").");
			}
		}
	}

	/**
	 * Returns the help strings.
	 *
	 * @return The help strings.
	 */
	public static String getHelpText() {
		StringBuilder sb = new StringBuilder();

		sb.append("--help                  Display available arguments.\n");
		sb.append("\n");
		sb.append("--open [package file]   Open the specified [package file].\n");
		sb.append("\n");
		sb.append("--oem [OEM version]     Set the OEM version.\n");
		sb.append("--touch                 Start in touch optimized mode.\n");

		return sb.toString();
	}

	/**
	 * Opens the package if set by argument
	 */
	private void openPackage() {
		if (openPackage != null) {
			((PanelOpen) Panel.OPEN.getPanel()).openPackage(openPackage);
			// Needs mainFrame to exist already, which is why this only runs from createAndShowGui
			// after the frame is built.
			mainFrame.loadPanel(Panel.OPEN, true);
		}
	}

	/**
	 * Checks the software updates
	 */
	private void checkUpdates() {
		// A failed update check is only logged and does not stop startup.
		try {
			UPBSWVersionCheckHandler.getInstance().updateAutomatic();
		} catch (IOException e) {
			LwLogger.logException(e);
		}
	}

	/**
	 * Creates and shows the GUI.
	 */
	public void createAndShowGui() {
		mainFrame = new WizardGUIMainFrame();

		mainFrame.setOemVersion(oemVersion);
		mainFrame.setServiceMode(isServiceMode);

		mainFrame.initialize();

		// Showing the frame is queued to the event thread, so the calls that follow may run before
		// the frame is visible.
		EventQueue.invokeLater(new Runnable() {
			@Override
			public void run() {
				WizardGUI.mainFrame.setVisible(true);
			}
		});

		openPackage();
		checkUpdates();
	}
}
