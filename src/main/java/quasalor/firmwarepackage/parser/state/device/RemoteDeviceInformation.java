package quasalor.firmwarepackage.parser.state.device;

import quasalor.firmwarepackage.information.MutablePackageInformation;

/**
 * Uses exactly the STM32 element rules, and only the type differs.
 */
class RemoteDeviceInformation extends STM32DeviceInformationParser {

	public RemoteDeviceInformation(MutablePackageInformation info) {
		super(info);
	}

}
