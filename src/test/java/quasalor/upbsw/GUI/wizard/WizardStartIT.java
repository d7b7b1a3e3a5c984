package quasalor.upbsw.GUI.wizard;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import quasalor.SwingSupport;
import quasalor.upbsw.GUI.wizard.panel.PanelWelcome;

/**
 * UPBSWMain with no mode starts the wizard on its welcome page.
 */
class WizardStartIT
{
	@Test
	void welcomePage(@TempDir Path dir) throws Exception
	{
		SwingSupport.isolate(dir);
		// Nothing listens there: the start's version check fails here and is only logged.
		SwingSupport.proxy("127.0.0.1:" + SwingSupport.freePort());
		SwingSupport.start().join(SwingSupport.TIMEOUT);
		
		SwingSupport.find(PanelWelcome.class, p -> true);
		SwingSupport.label("WELCOME!");
		SwingSupport.button("EXTENDER");
		SwingSupport.button("MATRIX");
		SwingSupport.button("25G HYBRID");
		assertTrue(SwingSupport.logged("Connection refused"));
	}
}
