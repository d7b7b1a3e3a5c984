package quasalor.upbsw.GUI.wizard.dialog;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.IOException;
import java.io.InputStream;

import javax.imageio.ImageIO;
import javax.swing.WindowConstants;

import quasalor.firmwarepackage.FirmwarePackage;
import quasalor.firmwarepackage.information.DeviceInformation;
import quasalor.gui.ExceptionReport;
import quasalor.gui.component.window.QuasalorDialog;
import quasalor.upbsw.GUI.wizard.dialog.select.PanelDiscovery;
import quasalor.upbsw.GUI.wizard.dialog.select.PanelInstructions;
import quasalor.upbsw.GUI.wizard.dialog.select.PanelSelect;
import quasalor.upbsw.GUI.wizard.panel.options.BootloadDevice;
import quasalor.utilities.Resource;
import quasalor.utilities.url.PackageURL;
import quasalor.webgateway.swing.JWebGatewayContainer;

/**
 * Device selection dialog, which supports both manual and instructed discoveries.
 *
 */
public class WizardDeviceSelect {
	// Indicates, whether OK button is pressed or not.
	private boolean isOk;
	
	// The dialog.
	private QuasalorDialog dialog;
	
	// The browser for displaying the instructions.
	private JWebGatewayContainer browser;
	
	// The currently set firmware package.
	private FirmwarePackage pack;
	
	// The panels.
	private PanelDiscovery panelDiscovery;
	private PanelInstructions panelInstructions;
	private PanelSelect panelSelect;
	
	/**
	 * Creates the dialog object and instantiates the panels.
	 * @param browser The browser to use for the instructions.
	 * @param owner The component that starts the dialog.
	 */
	public WizardDeviceSelect(JWebGatewayContainer browser, Component owner) {
		this.browser = browser;
		
		dialog = new QuasalorDialog(true, owner);
		dialog.setMinimumSize(new Dimension(600, 450));
		dialog.setPreferredSize(new Dimension(800, 600));
		// Closing the window goes through the listener below, which counts it as cancel.
		dialog.setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
		dialog.setTitle("Device selection");
		dialog.setModal(true);
		
		try (InputStream iconStream = Resource.getResourceAsStream("/quasalor/gui/icons/ldu_icon.png")) {
			dialog.setIconImage(ImageIO.read(iconStream));
		} catch (IOException e) {}
		
		dialog.addWindowListener(new WindowAdapter() {
			@Override
			public void windowClosing(WindowEvent e) {
				actionCancel();
			}
		});
		
		panelDiscovery = new PanelDiscovery(new ActionGenInstructions(), new ActionOk(), new ActionCancel());
		
		panelInstructions = new PanelInstructions(browser);
		
		panelSelect = new PanelSelect(new ActionGenInstructions(), new ActionDevInstructions());
	}
	
	/**
	 * Sets the current firmware package for the panels.
	 * @param pack The firmware package.
	 */
	public void setup(FirmwarePackage pack) {
		// This must be called before showDialog. The panels and instruction states dereference
		// pack.
		this.pack = pack;
	}
	
	/**
	 * Shows the dialog and gets all the necessary devices.
	 * @param selectedDevices Already selected devices.
	 * @param filter The boards that will be filtered.
	 * @return The selected devices, or null if the dialog was cancelled.
	 */	
	public BootloadDevice[] showDialog(BootloadDevice[] selectedDevices, String[] filter) {
		// The discovery panel is prepared and shown first. The modal setVisible blocks until OK or
		// cancel disposes the dialog. Devices are read only after deinitialize.
		panelDiscovery.initialize(selectedDevices, filter, pack);
		stateDiscovery();
		
		dialog.setVisible(true, dialog.getOwner());
		
		panelDiscovery.deinitialize();
		
		// The selection is returned only when OK closed the dialog.
		return isOk ? panelDiscovery.getDevices(pack) : null;
	}
	
	/**
	 * Sets the discovery panel for the dialog.
	 */
	private void stateDiscovery() {
		dialog.setContent(panelDiscovery);
	}
	
	/**
	 * Tries to load the instructions of the generic, general device discovery and goes to the panel,
	 * otherwise goes to the selection panel.
	 */
	private void stateGenInstructions() {
		// Without general instructions the flow goes straight to manual selection.
		String instructions = pack.getInformation().getInstructions();
		
		if (instructions == null || instructions.isEmpty()) {
			stateSelect();
			
			return;
		}
		
		try {
			// The instruction path is resolved against the package file.
			browser.getGateway().setPage(PackageURL.createURL(pack.getInformation().getFile(), instructions).toString());
		} catch (IOException e1) {
			// On a load error the dialog stays on its current panel.
			ExceptionReport.report(e1, "Exception occurred while loading instructions.\nPlease contact the support team.");
			
			return;
		}
		
		// The two instruction states pass the two actions in opposite orders, so the panel's
		// buttons lead to different states in each.
		panelInstructions.initialize(new ActionDiscovery(), new ActionSelect());
		
		dialog.setContent(panelInstructions);
	}
	
	/**
	 * Tries to load the instructions of the specific device discovery and goes to the panel,
	 * otherwise goes to the discovery panel.
	 */
	private void stateDevInstructions(String device) {
		String instructions = null;
		
		DeviceInformation deviceInfo = pack.getInformation().getDevice(device);
		if (deviceInfo != null) {
			instructions = deviceInfo.getInstructions();
		}
		
		// Without device instructions the flow returns to discovery.
		if (instructions == null || instructions.isEmpty()) {
			stateDiscovery();
			
			return;
		}
		
		try {
			browser.getGateway().setPage(PackageURL.createURL(pack.getInformation().getFile(), instructions).toString());
		} catch (IOException e1) {
			ExceptionReport.report(e1, "Exception occurred while loading instructions.\nPlease contact the support team.");
			
			return;
		}
		
		panelInstructions.initialize(new ActionSelect(), new ActionDiscovery());
		
		dialog.setContent(panelInstructions);
	}
	
	/**
	 * Initializes the selection panels and sets it up for the dialog.
	 */
	private void stateSelect() {
		panelSelect.initialize(pack.getInformation());
		
		dialog.setContent(panelSelect);
	}

	/**
	 * Closes the dialog, and set the result as true.
	 */
	private void actionOk() {
		// The result is set before dispose, because the blocked showDialog reads it as soon as the
		// dialog closes.
		isOk = true;
		dialog.dispose();
	}
	
	/**
	 * Closes the dialog, and set the result as false.
	 */
	private void actionCancel() {
		isOk = false;
		dialog.dispose();
	}
	
	private class ActionOk implements ActionListener {

		@Override
		public void actionPerformed(ActionEvent e) {
			actionOk();
		}}
	
	private class ActionCancel implements ActionListener {

		@Override
		public void actionPerformed(ActionEvent e) {
			actionCancel();
		}}
	
	private class ActionGenInstructions implements ActionListener {

		@Override
		public void actionPerformed(ActionEvent e) {
			stateGenInstructions();
		}}
	
	private class ActionSelect implements ActionListener {
	
		@Override
		public void actionPerformed(ActionEvent e) {
			stateSelect();
		}}
	
	private class ActionDevInstructions implements ActionListener {
	
		@Override
		public void actionPerformed(ActionEvent e) {
			// The action command carries the device name used to look up its instructions.
			stateDevInstructions(e.getActionCommand());
		}}
	
	private class ActionDiscovery implements ActionListener {
	
		@Override
		public void actionPerformed(ActionEvent e) {
			stateDiscovery();
		}}
}
