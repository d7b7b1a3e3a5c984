package quasalor.upbsw.GUI.wizard.dialog;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.Window;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.IOException;
import java.io.InputStream;

import javax.imageio.ImageIO;
import javax.swing.JPanel;
import javax.swing.WindowConstants;
import javax.swing.border.EmptyBorder;

import quasalor.gui.QuasalorLookAndFeel;
import quasalor.gui.component.border.CuttingBorder;
import quasalor.gui.component.panel.BorderPanel;
import quasalor.gui.component.window.QuasalorDialog;
import quasalor.gui.component.window.QuasalorFrame;
import quasalor.upbsw.GUI.wizard.main.WizardGUI;
import quasalor.utilities.Resource;
import quasalor.webgateway.swing.JWebGatewayContainer;

/**
 * Static helper class for creating modal or normal window frames for displaying the content of the web browser.
 *
 */
public class WizardBrowser {

	/**
	 * Static function for creating a normal window frame object and displaying it with the specified
	 * web browser container in a window.
	 * @param browser Web browser container.
	 * @param title Title of the window.
	 * @return The created window frame element.
	 */
	public static QuasalorFrame showBrowserWindow(JWebGatewayContainer browser, String title) {
		final QuasalorFrame frame = new QuasalorFrame(true, false, false);
		
		setup(frame, browser, title);

		// The window is shown later on the event thread, so this returns at once and the frame is
		// not yet visible.
		EventQueue.invokeLater(new Runnable() {
			@Override
			public void run() {
				frame.setVisible(true, WizardGUI.getMainFrame());
			}
		});
		
		return frame;
	}

	/**
	 * Static function for creating a modal window frame object and displaying it with the specified
	 * web browser container in a window.
	 * @param browser Web browser container.
	 * @param title Title of the window.
	 * @return The created window frame element.
	 */
	public static QuasalorDialog showModalBrowserWindow(JWebGatewayContainer browser, String title) {
		// The modal dialog is owned by the main frame. Its blocking setVisible runs inside the
		// queued task, not in the caller.
		final QuasalorDialog dialog = new QuasalorDialog(true, WizardGUI.getMainFrame());
		dialog.setModal(true);
		
		setup(dialog, browser, title);

		EventQueue.invokeLater(new Runnable() {
			@Override
			public void run() {
				dialog.setVisible(true, WizardGUI.getMainFrame());
			}
		});
		
		return dialog;
	}
	
	/**
	 * Sets up the GUI of the window.
	 * @param window The window frame element.
	 * @param browser Web browser container.
	 * @param title Title of the window.
	 */
	private static void setup(final Window window, JWebGatewayContainer browser, String title) {
		window.setMinimumSize(new Dimension(200, 200));
		window.setPreferredSize(new Dimension(700, 400));
		
		JPanel panelBg = new JPanel();
		panelBg.setBackground(QuasalorLookAndFeel.COLOR_PANEL_MED);
		panelBg.setLayout(new BorderLayout(0, 0));
		panelBg.setBorder(new EmptyBorder(10, 5, 0, 5));
		
		JPanel panel = new BorderPanel();
		panel.setLayout(new BorderLayout(0, 0));
		panel.setBorder(new CuttingBorder(10.0F, 10.0F));
		// The browser's gateway component is placed in the centre and fills the panel.
		panel.add(browser.getGateway(), BorderLayout.CENTER);
		panelBg.add(panel, BorderLayout.CENTER);
		
		// Only QuasalorFrame and QuasalorDialog get a title, content and close policy. Any other
		// Window is left without them.
		if (window instanceof QuasalorFrame) {
			((QuasalorFrame)window).setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
			((QuasalorFrame)window).setTitle(title);
			((QuasalorFrame)window).setContent(panelBg);
		} else
		if (window instanceof QuasalorDialog) {
			((QuasalorDialog)window).setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
			((QuasalorDialog)window).setTitle(title);
			((QuasalorDialog)window).setContent(panelBg);
		}
		
		try (InputStream iconStream = Resource.getResourceAsStream("/quasalor/gui/icons/ldu_icon.png")) {
			window.setIconImage(ImageIO.read(iconStream));
		} catch (IOException e) {}
		
		// The default close action is disabled above, so this listener is what disposes the window
		// on close.
		window.addWindowListener(new WindowAdapter() {
			@Override
			public void windowClosing(WindowEvent e) {
				window.dispose();
			}
		});
	}
}
