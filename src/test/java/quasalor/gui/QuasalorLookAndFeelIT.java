/*
 * Installs the Quasalor look and feel and shows a QuasalorFrame on the event dispatch thread. It
 * then opens a modal error message over the frame from a separate thread and closes it by clicking
 * OK. The frame is handed from the dispatch thread back to the test, and the message thread must
 * end before the frame is disposed.
 */
package quasalor.gui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import javax.swing.JLabel;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

import org.junit.jupiter.api.Test;

import quasalor.SwingSupport;
import quasalor.gui.component.window.QuasalorFrame;
import quasalor.gui.component.window.QuasalorOptionPane;
import quasalor.utilities.OemVersion;

/**
 * The Quasalor look and feel under Xvfb: a QuasalorFrame and a QuasalorOptionPane message.
 */
class QuasalorLookAndFeelIT
{
	@Test
	void frameAndMessage() throws Exception
	{
		UIManager.setLookAndFeel(new QuasalorLookAndFeel(OemVersion.QUASALOR, false));
		assertTrue(QuasalorLookAndFeel.isCurrentlyUsed());
		
		// A one-element array, because the lambda may only capture effectively final locals yet
		// has to hand the frame it builds back out.
		final QuasalorFrame[] frame = new QuasalorFrame[1];
		SwingUtilities.invokeAndWait(() -> {
			frame[0] = new QuasalorFrame(true, true, true);
			frame[0].setTitle("Look and feel");
			frame[0].setContent(new JLabel("Frame content"));
			frame[0].pack();
			frame[0].setVisible(true);
		});
		SwingSupport.label("Frame content");
		
		// The message dialog is modal, so it is shown from its own thread.
		final Thread message = new Thread(() -> QuasalorOptionPane.showMessageDialog(frame[0], "Done.\nSecond line", "Result",
			QuasalorOptionPane.ERROR_MESSAGE));
		message.start();
		// The two-line message comes back as one HTML label, with its newline turned into <br>.
		assertEquals("<html>Done.<br>Second line</html>", SwingSupport.label("Done.").getText());
		assertNotNull(SwingSupport.label("ERROR").getIcon());
		SwingSupport.click("OK");
		// join only waits up to the timeout and does not fail, so the liveness check below decides
		// the result.
		message.join(SwingSupport.TIMEOUT);
		assertFalse(message.isAlive(), "the message dialog closes on OK");
		SwingUtilities.invokeAndWait(frame[0]::dispose);
	}
}
