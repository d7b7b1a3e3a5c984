package quasalor.upbsw.GUI.wizard;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import quasalor.SwingSupport;
import quasalor.TestSupport;
import quasalor.upbsw.GUI.wizard.panel.PanelWelcome;

/**
 * The wizard's local flow against the UPB device stand-in: OPEN with the package given by --open,
 * its instructions, DEVICE_INFO with the addresses of two boards typed into the device selection,
 * TASKS and SUMMARY, then REPEAT.
 */
class LocalFlowIT
{
	@Test
	void updateDemoBoard(@TempDir Path dir) throws Exception
	{
		assumeTrue(SwingSupport.loopbackOnly(), "the device discovery would send mDNS off this machine; run in a network namespace");
		SwingSupport.isolate(dir);
		SwingSupport.proxy("127.0.0.1:" + SwingSupport.freePort());
		final Path lfp = SwingSupport.wizardPackage(dir.resolve("wizard.lfp"));
		final Process board = TestSupport.startStub("stubs.UpbDevice", "TX", "1.0.0b0", "1.3");
		final Process second = TestSupport.startStub("stubs.UpbDevice", "TX", "1.0.0b0", "1.3", "127.0.0.2");
		try
		{
			SwingSupport.start("wizard", "--open", lfp.toString()).join(SwingSupport.TIMEOUT);
			
			// OPEN, shown again after going back, leaves one listener of its own on NEXT.
			SwingSupport.label("Wizard Demo");
			final AbstractButton next = SwingSupport.button("NEXT");
			final int listeners = next.getActionListeners().length;
			SwingSupport.click("BACK");
			SwingSupport.find(PanelWelcome.class, p -> true);
			SwingSupport.click("EXTENDER");
			SwingSupport.label("Wizard Demo");
			assertEquals(listeners, next.getActionListeners().length);
			
			SwingSupport.click("NEXT");
			SwingSupport.label("Please read and follow the instructions below.");
			SwingSupport.click("NEXT");
			addBoard("127.0.0.1");
			final JLabel first = SwingSupport.label("TX (SN:");
			SwingSupport.click("ADD DEVICE");
			addBoard("127.0.0.2");
			SwingSupport.find(JLabel.class, l -> l != first && String.valueOf(l.getText()).startsWith("TX (SN:"));
			
			SwingSupport.click("NEXT");
			SwingSupport.click("START");
			SwingSupport.label("Please do not power off the device");
			SwingSupport.click("OK");
			SwingSupport.label("Bootload process completed successfully.");
			SwingSupport.click("OK");
			final String log = (String) SwingSupport.button("VIEW").getClientProperty("viewUrl");
			assertTrue(Files.readString(Paths.get(URI.create(log))).contains("Components upgraded successfully."), log);
			
			SwingSupport.click("NEXT");
			// Both updates ran in one session, which the one "Success" message above closed.
			final String summary = SwingSupport.find(JTextArea.class, t -> t.getText().contains("Bootload process finished: SUCCESS")).getText();
			assertEquals(2, summary.split("SUCCESS: TX - UPDATE", -1).length - 1, summary);
			SwingSupport.click("REPEAT");
			SwingSupport.label("Review the list of selected devices");
		}
		finally
		{
			board.destroy();
			second.destroy();
		}
	}
	
	/** Types the board's address into the device selection. */
	private static void addBoard(String ip) throws Exception
	{
		final JTextField address = SwingSupport.find(JTextField.class, f -> f.isEditable() && SwingUtilities.getWindowAncestor(f) instanceof JDialog);
		SwingUtilities.invokeAndWait(() -> address.setText(ip));
		SwingSupport.click("OK");
	}
}
