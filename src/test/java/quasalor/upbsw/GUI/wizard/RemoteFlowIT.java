package quasalor.upbsw.GUI.wizard;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import quasalor.SwingSupport;
import quasalor.TestSupport;
import quasalor.TestSupport.Result;

/**
 * The wizard's remote flow ("25G HYBRID"): CONNECT to tcp_server on 127.0.0.1 (its handshake
 * checks the versions), the server's packages (one deleted, one picked), DEVICES from the mount
 * stand-in, TASKS on the UPB device stand-in behind it, SUMMARY and REPEAT. The packages lie in
 * the server's library already: uploading and the log export go through native file choosers.
 */
class RemoteFlowIT
{
	@Test
	void updateBoardBehindServer(@TempDir Path dir) throws Exception
	{
		assumeTrue(SwingSupport.loopbackOnly(), "the server discovery would send mDNS off this machine; run in a network namespace");
		SwingSupport.isolate(dir);
		SwingSupport.proxy("127.0.0.1:" + SwingSupport.freePort());
		final Path library = Files.createDirectories(dir.resolve("library"));
		SwingSupport.wizardPackage(library.resolve("wizard.lfp"));
		Files.copy(library.resolve("wizard.lfp"), library.resolve("old.lfp"));
		final Path config = Files.write(dir.resolve("server.cfg"), ("app_library=" + library + "\n").getBytes());
		final List<String> jvm = List.of("-Djava.util.prefs.userRoot=" + dir.resolve("server"), "-Djava.io.tmpdir=" + dir.resolve("server"));
		final Result restore = TestSupport.run(jvm, 60, "tcp_server", "--restore", config.toString());
		assertEquals(0, restore.exitCode, restore.output);
		
		final List<Process> processes = new ArrayList<>();
		try
		{
			processes.add(TestSupport.startStub("stubs.MountDevice"));
			processes.add(TestSupport.startStub("stubs.UpbDevice", "TX", "1.0.0b0", "1.3"));
			processes.add(TestSupport.startServer(jvm, dir));
			
			SwingSupport.start().join(SwingSupport.TIMEOUT);
			SwingSupport.click("25G HYBRID");
			final JTextField address = SwingSupport.find(JTextField.class, JTextField::isEditable);
			SwingUtilities.invokeAndWait(() -> address.setText("127.0.0.1"));
			SwingSupport.click("NEXT");
			
			// The server's packages: OLD_LFP is deleted, WIZARD_LFP picked.
			final JTable packages = SwingSupport.find(JTable.class, t -> t.getRowCount() == 2);
			SwingUtilities.invokeAndWait(() -> packages.setRowSelectionInterval(0, 0));
			assertEquals("OLD_LFP", packages.getValueAt(0, 0).toString().replace(">", "").trim());
			SwingSupport.click("DELETE");
			SwingSupport.click("Yes");
			SwingSupport.waitFor("the deletion", () -> packages.getRowCount() == 1);
			assertFalse(Files.exists(library.resolve("old.lfp")));
			SwingUtilities.invokeAndWait(() -> packages.setRowSelectionInterval(0, 0));
			SwingSupport.click(SwingSupport.find(AbstractButton.class,
				b -> "NEXT".equals(b.getText()) && b.isEnabled() && SwingUtilities.isDescendingFrom(b, SwingUtilities.getWindowAncestor(packages))));
			
			// DEVICES: the boards of the mount stand-in; TX takes the package.
			SwingSupport.label("Name: </font>TX<");
			SwingSupport.label("Name: </font>CPUB<");
			SwingSupport.click("NEXT");
			SwingSupport.click("START");
			SwingSupport.label("Please do not power off the device");
			SwingSupport.click("OK");
			SwingSupport.label("Bootload process completed successfully.");
			SwingSupport.click("OK");
			SwingSupport.click("NEXT");
			SwingSupport.find(JTextArea.class, t -> t.getText().contains("UPDATE: Components upgraded successfully.")
				&& t.getText().contains("Bootload process finished: SUCCESS"));
			SwingSupport.click("REPEAT");
			SwingSupport.label("Select board(s) from the list");
		}
		finally
		{
			for(Process process : processes)
			{
				process.destroy();
			}
		}
	}
}
