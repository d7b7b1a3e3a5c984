/*
 * Common contract for device-section parsers. Its factory methods pick the variant per device
 * family, and the Exec and Remote variants inherit the STM32 behaviour. Subclasses return true
 * from nodeStart for elements they then handle in nodeContent, and use nodeEnd to update their own
 * state.
 */
package quasalor.firmwarepackage.parser.state.device;

import quasalor.firmwarepackage.information.MutablePackageInformation;

public abstract class DeviceInformationParser {

	protected MutablePackageInformation info;

	public static DeviceInformationParser createForSTM32(MutablePackageInformation info) {
		return new STM32DeviceInformationParser(info);
	}

	public static DeviceInformationParser createForAM18XX(MutablePackageInformation info) {
		return new AM18XXDeviceInformationParser(info);
	}

	public static DeviceInformationParser createForExec(MutablePackageInformation info) {
		return new ExecDeviceInformationParser(info);
	}

	public static DeviceInformationParser createForRemote(MutablePackageInformation info) {
		return new RemoteDeviceInformationParser(info);
	}

	public DeviceInformationParser(MutablePackageInformation info) {
		this.info = info;
	}

	public abstract boolean nodeStart(String name);
	public abstract void nodeContent(DeviceInformationPacket packet);
	public abstract void nodeEnd(String name);

}
