package quasalor.exec.component;

import quasalor.exec.component.command.Command;
import quasalor.exec.component.protocol.Protocol;
import quasalor.exec.component.script.Script;
import quasalor.exec.component.transfer.Transfer;
import quasalor.exec.component.uidcreator.UidCreator;
import quasalor.exec.device.DeviceManager;
import quasalor.firmwarepackage.node.FirmwarePackageNode;

/**
 * Component factory. Create proper instances of components based on component type.
 */
public class ComponentFactory{
 
	/**
	 * Create component based on type.
	 * 
	 * @param deviceManager Instance of current device manager.
	 * @param node Node describing what component needs to be created.
	 * @return Instance of the component.
	 */
	public ExecuteComponent createComponent(DeviceManager deviceManager, FirmwarePackageNode node){
		// Aliases match ignoring case, so "transfer" and "Transfer" both select Transfer. Each
		// call builds a new component bound to the given device manager.
		if (node.getAlias().equalsIgnoreCase("TRANSFER")){
			//Transfer.
			return new Transfer(deviceManager);			
		}else if (node.getAlias().equalsIgnoreCase("COMMAND")){
			//Shell command.
			return new Command(deviceManager);
		}else if (node.getAlias().equalsIgnoreCase("SCRIPT")){
			//Script file execution.
			return new Script(deviceManager);
		}else if (node.getAlias().equalsIgnoreCase("PROTOCOL")){
			//Protocol command.
			return new Protocol(deviceManager);
		}else if (node.getAlias().equalsIgnoreCase("UIDCREATOR")){
			//UID creator.
			return new UidCreator(deviceManager);
		}
		// An unknown alias gives null rather than an exception, so callers must check for null
		// before calling execute.
		return null;
	}
	
}
