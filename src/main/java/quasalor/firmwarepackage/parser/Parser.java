/*
 * Base for package parsers: the public entry points clear earlier results with reset and then
 * delegate to the subclass, which fills what getInformation and getNode return.
 */
package quasalor.firmwarepackage.parser;

import java.io.IOException;
import java.io.InputStream;

import quasalor.firmwarepackage.DefaultChangeListener;
import quasalor.firmwarepackage.FirmwarePackageException;
import quasalor.firmwarepackage.information.PackageInformation;
import quasalor.firmwarepackage.node.FirmwarePackageNode;

import org.xml.sax.SAXException;

public abstract class Parser
{

	public final void parseGeneral(InputStream is, String file, DefaultChangeListener listener) throws SAXException, IOException
	{
		// Clearing first means a failed parse never leaves a previous package's results readable.
		reset();
		processGeneral(is, file, listener);
	}

	public final void parseDevice(InputStream is, String file, String device, DefaultChangeListener listener) throws SAXException, IOException, FirmwarePackageException
	{
		reset();
		processDevice(is, file, device, listener);

	}

	protected abstract void processGeneral(InputStream is, String file, DefaultChangeListener listener) throws SAXException, IOException;

	protected abstract void processDevice(InputStream is, String file, String device, DefaultChangeListener listener) throws SAXException, IOException, FirmwarePackageException;

	/**
	 * Must drop both results, since it runs before every parse.
	 */
	protected abstract void reset();

	public abstract PackageInformation getInformation();

	public abstract FirmwarePackageNode getNode();

}
