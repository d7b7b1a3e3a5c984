package quasalor.upbsw.GUI.wizard;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Window;
import java.awt.event.WindowEvent;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.swing.AbstractButton;
import javax.swing.JLabel;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import quasalor.SwingSupport;
import quasalor.TestSupport;
import quasalor.utilities.update.panel.VersionCheckPanel;

/**
 * The wizard's version check against the update stand-in, reached through the `proxy` preference:
 * a newer version is offered on start and its Linux update ends in the code's error, an equal one
 * leaves nothing to update, and a server that does not answer is reported and logged. The
 * toolbar's help button opens About, whose Update button opens the same panel.
 */
class VersionCheckIT
{
	@Test
	void newerEqualAndNoAnswer(@TempDir Path dir) throws Exception
	{
		SwingSupport.isolate(dir);
		final int newer = SwingSupport.freePort();
		final int current = SwingSupport.freePort();
		final Process newerServer = TestSupport.startStub("stubs.UpdateServer", "stubs/update-server/newer", String.valueOf(newer));
		final Process currentServer = TestSupport.startStub("stubs.UpdateServer", "stubs/update-server/current", String.valueOf(current));
		try
		{
			SwingSupport.proxy("127.0.0.1:" + newer);
			SwingSupport.start();
			
			// On start the newer version is offered.
			final VersionCheckPanel panel = SwingSupport.find(VersionCheckPanel.class, p -> true);
			final JLabel updateVersion = SwingSupport.label("1.1.0b0");
			final AbstractButton update = SwingSupport.button("UPDATE");
			assertTrue(update.isEnabled());
			SwingSupport.click(update);
			SwingSupport.label("The application will close after the download has finished.");
			SwingSupport.click("OK");
			SwingSupport.label("The updater process could not be started on this operating system: linux64");
			assertTrue(Files.isRegularFile(dir.resolve("updater-linux64.sh")), "downloaded, its checksum matched");
			SwingSupport.click("OK");
			
			// An equal version leaves nothing to update.
			SwingSupport.proxy("127.0.0.1:" + current);
			SwingSupport.click("CHECK NOW");
			SwingSupport.waitFor("the equal version", () -> "1.0.0b0".equals(updateVersion.getText()) && !update.isEnabled());
			
			// A server that does not answer.
			SwingSupport.proxy("127.0.0.1:" + SwingSupport.freePort());
			SwingSupport.click("CHECK NOW");
			SwingSupport.label("Failed to get newest version.");
			SwingSupport.click("OK");
			SwingSupport.waitFor("the log record", () -> SwingSupport.logged("Connection refused"));
			final Window window = SwingUtilities.getWindowAncestor(panel);
			SwingUtilities.invokeLater(() -> window.dispatchEvent(new WindowEvent(window, WindowEvent.WINDOW_CLOSING)));
			SwingSupport.waitFor("the update window to close", () -> !panel.isShowing());
			
			// About, from the toolbar's help button.
			SwingSupport.click(SwingSupport.find(AbstractButton.class, b -> "UPPERMAINTOOLBAR_BUTTON_HELP".equals(b.getActionCommand())));
			SwingSupport.label("Version: v1.0.0 build 0");
			SwingSupport.click("UPDATE");
			SwingSupport.waitFor("the update panel", panel::isShowing);
			assertFalse(update.isEnabled());
		}
		finally
		{
			newerServer.destroy();
			currentServer.destroy();
		}
	}
}
