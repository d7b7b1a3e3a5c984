package quasalor.bootloaders;

import java.io.IOException;

import quasalor.firmwarepackage.FirmwarePackage;
import quasalor.upbuserinterface.UserInterface;

/**
 * Basic interface for the boot sequencer.
 *  
 */
public interface BootSequencer {
	public UserInterface getUI();
	
	public void selectFirmware(String device);
	
	public void setUpdateSelection(String select);
	
	public void openPackage(String path) throws IOException;
	
	public void setPackage(FirmwarePackage pack);
	
	public boolean isPackageOpened();
	
	public FirmwarePackage getPackage();
	
	public void closePackage() throws IOException;
	
	/**
	 * Runs the whole update and returns only when it has finished.
	 */
	public int start(boolean loadConfig) throws Exception;
}
