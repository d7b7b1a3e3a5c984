/*
 * Parses a package XML stream with SAX into a FirmwarePackageNode tree. Elements are routed
 * through a ParserStateMachine whose section handlers come from a StateHandlerFactory bound to a
 * fresh node and information object. General mode keeps the whole tree and the information; device
 * mode keeps only the detached DEVICE subtree. Results are stored only after the parse returns.
 */
package quasalor.firmwarepackage.parser;

import java.io.IOException;
import java.io.InputStream;

import quasalor.firmwarepackage.DefaultChangeListener;
import quasalor.firmwarepackage.FirmwarePackageException;
import quasalor.firmwarepackage.information.MutablePackageInformation;
import quasalor.firmwarepackage.node.FirmwarePackageNode;
import quasalor.firmwarepackage.parser.state.State;
import quasalor.firmwarepackage.parser.state.StateHandlerFactory;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.XMLReaderFactory;

public class PackageParser extends Parser
{
	private MutablePackageInformation info;
	private FirmwarePackageNode node;

	@Override
	protected void processGeneral(InputStream is, String file, DefaultChangeListener listener) throws SAXException, IOException
	{
		FirmwarePackageNode tempNode = new FirmwarePackageNode("");
		MutablePackageInformation tempInfo = new MutablePackageInformation(file);
		// Registered on the root before parsing so that children added by the handlers inherit the
		// default listener.
		tempNode.addChangeListener(listener);
		ParserStateMachine handler = new ParserStateMachine();
		// All handlers come from one factory built over tempInfo and tempNode.
		StateHandlerFactory factory = new StateHandlerFactory(tempInfo,tempNode);
		handler.setHandler(State.PACKAGE,factory.createPackageHandler());
		handler.setHandler(State.GENERAL,factory.createGeneralHandler());
		handler.setHandler(State.DEVICE,factory.createDeviceHandler());
		handler.setHandler(State.FILES,factory.createFilesHandler());
		handler.setHandler(State.TEMPLATES,factory.createTemplatesHandler());
		handler.setHandler(State.NODE,factory.createNodeHandler());
		XMLReader reader = XMLReaderFactory.createXMLReader();
		// Do not resolve external entities
		reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
		reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		reader.setContentHandler(handler);
		reader.parse(new InputSource(is));
		// Assigned only after parse returns, so an exception leaves the nulls set by reset.
		node = tempNode;
		info = tempInfo;
	}

	@Override
	protected void processDevice(InputStream is, String file, String device, DefaultChangeListener listener) throws SAXException, IOException, FirmwarePackageException
	{
		FirmwarePackageNode tempNode = new FirmwarePackageNode("/");
		MutablePackageInformation tempInfo = new MutablePackageInformation(file);
		tempNode.addChangeListener(listener);
		ParserStateMachine handler = new ParserStateMachine();
		StateHandlerFactory factory = new StateHandlerFactory(tempInfo,tempNode);
		// Only the package, device and templates sections get handlers here; elements in other
		// sections reach no handler and are skipped.
		handler.setHandler(State.PACKAGE,factory.createPackageHandler());
		handler.setHandler(State.DEVICE,factory.createDeviceNodeHandler(device));
		handler.setHandler(State.TEMPLATES,factory.createTemplatesHandler());
		XMLReader reader = XMLReaderFactory.createXMLReader();
		// Do not resolve external entities
		reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
		reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		reader.setContentHandler(handler);
		reader.parse(new InputSource(is));
		// A missing DEVICE child throws FirmwarePackageException. Removing it clears its parent so
		// it becomes a root, strips the default listeners it got from tempNode and reports
		// nodeRemoved; info stays null in this mode.
		FirmwarePackageNode deviceNode = tempNode.getNode("DEVICE");
		tempNode.removeNode(deviceNode);
		node = deviceNode;
	}

	@Override
	public void reset()
	{
		node = null;
		info = null;
	}

	@Override
	public MutablePackageInformation getInformation()
	{
		return info;
	}

	@Override
	public FirmwarePackageNode getNode()
	{
		return node;
	}
}
