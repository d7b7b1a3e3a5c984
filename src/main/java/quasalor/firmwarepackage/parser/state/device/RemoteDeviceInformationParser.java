/*
 * Parses device sections exactly as the STM32 parser does and adds only a constructor.
 */
package quasalor.firmwarepackage.parser.state.device;

import quasalor.firmwarepackage.information.MutablePackageInformation;

class RemoteDeviceInformationParser extends STM32DeviceInformationParser {

	public RemoteDeviceInformationParser(MutablePackageInformation info) {
		super(info);
	}

}
