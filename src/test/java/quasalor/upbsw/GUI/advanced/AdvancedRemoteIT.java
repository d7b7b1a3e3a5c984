package quasalor.upbsw.GUI.advanced;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import javax.swing.JTable;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

import quasalor.SwingSupport;
import quasalor.TestSupport;
import quasalor.upbsw.UPBSWMain;

/**
 * adv_remote: connects to tcp_server started from the jar, loads a package of its library and
 * runs a task there.
 */
class AdvancedRemoteIT extends AdvancedGUI
{
	@Test
	void loadsAPackageFromTheServerAndRunsATaskThere() throws Exception
	{
		SwingSupport.wizardPackage(dir.resolve("wizard.lfp"));
		processes.add(TestSupport.startStub("stubs.UpbDevice", "TX", "1.2.0b0", "1.3"));
		// With settings of its own, the server's library is its working folder.
		processes.add(TestSupport.startServer(List.of("-Djava.util.prefs.userRoot=" + dir.resolve("server")), dir));
		UPBSWMain.main(new String[] {"adv_remote", "--remote_ip", "127.0.0.1"});

		open();
		final JTable packages = SwingSupport.find(JTable.class, t -> t.getRowCount() > 0 && "WIZARD_LFP".equals(t.getValueAt(0, 0)));
		SwingUtilities.invokeAndWait(() -> packages.setRowSelectionInterval(0, 0));
		SwingSupport.click("OK");
		selectDevice();
		run("update");
		assertEquals(UPDATED, dismissMessage());
	}
}
