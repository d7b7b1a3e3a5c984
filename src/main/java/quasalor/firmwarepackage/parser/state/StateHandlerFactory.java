/*
 * Creates a fresh handler for each parser state and gives every one the same package information,
 * package node and node builder. Because each call returns a new handler, its own cursor starts
 * empty, while the builder and its pushed variables carry across state changes.
 */
package quasalor.firmwarepackage.parser.state;

import quasalor.firmwarepackage.information.MutablePackageInformation;
import quasalor.firmwarepackage.node.FirmwarePackageNode;
import quasalor.firmwarepackage.parser.mechanic.NodeBuilder;

public class StateHandlerFactory {

	/**
	 * One builder per factory, so every handler it creates shares one variable stack.
	 */
	private NodeBuilder builder = new NodeBuilder();
	private FirmwarePackageNode pack;
	private MutablePackageInformation info;

	public StateHandlerFactory(MutablePackageInformation info, FirmwarePackageNode pack) {
		this.pack = pack;
		this.info = info;
	}

	public StateHandler createPackageHandler() {
		return new PackageHandler(info, pack, builder);
	}

	public StateHandler createGeneralHandler() {
		return new GeneralHandler(info, pack, builder);
	}

	public StateHandler createDeviceHandler() {
		return new DeviceHandler(info, pack, builder);
	}

	public StateHandler createDeviceNodeHandler(String deviceName) {
		return new DeviceNodeHandler(info, pack, deviceName, builder);
	}

	public StateHandler createFilesHandler() {
		return new FilesHandler(info, pack, builder);
	}

	public StateHandler createTemplatesHandler() {
		return new TemplatesHandler(info, pack, builder);
	}

	public StateHandler createNodeHandler() {
		return new NodeHandler(info, pack, builder);
	}

}
