package quasalor.upbsw.GUI.wizard.dialog.modeinfo;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import javax.swing.JTextArea;

import quasalor.upbsw.GUI.wizard.panel.options.Mode;
import quasalor.utilities.OemVersion;
import quasalor.utilities.Resource;
import quasalor.utilities.logger.LwLogger;

/**
 * Shows the information text of a mode, read from its .info resource as plain UTF-8 text.
 */
public class InfoPanel extends JTextArea
{
	public InfoPanel()
	{
		setEditable(false);
		setLineWrap(true);
		setWrapStyleWord(true);
	}

	/**
	 * Loads the text of the mode for the OEM version. A resource that cannot be read leaves the
	 * panel empty and is logged.
	 */
	public void setup(OemVersion oem, Mode mode)
	{
		try (InputStream is = Resource.getResourceAsStream(mode.getUrlOffline(oem)))
		{
			setText(new String(is.readAllBytes(), StandardCharsets.UTF_8));
		}
		catch (IOException e)
		{
			LwLogger.logException(e);
			setText("");
		}
		setCaretPosition(0);
	}
}
