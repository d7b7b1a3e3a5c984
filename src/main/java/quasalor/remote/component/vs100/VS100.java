/*
 * Drives a VS100 remote bridge through control transfers on the UDP control port. It lists port
 * IDs, resets the device, and gathers chip information and HDCD entities into a
 * RemoteDeviceInformation. getDeviceStatus first polls the link until HDBT holds steady, then
 * checks the vendor, chip and direction, firmware version, and product code in that order. config
 * sends the general configuration plus this port ID and records the reported file size in length.
 * programAndVerify uses that length to verify, so config must come first.
 */
package quasalor.remote.component.vs100;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import quasalor.firmwarepackage.FirmwarePackageException;
import quasalor.firmwarepackage.node.FirmwarePackageNode;
import quasalor.remote.component.RemoteDeviceComponent;
import quasalor.remote.component.RemoteDeviceInformation;
import quasalor.stm32upb.device.DeviceManager;
import quasalor.stm32upb.fileioctrl.ExternalGeneralStatus;
import quasalor.stm32upb.fileioctrl.FileIOCtrlException;
import quasalor.stm32upb.tftp.TFTPClient;
import quasalor.upbuserinterface.UserInterface;

public class VS100 extends RemoteDeviceComponent
{
	private static final String LOCAL_ID = "VS_L";
	private static final String REMOTE_ID = "VS_R";
	
	protected static final int CC_EXTERNALPROGRAMMER_VS100GETFWINFO = 0x60;
	protected static final int CC_EXTERNALPROGRAMMER_GETTPSPORTS = 0x61;
	protected static final int CC_EXTERNALPROGRAMMER_GETHDCDENTITY = 0x62;
	protected static final int CC_EXTERNALPROGRAMMER_VS100SWRESET = 0x63;
	protected static final int CC_EXTERNALPROGRAMMER_VS100GETLINKSTATUS = 0x64;
	
	public static final int HDCD_ENTITY_DESCRIPTION = 0x0C;
	public static final int HDCD_ENTITY_SIZE_DESCRIPTION = 0xFF;
	public static final String FWVERSION_DEFAULT = "0.0.0b0";
	/**
	 * An optional v, three dot-separated numbers, then b and a build number, e.g. "v1.2.3b4".
	 */
	public static final String FWVERSION_MATCHER = "[vV]?\\d+\\.\\d+\\.\\d+b\\d+";
	
	public static final int HDCD_ENTITY_VENDOR_ID = 0x0D;
	public static final int HDCD_ENTITY_SIZE_VENDOR_ID = 0x04;
	public static final int VENDOR_ID_QUASALOR = 0x4C;
	
	public static final int HDCD_ENTITY_DEVICE_TYPE = 0x0E;
	public static final int HDCD_ENTITY_SIZE_DEVICE_TYPE = 0x02;
	
	public static final int LINK_DISCONNECTED = 0x00;
	public static final int LINK_HDBT = 0x01;
	public static final int LINK_LPPF = 0x02;
	public static final int LINK_FALLBACK = 0x03;
	
	/**
	 * Polling every 500 ms for up to 15000 ms gives 30 reads, and 6 HDBT reads in a row count as
	 * steady.
	 */
	private static final int LINK_READ_DELAY = 500; // ms
	private static final int LINK_READ_TIMEOUT = 15000; // ms
	private static final int LINK_STEADY_COUNT = 6;
	
	private enum ValensChip
	{
		VS100(0x00),
		VS020(0x01),
		VS010(0x02),
		UNKNOWN(-1);
		
		/**
		 * A linear search that returns UNKNOWN when nothing matches. A byte of 0xFF sign-extends
		 * to -1 and lands on UNKNOWN either way.
		 */
		public static ValensChip parse(int valensProductCode)
		{
			for(ValensChip chip : ValensChip.values())
			{
				if(chip.getCode() == valensProductCode) return chip;
			}
			return ValensChip.UNKNOWN;
		}
		
		private int code;
		
		private ValensChip(int code)
		{
			this.code = code;
		}
		
		public int getCode()
		{
			return code;
		}
	}
	
	private enum ValensDirection
	{
		RX(0x00),
		TX(0x01),
		UNKNOWN(-1);
		
		public static ValensDirection parse(int valensProductDirection)
		{
			for(ValensDirection dir : ValensDirection.values())
			{
				if(dir.getCode() == valensProductDirection) return dir;
			}
			return ValensDirection.UNKNOWN;
		}

		private int code;
		
		private ValensDirection(int code)
		{
			this.code = code;
		}
		
		public int getCode()
		{
			return code;
		}
	}
	/**
	 * Packs a port ID: bits 0-7 hold type 1, bits 8-15 the address, bits 16-19 and 20-23 the SDA
	 * port index and pin number, and bits 24-27 and 28-31 the same for SCL. The address must fit
	 * in 8 bits, or it overlaps the SDA port field.
	 */
	public static int calculatePortID(int sdaPort, int sdaPin, int sclPort, int sclPin, int address)
	{
		int portID = 0;
		int sdaPinSource = 0;
		int sclPinSource = 0;
		// Pins arrive as single-bit masks and are turned into bit indexes. A mask that is not one
		// of the low 16 bits leaves index 0.
		for(int i = 0; i < 16; i++)
		{
			if(sdaPin == 1 << i) sdaPinSource = i;
			if(sclPin == 1 << i) sclPinSource = i;
		}
		
		// remote type (VS100)
		portID = 1;
		// the device address
		portID |= address << 8;
		// SDA port and pin
		portID |= ((sdaPort - 0x40020000) / 0x400) << 16;
		portID |= sdaPinSource << 20;
		// SCL port and pin
		portID |= ((sclPort - 0x40020000) / 0x400) << 24;
		portID |= sclPinSource << 28;

		// Example: ports 0x40020400, SDA mask 0x0200 (pin 9), SCL mask 0x0100 (pin 8), address
		// 0x50. The fields add up as 0x01 + 0x5000 + 0x10000 + 0x900000 + 0x1000000 + 0x80000000 =
		// 0x81915001.
		return portID;
	}
	
	public VS100(DeviceManager manager, int number, boolean local, int portId)
	{
		// The local flag chooses the local or remote component identifier.
		super(manager, number, local ? LOCAL_ID : REMOTE_ID, portId);
	}

	public VS100(DeviceManager manager, int number, boolean local, int portId, String alias)
	{
		super(manager, number, local ? LOCAL_ID : REMOTE_ID, portId, alias);
	}
	
	@Override
	public int[] getPortIds() throws FileIOCtrlException
	{
		// The answer is a run of 4-byte little-endian IDs, and any length not a multiple of 4 is
		// rejected. For example, bytes 01 50 91 81 decode to 0x81915001.
		byte[] response = transfer(UDPPORT_CTRL, CC_EXTERNALPROGRAMMER_GETTPSPORTS, null, FILEIOCTRL_ANS_ACK);
		if((response.length % 4) != 0) throw new FileIOCtrlException(this, FILEIOCTRL_BAD_ANSWER);
		
		int[] ports = new int[response.length / 4];
		for(int i = 0; i < ports.length; i++)
		{
			ports[i] |= response[i * 4] & 0xFF;
			ports[i] |= (response[i * 4 + 1] & 0xFF) << 8;
			ports[i] |= (response[i * 4 + 2] & 0xFF) << 16;
			ports[i] |= (response[i * 4 + 3] & 0xFF) << 24;
		}
		
		return ports;
	}
	
	@Override
	public RemoteDeviceInformation getDeviceStatus() throws FileIOCtrlException
	{
		// Without a steady link, DISCONNECTED is returned before any entity is queried.
		if(!waitForLink()) return RemoteDeviceInformation.DISCONNECTED;
		
		byte[] response = getHDCDEntity(HDCD_ENTITY_VENDOR_ID, HDCD_ENTITY_SIZE_VENDOR_ID);
		if(response.length == 0) return RemoteDeviceInformation.DISCONNECTED;
		if(response.length < HDCD_ENTITY_SIZE_VENDOR_ID) throw new FileIOCtrlException(this, FILEIOCTRL_BAD_ANSWER);
		// An empty vendor answer means disconnected. Otherwise byte 3 must equal 0x4C, or the
		// device is reported unsupported.
		if(response[3] != VENDOR_ID_QUASALOR) return RemoteDeviceInformation.UNSUPPORTED;
		
		response = getVS100Info();
		if(response.length < 16) throw new FileIOCtrlException(this, FILEIOCTRL_BAD_ANSWER);
		// Formats the first four bytes as unsigned hex, e.g. 01 02 0A FF gives "0x01020aff".
		String chipFwVersion = String.format("0x%02x%02x%02x%02x", response[0], response[1], response[2], response[3]);
		ValensChip chip = ValensChip.parse(response[15]);
		// Byte 15 holds the chip and byte 12 the direction. The chip name joins both enum names,
		// e.g. "VS100TX".
		ValensDirection dir = ValensDirection.parse(response[12]);
		if(ValensChip.UNKNOWN.equals(chip) || ValensDirection.UNKNOWN.equals(dir)) return RemoteDeviceInformation.UNSUPPORTED;
		
		response = getHDCDEntity(HDCD_ENTITY_DESCRIPTION, HDCD_ENTITY_SIZE_DESCRIPTION);
		StringBuilder fwBuilder = new StringBuilder();
		// Reads the description as characters up to the first byte that is zero or negative. An
		// empty result becomes FWVERSION_DEFAULT, while non-empty text must match
		// FWVERSION_MATCHER or counts as a bad answer.
		for(int i = 0; i < response.length && response[i] > 0; i++) fwBuilder.append((char)response[i]);
		if(fwBuilder.length() > 0 && !fwBuilder.toString().matches(FWVERSION_MATCHER))
			throw new FileIOCtrlException(this, FILEIOCTRL_BAD_ANSWER);
		
		response = getHDCDEntity(HDCD_ENTITY_DEVICE_TYPE, HDCD_ENTITY_SIZE_DEVICE_TYPE);
		if(response.length < HDCD_ENTITY_SIZE_DEVICE_TYPE) throw new FileIOCtrlException(this, FILEIOCTRL_BAD_ANSWER);
		// Only the first device-type byte is used. getForCode compares low bytes, so the sign of
		// the byte does not matter.
		SupportedProduct prod = SupportedProduct.getForCode(response[0]);
		if(prod.isUnknown()) return RemoteDeviceInformation.UNSUPPORTED;
		
		return new RemoteDeviceInformation(
				prod.getName(),
				chip.toString() + dir.toString(),
				fwBuilder.length() == 0 ? FWVERSION_DEFAULT : fwBuilder.toString(),
				chipFwVersion);
	}
	
	protected byte[] getHDCDEntity(int entityID, int entityLength) throws FileIOCtrlException
	{	
		// Allows up to 5 attempts with 100 ms between them, and the fifth failure is rethrown to
		// the caller.
		int count = 5;
		while(count > 0)
		{
			try
			{
				byte[] request = new byte[3];
				ByteBuffer requestBuffer = ByteBuffer.wrap(request);
				// The request is a 2-byte big-endian entity ID (ByteBuffer's default order) and a
				// 1-byte length. For example, entity 0x0D with length 4 is sent as 00 0D 04.
				requestBuffer.putShort((short)entityID);
				requestBuffer.put((byte)entityLength);
				return transfer(UDPPORT_CTRL, CC_EXTERNALPROGRAMMER_GETHDCDENTITY, request, FILEIOCTRL_ANS_ACK);
			}
			catch(FileIOCtrlException ex)
			{
				if(--count <= 0) throw ex;
			}
			try { Thread.sleep(100); } catch(InterruptedException ex) { }
		}
		
		return new byte[0];
	}
	
	protected byte[] getVS100Info() throws FileIOCtrlException
	{
		// Same scheme as getHDCDEntity: up to 5 attempts 100 ms apart, with the last failure
		// rethrown.
		int count = 5;
		while(count > 0)
		{
			try
			{
				return transfer(UDPPORT_CTRL, CC_EXTERNALPROGRAMMER_VS100GETFWINFO, null, FILEIOCTRL_ANS_ACK);
			}
			catch(FileIOCtrlException ex)
			{
				if(--count <= 0) throw ex;
			}
			try { Thread.sleep(100); } catch(InterruptedException ex) { }
		}
		
		return new byte[0];
	}
	
	protected byte getRemoteLinkStatus()
	{
		try
		{
			// Sends the general configuration as the payload. An empty answer or a transfer
			// failure yields -1, which waitForLink treats as "not HDBT".
			byte[] response = transfer(UDPPORT_CTRL, CC_EXTERNALPROGRAMMER_VS100GETLINKSTATUS, getGeneralConfig(), FILEIOCTRL_ANS_ACK);
			if(response.length == 0) return -1;

			return response[0];
		}
		catch(FileIOCtrlException ex)
		{
			return -1;
		}
	}
	
	protected boolean waitForLink()
	{
		// Up to 30 polls, with the steady counter reset on any status other than HDBT. The break
		// comes before the decrement, so success always leaves count at 1 or more. Example: HDBT
		// from the first read breaks on the sixth read with count 25, returning true.
		int count = LINK_READ_TIMEOUT / LINK_READ_DELAY;
		int steadyCount = 0;
		while(count > 0)
		{
			byte linkStatus = getRemoteLinkStatus();
			if(linkStatus == LINK_HDBT) { if(++steadyCount >= LINK_STEADY_COUNT) break; }
			else { steadyCount = 0; }
			try { Thread.sleep(LINK_READ_DELAY); } catch(InterruptedException ex) { }
			count--;
		}
		
		return count > 0;
	}
	
	@Override
	public void resetDevice() throws FileIOCtrlException
	{	
		transfer(UDPPORT_CTRL, CC_EXTERNALPROGRAMMER_VS100SWRESET, null, FILEIOCTRL_ANS_ACK);
	}
	
	@Override
	public void config(FirmwarePackageNode node) throws FileIOCtrlException, FirmwarePackageException
	{
		byte[] generalConfig = getGeneralConfig();
		
		// The payload is the general configuration followed by portId as 4 little-endian bytes,
		// e.g. 0x81915001 is appended as 01 50 91 81. Switching the byte order only affects the
		// putInt.
		ByteBuffer configBuffer = ByteBuffer.allocate(generalConfig.length + 4);
		configBuffer.put(generalConfig);
		configBuffer.order(ByteOrder.LITTLE_ENDIAN);
		configBuffer.putInt(portId);
		
		transfer(UDPPORT_CTRL, 3, configBuffer.array(), FILEIOCTRL_ANS_ACK);
		// The file size reported back is stored in length, which programAndVerify logs and uses as
		// the verification size.
		length = new ExternalGeneralStatus(rawstatus()).getFileSize();
	}
	
	@Override
	public boolean programAndVerify(byte[] bin, FirmwarePackageNode node, UserInterface ui, boolean verify) throws FileIOCtrlException, FirmwarePackageException
	{
		TFTPClient tftp = createTFTPClient(ui);
		
		ui.showAndLogMessage(0, String.format("VS100 Programmer PortID=0x%08X, Size=0x%08X", portId, length), null);
		ui.showAndLogMessage(0, "Programming...", null);
		// Waits up to the link timeout. The result is not used, so the transfer starts either way.
		waitForLink();
		try
		{
			if(!tftp.putFile(bin)) return false;
			if(!verify) return true;

			ui.showAndLogMessage(0, "Verifying...", null);
			return tftp.verifyFile(bin, length);
		}
		finally
		{
			// Runs on success, on failure and on exceptions alike, so getStatistics always
			// reflects the latest TFTP attempt.
			tftpStatistics = tftp.getStatistics();
		}
	}
}
