/*
 * Builds a two-level node tree in memory and checks the text that QuasalorProtocolProcessor
 * answers for GET commands. This includes the signed form, where a "0001#" prefix is split off,
 * the command is run, and the answer is wrapped in braces under that signature.
 */
package quasalor.protocol.server.lw3;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import quasalor.protocol.server.lw3.access.AccessID;
import quasalor.protocol.server.lw3.tree.Node;
import quasalor.protocol.server.lw3.tree.Property;

/**
 * The LW3 server classes answer on a small node tree, in this process.
 */
class QuasalorProtocolProcessorIT
{
	@Test
	void getAnswersFromTheTree()
	{
		final Node root = new Node("/");
		final Node sys = root.addNode("SYS");
		sys.addProperty("ProductName", "DEMO", true);
		sys.addProperty(Property.createIntegerProperty("Counter", 1, false));
		final QuasalorProtocolProcessor processor = new QuasalorProtocolProcessor(root);
		final AccessID id = new AccessID();

		// Every reply line ends in CRLF; GET / lists the child as "n- /SYS", and the property flag
		// true shows as pr while false shows as pw.
		assertEquals("n- /SYS\r\n", processor.processCommand("GET /", id, null));
		assertEquals("pr /SYS.ProductName=DEMO\r\npw /SYS.Counter=1\r\n", processor.processCommand("GET /SYS.*", id, null));
		// checkSignature reads the signature from the raw command before removeSignature strips
		// it, and addSignature wraps the answer as "{0001", the reply lines, then "}".
		final String signature = processor.checkSignature("0001#GET /SYS.Counter");
		assertEquals("{0001\r\npw /SYS.Counter=1\r\n}\r\n",
			processor.addSignature(processor.processCommand(processor.removeSignature("0001#GET /SYS.Counter"), id, null), signature));
	}
}
