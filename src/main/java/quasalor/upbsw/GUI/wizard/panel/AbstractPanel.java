/*
 * Base class for the wizard's step panels. Static fields hold the session state that every step
 * shares: the options, the manager, the device manager and the task manager, which subclasses
 * create and clear. It declares the navigation and lifecycle hooks that each step implements. A
 * step can also swap its own widgets for an embedded browser showing an instructions page:
 * showInstructions stashes the current children in a holding panel, and showContent moves them
 * back in their stored order. Browser windows, dialogs and instructions views are all built from
 * one private gateway container, which takes its debug flag from the logger and shares one
 * scrollbar skin.
 */
package quasalor.upbsw.GUI.wizard.panel;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.FlowLayout;
import java.io.IOException;

import javafx.scene.web.PopupFeatures;

import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.border.EmptyBorder;

import quasalor.gui.QuasalorLookAndFeel;
import quasalor.gui.component.border.CuttingBorder;
import quasalor.gui.component.panel.BorderPanel;
import quasalor.gui.component.window.QuasalorDialog;
import quasalor.gui.component.window.QuasalorFrame;
import quasalor.upbsw.GUI.datamodel.devices.DeviceManager;
import quasalor.upbsw.GUI.datamodel.main.Manager;
import quasalor.upbsw.GUI.datamodel.task.TaskManager;
import quasalor.upbsw.GUI.wizard.dialog.WizardBrowser;
import quasalor.upbsw.GUI.wizard.main.WizardGUIMainFrame;
import quasalor.upbsw.GUI.wizard.panel.options.Options;
import quasalor.utilities.logger.DebugDetails;
import quasalor.utilities.logger.LwLogger;
import quasalor.webgateway.scrollbar.QuasalorLnFScrollbar;
import quasalor.webgateway.scrollbar.ScrollbarSkin;
import quasalor.webgateway.swing.JWebGateway;
import quasalor.webgateway.swing.JWebGatewayContainer;

public abstract class AbstractPanel extends JPanel
{
	/**
	 * Step titles for the local flow and the remote flow; a subclass returns one of them from
	 * getHeader.
	 */
	public final static String[] PANEL_HDR_LOCAL = { "Select Package", "Select Devices", "Upgrade Devices", "Finish" };
	public final static String[] PANEL_HDR_REMOTE = { "Connect", "Select Boards", "Upgrade Boards", "Finish" };
	
	/**
	 * True only when a task manager exists and reports that it is running; with no session this is
	 * false.
	 */
	public static boolean isBootloaderRunning() throws IOException
	{
		if (taskManager != null)
		{
			if (taskManager.isRunning())
			{
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Aborts the current task if a task manager exists, then waits 2000 ms in either case; an
	 * interrupt cuts the wait short.
	 */
	public static void abortBootloader() throws IOException
	{
		if (taskManager != null)
		{
			taskManager.abort();
		}
		
		try { Thread.sleep(2000); } catch (InterruptedException e) { }
	}
	
	/** Common options of the wizard */
	protected static Options options = new Options();
	
	protected static Manager manager;
	protected static DeviceManager devManager;
	protected static TaskManager taskManager;
	
	/**
	 * Static initializers run in textual order, so options is already constructed when this block
	 * sets its log location.
	 */
	static
	{
		options.setLog(WizardGUIMainFrame.WORK_DIR);
	}
	
	private static ScrollbarSkin browserScrollbarSkin;
	static
	{
		browserScrollbarSkin = new QuasalorLnFScrollbar(QuasalorLookAndFeel.COLOR_PANEL_DARK);
	}
	
	protected AbstractPanel()
	{
		setBackground(QuasalorLookAndFeel.COLOR_PANEL_MED);
		this.setBorder(new EmptyBorder(5, 20, 0, 20));
	}
	
	public abstract String[] getHeader();	
	
	public abstract Component[] getFooter();

	public abstract int getStepNumber();
	
	public abstract Panel getNextPanel();
	public abstract Panel getPrevPanel();
	
	/**
	 * Each call builds a fresh container, so every window, dialog or instructions view gets its
	 * own gateway.
	 */
	protected WizardGatewayContainer createBrowser()
	{
		return new WizardGatewayContainer();
	}
	
	protected QuasalorFrame openBrowserWindow(String url, String title) throws IOException
	{
		WizardGatewayContainer wgc = createBrowser();
		wgc.getGateway().setPage(url);
		return WizardBrowser.showBrowserWindow(wgc, title);
	}
	
	protected QuasalorDialog openBrowserDialog(String url, String title) throws IOException
	{
		WizardGatewayContainer wgc = createBrowser();
		wgc.getGateway().setPage(url);
		return WizardBrowser.showModalBrowserWindow(wgc, title);
	}
	
	private JPanel content;
	
	/**
	 * The first call moves every child into content, taking child 0 until the panel is empty and
	 * getComponent throws. Later calls keep that stash and only replace the previous instructions
	 * view. The new children are laid out by whatever layout the subclass set on this panel.
	 */
	protected void showInstructions(String url) throws IOException
	{
		if (content == null)
		{
			content = new JPanel();
			
			try
			{
				for (;;)
				{
					Component comp = getComponent(0);
					remove(comp);
					content.add(comp);
				}
			}
			catch (ArrayIndexOutOfBoundsException ex)
			{
			}
		}
		
		// On the first call nothing is left to remove here; on repeated calls this drops the
		// previous title and browser.
		removeAll();
		
		JPanel panelInstructionsTitle = new JPanel(new FlowLayout(FlowLayout.LEFT, 10, 0));
		panelInstructionsTitle.setBackground(QuasalorLookAndFeel.COLOR_PANEL_MED);
		add(panelInstructionsTitle);
		
		add(Box.createVerticalStrut(6));
		
		JLabel lblInstructionsTitle = new JLabel("Please read and follow the instructions below.");
		lblInstructionsTitle.setFont(lblInstructionsTitle.getFont().deriveFont(14f));
		panelInstructionsTitle.add(lblInstructionsTitle);
	    
		JPanel panelBrowser = new BorderPanel(new BorderLayout(0, 0));
		panelBrowser.setBorder(new CuttingBorder(10, 10));
		add(panelBrowser);
		
		WizardGatewayContainer wgc = createBrowser();
		wgc.getGateway().setPage(url);
		panelBrowser.add(wgc.getGateway(), BorderLayout.CENTER);
		
		this.revalidate();
		this.repaint();
	}
	
	/**
	 * Moves the stashed children back in their stored order. Content becomes null once the stash
	 * runs dry, which makes isInstructionsMode false. Does nothing when no instructions are shown.
	 */
	protected void showContent()
	{
		if (content == null)
		{
			return;
		}
		
		removeAll();
		
		try
		{
			for (;;)
			{
				Component comp = content.getComponent(0);
				content.remove(comp);
				add(comp);
			}
		}
		catch (ArrayIndexOutOfBoundsException ex)
		{
			content = null;
		}

		this.revalidate();
		this.repaint();
	}
	
	protected boolean isInstructionsMode()
	{
		return (content != null);
	}

	/**
	 * Returns the package's instructions file name only when it is non-empty and the package
	 * information holds a file under that name. It returns null otherwise, including when there is
	 * no manager or package.
	 */
	protected String getGeneralInstructions()
	{
		String instructions = null;
		
		if (manager != null)
		{
			if (manager.getPackage() != null)
			{
				instructions = manager.getPackage().getInformation().getInstructions();
			}
		}
		
		return ((instructions == null || instructions.isEmpty() == true) ? null : 
			(manager.getPackage().getInformation().getFile(instructions) == null ? null : instructions));
	}
	
	public abstract void setNextButton(JButton nextButton);
	
	public abstract void setPrevButton(JButton prevButton);
	
	public abstract void panelIsShown(boolean fwd);
	
	public abstract void panelIsHidden(boolean fwd);
	
	/**
	 * Both guards return true here, so leaving a step is not blocked unless a subclass returns
	 * false.
	 */
	public boolean isNextPanelLoadingAllowed()
	{
		return true;
	}

	public boolean isPrevPanelLoadingAllowed()
	{
		return true;
	}
	
	public abstract void panelSpecial();

	public abstract void panelSpecialCancel();

	private class WizardGatewayContainer extends JWebGatewayContainer
	{
		private JWebGateway gateway = JWebGateway.createInstance(this);
		
		public WizardGatewayContainer()
		{
			// Gateway debugging follows the logger: it is on for every debug level other than OFF.
			gateway.setDebugEnabled(!DebugDetails.OFF.equals(LwLogger.getDebugDetails()));
			gateway.setScrollbarSkin(browserScrollbarSkin);
		}
		
		@Override
		public JWebGateway getGateway()
		{
			return gateway;
		}
		
		@Override
		public JWebGatewayContainer createPopup(PopupFeatures popupFeatures)
		{
			return null;
		}
	}
}
