/*
 * Reads the device library XML with a SAX parser and returns each DEVICE element's attributes
 * mapped to its BOARD entries. The parse callbacks share state: DEVICE starts a new board list,
 * BOARD creates a NodeEntry appended to that list and starts an address list, IP appends to it,
 * and the closing BOARD stores the addresses on the entry. The elements therefore have to nest as
 * IP inside BOARD inside DEVICE. After parsing, the lists become arrays in file order.
 */
package quasalor.upbsw.GUI.datamodel.devices.library;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import quasalor.utilities.Resource;

import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.InputSource;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.XMLReaderFactory;

class DeviceLibraryLoader implements ContentHandler {
	private static final String DEFAULT_XML = "quasalor/upbsw/GUI/datamodel/devices/devices.xml";
	
	private HashMap<DeviceEntry, ArrayList<NodeEntry>> library;
	private ArrayList<NodeEntry> device;
	private ArrayList<String> addresses;
	private NodeEntry current;
	
	private DeviceLibraryLoader() {
		
	}
	
	/**
	 * Each call uses a fresh loader, so the shared parse state never carries over between loads.
	 */
	public static HashMap<DeviceEntry, NodeEntry[]> loadLibrary(String filePath) throws SAXException, IOException {
		return new DeviceLibraryLoader().load(filePath);
	}
	
	private HashMap<DeviceEntry, NodeEntry[]> load(String filePath) throws SAXException, IOException {
		InputSource src = null;
		
		// A null or empty path, or a file that cannot be opened, falls back to the bundled
		// devices.xml resource.
		if (filePath != null && !filePath.isEmpty()) {
			try {
				src = new InputSource(new FileInputStream(filePath));
			} catch (FileNotFoundException e) {}
		}
		if (src == null) {
			src = new InputSource(Resource.getResourceAsStream(DEFAULT_XML));
		}
		
		try {
			XMLReader reader = XMLReaderFactory.createXMLReader();
			// do not resolve external entities
			reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
			reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			reader.setContentHandler(this);
			
			reader.parse(src);
		} finally {
			// Closes whichever stream was opened, even when parsing throws.
			if (src.getByteStream() != null)
				src.getByteStream().close();
		}
		
		// The conversion reuses the same DeviceEntry keys, so each board array stays attached to
		// its own device.
		HashMap<DeviceEntry, NodeEntry[]> ret = new HashMap<>();
		for (Iterator<DeviceEntry> i=library.keySet().iterator(); i.hasNext(); ) {
			DeviceEntry item = i.next();
			ret.put(item, library.get(item).toArray(new NodeEntry[]{}));
		}
		
		return ret;
	}

	@Override
	public void startDocument() throws SAXException {
		// Resets the table at each document start; load reads it only after parse returns.
		library = new HashMap<>();
	}
	
	@Override
	public void startElement(String uri, String localName, String qName,
			Attributes atts) throws SAXException {
		// Element names match case-insensitively and other elements are ignored; a missing
		// attribute reaches the entry as null.
		if (qName.equalsIgnoreCase("DEVICE")) {
			device = new ArrayList<NodeEntry>();
			library.put(new DeviceEntry(atts.getValue("name"), atts.getValue("mount"), atts.getValue("mountPort"), atts.getValue("node")), device);
		} else if (qName.equalsIgnoreCase("BOARD")) {
			addresses = new ArrayList<String>();
			current = new NodeEntry(atts.getValue("name"), atts.getValue("type"), atts.getValue("sync"), 
					atts.getValue("fwname"), atts.getValue("comport"), atts.getValue("offline"));
		
			device.add(current);
		} else if (qName.equalsIgnoreCase("IP")) {
			addresses.add(atts.getValue("address"));
		}
	}
	
	@Override
	public void endElement(String uri, String localName, String qName)
			throws SAXException {
		// Addresses are attached only when the board closes, so the entry's address array is null
		// until then.
		if (qName.equalsIgnoreCase("BOARD"))
			current.setAddresses(addresses.toArray(new String[]{}));
	}

	/**
	 * These callbacks carry nothing the library uses, since all data comes from element
	 * attributes.
	 */
	@Override
	public void endDocument() throws SAXException {
		
	}

	@Override
	public void characters(char[] ch, int start, int length) throws SAXException {
			
	}

	@Override
	public void ignorableWhitespace(char[] ch, int start, int length)
			throws SAXException {
		
	}

	@Override
	public void processingInstruction(String target, String data)
			throws SAXException {
		
	}

	@Override
	public void setDocumentLocator(Locator locator) {
		
	}

	@Override
	public void skippedEntity(String name) throws SAXException {
		
	}

	@Override
	public void startPrefixMapping(String prefix, String uri)
			throws SAXException {
		
	}

	@Override
	public void endPrefixMapping(String prefix) throws SAXException {
		
	}

}
