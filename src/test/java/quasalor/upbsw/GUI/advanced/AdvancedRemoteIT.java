package quasalor.upbsw.GUI.advanced;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.awt.event.MouseEvent;
import java.util.List;

import javax.swing.JMenu;
import javax.swing.JOptionPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.JToggleButton;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

import quasalor.SwingSupport;
import quasalor.TestSupport;
import quasalor.upbsw.UPBSWMain;

/**
 * adv_remote: connects to tcp_server started from the jar, loads a package of its library and
 * runs a task there, then the Devices dialog's task for the board behind the mount stand-in.
 */
class AdvancedRemoteIT extends AdvancedGUI
{
	@Test
	void loadsAPackageFromTheServerAndRunsTasksThere() throws Exception
	{
		SwingSupport.wizardPackage(dir.resolve("wizard.lfp"));
		processes.add(TestSupport.startStub("stubs.UpbDevice", "TX", "1.2.0b0", "1.3"));
		processes.add(TestSupport.startStub("stubs.MountDevice"));
		// With settings of its own, the server's library is its working folder.
		processes.add(TestSupport.startServer(List.of("-Djava.util.prefs.userRoot=" + dir.resolve("server")), dir));
		UPBSWMain.main(new String[] {"adv_remote", "--remote_ip", "127.0.0.1"});

		open();
		final JTable packages = SwingSupport.find(JTable.class, t -> t.getRowCount() > 0 && "WIZARD_LFP".equals(t.getValueAt(0, 0)));
		SwingUtilities.invokeAndWait(() -> packages.setRowSelectionInterval(0, 0));
		SwingSupport.click("OK");
		selectDevice();
		// The board stays in its bootloader for the second update below.
		run("update", "No execute");
		assertEquals(UPDATED, dismissMessage());

		// Bootloader > Devices...: TX (its button follows the mouse), "Update firmwares",
		// Generate tasks without log files, Run all.
		SwingSupport.click(SwingSupport.find(JMenu.class, m -> "Bootloader".equals(m.getText())).getItem(1));
		final JToggleButton tx = SwingSupport.find(JToggleButton.class, b -> "TX".equals(b.getText()));
		SwingUtilities.invokeAndWait(() -> {
			tx.dispatchEvent(new MouseEvent(tx, MouseEvent.MOUSE_PRESSED, 0, 0, 5, 5, 1, false, MouseEvent.BUTTON1));
			tx.dispatchEvent(new MouseEvent(tx, MouseEvent.MOUSE_RELEASED, 0, 0, 5, 5, 1, false, MouseEvent.BUTTON1));
		});
		final JTextField status = SwingSupport.find(JTextField.class, f -> "Operational".equals(f.getText()));
		SwingSupport.click("Update firmwares");
		SwingSupport.click("Generate tasks");
		final JOptionPane logs = SwingSupport.find(JOptionPane.class, p -> true);
		SwingUtilities.invokeAndWait(() -> logs.setValue(JOptionPane.NO_OPTION));
		SwingSupport.click("Run all");
		// The server resets the board through the mount after the update: Connecting, and 3 s
		// later Operational, while the message of the finished run is still open.
		SwingSupport.waitFor("TX Connecting", () -> "Connecting".equals(status.getText()));
		SwingSupport.find(JOptionPane.class, p -> true);
		SwingSupport.waitFor("TX Operational", () -> "Operational".equals(status.getText()));
		assertEquals("Bootload process finished.", dismissMessage());
	}
}
