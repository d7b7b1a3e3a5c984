/*
 * Records each FILE element's file name, description, release note, revision and version in the
 * package information, and mirrors FILES and FILE elements into the node tree through the shared
 * NodeBuilder. Entries are keyed by file name, so repeated FILE elements for the same file update
 * one entry.
 */
package quasalor.firmwarepackage.parser.state;

import quasalor.firmwarepackage.information.MutableFileInformation;
import quasalor.firmwarepackage.information.MutablePackageInformation;
import quasalor.firmwarepackage.node.FirmwarePackageNode;
import quasalor.firmwarepackage.parser.ParserException;
import quasalor.firmwarepackage.parser.mechanic.NodeBuilder;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

class FilesHandler extends StateHandler {
	private FirmwarePackageNode current;

	public FilesHandler(MutablePackageInformation info, FirmwarePackageNode pack, NodeBuilder builder) {
		super(info, pack, builder);
	}

	private void processFile(Attributes atts) throws ParserException {
		String file = builder.convertValue(atts, "file");
		// A missing file attribute throws from convertValue, while an empty name skips recording
		// the element's information.
		if (file == null || file.isEmpty()) {
			return;
		}

		MutableFileInformation fileInfo = (MutableFileInformation) info.getFile(file);
		if (fileInfo == null) {
			fileInfo = new MutableFileInformation();
			fileInfo.setFile(file);
			info.addFile(fileInfo);
		}

		// The description is kept from the first FILE that sets it, while release note, revision
		// and version take the last value seen.
		for (int i = 0; i < atts.getLength(); ++i) {
			String alias = atts.getQName(i);
			switch (alias) {
			case "description":
				String desc = fileInfo.getDescription();
				if (desc == null || desc.isEmpty()) {
					// first file overrides description
					fileInfo.setDescription(builder.convertValue(alias, atts.getValue(i)));
				}
				break;

			case "releaseNote":
				fileInfo.setReleaseNote(builder.convertValue(alias, atts.getValue(i)));
				break;

			case "revision":
				fileInfo.setRevision(builder.convertValue(alias, atts.getValue(i)));
				break;

			case "version":
				fileInfo.setVersion(builder.convertValue(alias, atts.getValue(i)));
				break;
			}
		}
	}

	// state machine methods
	@Override
	public void stateEntered(String nodeName, State state) {
		current = node;
	}

	@Override
	public void handleStart(String nodeName, Attributes atts) throws SAXException {
		try {
			switch (nodeName) {
			case "FILES":
				current = builder.createNode(nodeName, atts, current);
				break;

			case "FILE":
				processFile(atts);
				// The information is recorded before the node is created, so a failed resolution
				// stops before the tree changes.
				current = builder.createNode(nodeName, atts, current);
				break;
			}
		} catch (ParserException e) {
			e.setNodeName(nodeName);
			throw e;
		}
	}

	@Override
	public void handleEnd(String nodeName) throws SAXException {
		switch (nodeName) {
		case "FILES":
			current = null;
			break;

		default:
			// Every end tag other than FILES climbs one level.
			current = current.getParent();
			break;
		}
	}

	@Override
	public void stateExited() {}
}
