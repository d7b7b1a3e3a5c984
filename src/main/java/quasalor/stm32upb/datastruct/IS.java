/*
 * Maps the IS section of a UID byte image onto typed fields at fixed offsets from 0x180. The
 * fields are boot control, MAC and IPv4 addresses, eight GPIO address slots, USB vendor and
 * product IDs, and a trailing 32-bit checksum. All reads and writes go through CommonDataStruct's
 * offset-relative helpers on the shared data array. parseFromFirmwarePackageNode fills the fields
 * from an IS node and writes the checksum last. getTable and getValue render the stored values as
 * text.
 */
package quasalor.stm32upb.datastruct;

import java.io.Serializable;

import quasalor.firmwarepackage.FirmwarePackageException;
import quasalor.firmwarepackage.node.FirmwarePackageNode;
import quasalor.stm32upb.component.gpio.GPIOConfig;

/**
 * Class for IS section of UID.
 *
 */
public class IS extends CommonDataStruct implements Serializable {		
	private static final long serialVersionUID = -7045825139538754430L;
	
	/**
	 * Start of this section within the UID image; the offsets passed to the value helpers and the
	 * data[offset+n] reads below are relative to it.
	 */
	public static final int OFFSET_IN_UID = 0x180;
	
	/**
	 * Bits in the per-address flags byte; the low two bits of that byte carry the node's address
	 * attribute, so these three use bits 7, 6 and 5 and never collide with it.
	 */
	public static final int ADDR_GPIO_FLAG_INVERT = 0x80;
	public static final int ADDR_GPIO_FLAG_PULLUP = 0x40;
	public static final int ADDR_GPIO_FLAG_PULLDOWN = 0x20;
		
	/**
	 * The array is the whole UID image; OFFSET_IN_UID is handed to CommonDataStruct as the base
	 * offset.
	 */
	public IS(byte data[]) {
		super(data, OFFSET_IN_UID);
	}
	
	public int getBootControl() {
		return getShortValue(0);
	}

	public void setBootControl(int bootControl) {
		setShortValue(0, bootControl);
	}
	
	/**
	 * Six bytes at section offsets 2 to 7, directly after the two-byte boot control.
	 */
	public byte[] getMACAddress() {
		return getArray(2, 6);
	}
	
	/**
	 * Reads the raw bytes rather than calling getMACAddress; masking with 0x0FF turns each signed
	 * byte into 0 to 255, so a stored -1 prints as FF.
	 */
	public String getMACAddresssAsString() {
		return String.format("%02X:%02X:%02X:%02X:%02X:%02X",
			data[offset+2]&0x0FF, data[offset+3]&0x0FF, data[offset+4]&0x0FF, data[offset+5]&0x0FF, data[offset+6]&0x0FF, data[offset+7]&0x0FF);
	}

	public void setMACAddress(byte macAddress[]) {
		setArray(macAddress, 2, 6);
	}
	
	/**
	 * Four bytes at offsets 8 to 11; the GPIO address slots start further on, at 16.
	 */
	public byte[] getIPv4Address() {
		return getArray(8, 4);
	}
	
	/**
	 * Same masking as the MAC string, so a byte stored as -64 prints as 192.
	 */
	public String getIPv4AddressAsString() {
		return String.format("%d.%d.%d.%d", data[offset+8]&0x0ff, data[offset+9]&0x0ff, data[offset+10]&0x0ff, data[offset+11]&0x0ff);
	}
	
	public void setIPv4Address(byte ipv4Address[]) {
		setArray(ipv4Address, 8, 4);
	}
	
	/**
	 * Each address slot is 8 bytes starting at 16: a 32-bit port, a 16-bit pin at +4, the value at
	 * +6 and the flags at +7. For example, addressId 3 uses offsets 40, 44, 46 and 47. Ids 0 to 7
	 * cover bytes 16 to 79.
	 */
	public int getAddressGPIOPort(int addressId) {
		return getIntValue(16 + (addressId*8));
	}

	public int getAddressGPIOPin(int addressId) {
		return getShortValue(20 + (addressId*8));
	}

	public int getAddressGPIOValue(int addressId) {
		return getByteValue(22 + (addressId*8));
	}
	
	public int getAddressGPIOFalgs(int addressId) {
		return getByteValue(23 + (addressId*8));
	}

	/**
	 * Pin is cut to 16 bits, and value and flags to 8 bits, before storing, so each int is
	 * truncated to its field's width.
	 */
	public void setAddressPortPinValueAndFlags(int addressId, int port, int pin, int value, int flags) {
		setIntValue(16 + (addressId*8), port);
		setShortValue(20 + (addressId*8), pin&0xffff);
		setByteValue(22 + (addressId*8), value&0xff);
		setByteValue(23 + (addressId*8), flags&0xff);
	}
	
	/**
	 * Vendor ID sits at 0x50 and product ID at 0x52, right after the last address slot ends at
	 * 0x4F.
	 */
	public int getUSBVendorID() {
		return getShortValue(0x050);
	}
	
	public void setUSBVendorID(int usbVendorId) {
		setShortValue(0x050, usbVendorId);
	}
	
	public int getUSBProductID() {
		return getShortValue(0x052);
	}
	
	public void setUSBProductID(int usbProductId) {
		setShortValue(0x052, usbProductId);
	}
	
	/**
	 * The 32-bit word at 0x7C, the last four bytes of the 128-byte block.
	 */
	public int getChecksum() {
		return getIntValue(0x07c);
	}
	
	/**
	 * Runs calculateChecksum over all 128 bytes, the stored checksum word included, and treats a
	 * zero result as valid.
	 */
	public boolean isChecksumValid() {
		return (calculateChecksum(0, 128) == 0);
	}
	
	/**
	 * Computes over the 0x7C bytes before the checksum word and stores the result there. A field
	 * changed after this call is not reflected in the stored value, so call it after every other
	 * setter.
	 */
	public void setChecksum() {
		setIntValue(0x07c, calculateChecksum(0, 0x07c));
	}
	
	/**
	 * Attribute names read from the IS node and accepted by getValue; being final with constant
	 * initializers, they are constant variables, which lets them serve as switch case labels.
	 */
	protected final String ATTRIBUTE_BOOT_CONTROL = "boot_control";
	protected final String ATTRIBUTE_MAC_ADDRESS = "mac_address";
	protected final String ATTRIBUTE_IPV4_ADDRESS = "ipv4_address_base";
	protected final String ATTRIBUTE_USB_VID = "usb_vid";
	protected final String ATTRIBUTE_USB_PID = "usb_pid";

	public boolean parseFromFirmwarePackageNode(FirmwarePackageNode node) throws FirmwarePackageException
	{
		// Returns false for a missing or non-IS node so the caller can tell it was not handled. A
		// node with no attributes is accepted but leaves the data and checksum unchanged.
		if (node == null || !node.getAlias().equalsIgnoreCase("IS"))
			return false;
		if (node.getAttributeCount() == 0)
			return true;
		try
		{
			setBootControl(node.getAttribute(ATTRIBUTE_BOOT_CONTROL).getValueAsInt());
			setMACAddress(node.getAttribute(ATTRIBUTE_MAC_ADDRESS).getValueAsMACAddress());
			setIPv4Address(node.getAttribute(ATTRIBUTE_IPV4_ADDRESS).getValueAsIPv4Address());
			// Each slot comes from a child node ADDR0 to ADDR7: GPIOConfig supplies port, pin and
			// pull mode, and the child's own attributes supply value, address and invert.
			for (int addressId = 0; addressId < 8; addressId++)
			{
				FirmwarePackageNode addrNode = node.getNode("ADDR"+addressId);
				GPIOConfig gpioConf = GPIOConfig.parseFromFirmwarePackageNode(addrNode);
				int value = addrNode.getAttribute("value").getValueAsInt();
				// Only the low two bits of address are kept, then the invert and pull flags are
				// ORed above them. For example, address 6 with invert and pull-up gives 2 | 0x80 |
				// 0x40 = 0xC2. Pull-up wins if both pull modes are set.
				int flags = addrNode.getAttribute("address").getValueAsInt() & 3;
				if (addrNode.getAttribute("invert").getValueAsBoolean())
					flags |= ADDR_GPIO_FLAG_INVERT;
				// GPIO config bits: 16 = pull-up, 32 = pull-down
				if (gpioConf.isConfig(GPIOConfig.GPIOCONFIG_PULLMODE_PULLUP))
					flags |= ADDR_GPIO_FLAG_PULLUP;
				else if (gpioConf.isConfig(GPIOConfig.GPIOCONFIG_PULLMODE_PULLDOWN))
					flags |= ADDR_GPIO_FLAG_PULLDOWN;
				setAddressPortPinValueAndFlags(addressId, gpioConf.getPort(), gpioConf.getPin(), value, flags);
			}
			setUSBVendorID(node.getAttribute(ATTRIBUTE_USB_VID).getValueAsInt());
			setUSBProductID(node.getAttribute(ATTRIBUTE_USB_PID).getValueAsInt());
			// Written last, after every field it covers.
			setChecksum();
		}
		catch (NumberFormatException nfx)
		{
			// Numeric parse failures are reported as a FirmwarePackageException tied to this node;
			// other exceptions pass through unchanged.
			throw new FirmwarePackageException(node, nfx.getMessage());
		}
		
		return true;
	}
	
	/**
	 * Alternating label and value strings: each even index is a label and the next odd index holds
	 * its value. Address slots are listed from 7 down to 0, and their flags are not shown.
	 */
	public String[] getTable() {
		return new String[] {
			"Boot Control", String.format("0x%04X", getBootControl()),
			"MAC Address", getMACAddresssAsString(),
			"IPv4 Address", getIPv4AddressAsString(),
			"ADDRESS[7] GPIO", GPIOConfig.portAndPinToString(getAddressGPIOPort(7),getAddressGPIOPin(7)), 
			"ADDRESS[7] Value", String.format("%d", getAddressGPIOValue(7)),
			"ADDRESS[6] GPIO", GPIOConfig.portAndPinToString(getAddressGPIOPort(6),getAddressGPIOPin(6)), 
			"ADDRESS[6] Value", String.format("%d", getAddressGPIOValue(6)),
			"ADDRESS[5] GPIO", GPIOConfig.portAndPinToString(getAddressGPIOPort(5),getAddressGPIOPin(5)), 
			"ADDRESS[5] Value", String.format("%d", getAddressGPIOValue(5)),
			"ADDRESS[4] GPIO", GPIOConfig.portAndPinToString(getAddressGPIOPort(4),getAddressGPIOPin(4)), 
			"ADDRESS[4] Value", String.format("%d", getAddressGPIOValue(4)),
			"ADDRESS[3] GPIO", GPIOConfig.portAndPinToString(getAddressGPIOPort(3),getAddressGPIOPin(3)), 
			"ADDRESS[3] Value", String.format("%d", getAddressGPIOValue(3)),
			"ADDRESS[2] GPIO", GPIOConfig.portAndPinToString(getAddressGPIOPort(2),getAddressGPIOPin(2)), 
			"ADDRESS[2] Value", String.format("%d", getAddressGPIOValue(2)),
			"ADDRESS[1] GPIO", GPIOConfig.portAndPinToString(getAddressGPIOPort(1),getAddressGPIOPin(1)), 
			"ADDRESS[1] Value", String.format("%d", getAddressGPIOValue(1)),
			"ADDRESS[0] GPIO", GPIOConfig.portAndPinToString(getAddressGPIOPort(0),getAddressGPIOPin(0)), 
			"ADDRESS[0] Value", String.format("%d", getAddressGPIOValue(0)),
			"USB Vendor ID", String.format("0x%04X", getUSBVendorID()),
			"USB Product ID", String.format("0x%04X", getUSBProductID()),
		};
	}

	/**
	 * Only the five attribute names are recognised and any other name returns null; a null name
	 * makes the string switch throw NullPointerException.
	 */
	public String getValue(String valueName) {
		switch (valueName) {
			case ATTRIBUTE_BOOT_CONTROL: return String.format("0x%04X", getBootControl());
			case ATTRIBUTE_MAC_ADDRESS: return getMACAddresssAsString();
			case ATTRIBUTE_IPV4_ADDRESS: return getIPv4AddressAsString();
			case ATTRIBUTE_USB_VID: return String.format("0x%04X", getUSBVendorID());
			case ATTRIBUTE_USB_PID: return String.format("0x%04X", getUSBProductID());
		}
		return null;
	}

};
