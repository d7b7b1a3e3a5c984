/*
 * Abstract base for remote programmable components. It layers a port ID, a file length and the
 * latest TFTP statistics over ExternalFileIOCtrl, and declares the status, port-listing and reset
 * operations that subclasses implement.
 */
package quasalor.remote.component;

import quasalor.stm32upb.component.ProgrammableComponent;
import quasalor.stm32upb.device.DeviceManager;
import quasalor.stm32upb.fileioctrl.ExternalFileIOCtrl;
import quasalor.stm32upb.fileioctrl.FileIOCtrlException;

public abstract class RemoteDeviceComponent extends ExternalFileIOCtrl implements ProgrammableComponent
{
	protected int portId;
	/**
	 * Set by subclasses. VS100.config fills it from the device's reported file size.
	 */
	protected int length;
	/**
	 * A two-element statistics row that holds a placeholder until a programming run replaces it.
	 */
	protected String[] tftpStatistics;
	
	public RemoteDeviceComponent(DeviceManager manager, int number, String componentId, int portId)
	{
		super(manager, number, componentId);
		this.portId = portId;
		this.tftpStatistics = new String[] { "TFTP Statistics", "Not available" };
	}

	public RemoteDeviceComponent(DeviceManager manager, int number, String componentId, int portId, String alias)
	{
		super(manager, number, componentId, alias);
		this.portId = portId;
		this.tftpStatistics = new String[] { "TFTP Statistics", "Not available" };
	}

	@Override
	public String[][] getStatistics() throws FileIOCtrlException
	{
		String[] genStats = null;
		// A failure reading the general statistics is swallowed, so only the TFTP row is returned
		// instead of an exception.
		try { genStats = getGeneralStatistics(); } catch(FileIOCtrlException ex) { }
		return genStats == null ? new String[][] { tftpStatistics } : new String[][] { genStats, tftpStatistics };
	}
	
	public abstract RemoteDeviceInformation getDeviceStatus() throws FileIOCtrlException;
	
	public abstract int[] getPortIds() throws FileIOCtrlException;
	
	public abstract void resetDevice() throws FileIOCtrlException;
}
