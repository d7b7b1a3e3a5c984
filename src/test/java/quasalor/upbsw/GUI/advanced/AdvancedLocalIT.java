package quasalor.upbsw.GUI.advanced;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Path;

import javax.swing.JFileChooser;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

import quasalor.SwingSupport;
import quasalor.TestSupport;
import quasalor.upbsw.UPBSWMain;

/**
 * adv_local: opens a package from a file and runs operations on the board.
 */
class AdvancedLocalIT extends AdvancedGUI
{
	@Test
	void opensAPackageAndRunsUpdateAndReset() throws Exception
	{
		final Path lfp = SwingSupport.wizardPackage(dir.resolve("wizard.lfp"));
		processes.add(TestSupport.startStub("stubs.UpbDevice", "TX", "1.2.0b0", "1.3"));
		UPBSWMain.main(new String[] {"adv_local"});

		open();
		final JFileChooser chooser = SwingSupport.find(JFileChooser.class, c -> true);
		SwingUtilities.invokeAndWait(() -> {
			chooser.setSelectedFile(lfp.toFile());
			chooser.approveSelection();
		});
		selectDevice();
		// The board stays in its bootloader after the update, where reset finds it.
		assertEquals(UPDATED, runAndDismiss("update", "No execute"));
		SwingSupport.find(JTextArea.class, t -> t.getText().contains(UPDATED));

		// reset has no task type of its own; "No execute" stays ticked, so the board restarts into
		// its bootloader. The update's claim on the bootloader ends a moment after its message.
		String message;
		while((message = runAndDismiss("reset")).equals("Bootloader is already running."))
		{
			Thread.sleep(200);
		}
		assertEquals("SUCCESS: Device reset successfully.", message);
	}
	
	private static String runAndDismiss(String operation, String... checkBoxes) throws Exception
	{
		run(operation, checkBoxes);
		return dismissMessage();
	}
}
