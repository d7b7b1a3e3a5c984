/*
 * Builds an About panel from the details an AboutHandler supplies: a scaled icon on the left, an
 * HTML summary and scrolling credits on the right, and a button row below. The constructor
 * assembles the whole component tree once, pulling each value from the handlers, while the private
 * helpers shape the icon and the credits text on the way in. Update and Licenses buttons appear
 * only for non-null handlers, and their actions are queued on the AWT event queue. The licenses
 * panel is created on first use and kept in a field for reuse, while OK disposes of the enclosing
 * window.
 */
package quasalor.utilities.about.panel;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.FlowLayout;
import java.awt.Image;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;

import quasalor.utilities.Version;
import quasalor.utilities.about.AboutHandler;
import quasalor.utilities.gui.GuiBridge;
import quasalor.utilities.licenses.LicensesHandler;
import quasalor.utilities.licenses.panel.LicensesPanel;
import quasalor.utilities.update.VersionCheckOnline;
import quasalor.utilities.update.VersionCheckOnlineHandler;

/**
 * The About application panel.
 */
@SuppressWarnings("serial")
public class AboutPanel extends JPanel
{
	// Constants
	private static final int IMG_WIDTH = 100;
	/**
	 * Bounding box for the application image; createIcon shrinks larger images to fit it, and the
	 * icon column is given this same preferred size.
	 */
	private static final int IMG_HEIGHT = 150;
	private static final String STR_CREDITS = "<html>Credits:<br>%s</html>";
	/**
	 * Format arguments in order: application name, version string, company name, web page.
	 */
	private static final String STR_BRIEF = "<html>" +
			"<u><font size=5>%s</font></u><br><br>" +
			"Version: %s<br><br>" +
			"(c) Copyright %s.<br>" +
			"All rights reserved.<br>" +
			"Visit us at: %s</html>";
	/**
	 * Same layout as STR_BRIEF with the build information inserted as the third argument, between
	 * the version and the company name.
	 */
	private static final String STR_BRIEF_WITH_BUILD = "<html>" +
			"<u><font size=5>%s</font></u><br><br>" +
			"Version: %s<br>" +
			"(Build: %s)<br><br>" +
			"(c) Copyright %s.<br>" +
			"All rights reserved.<br>" +
			"Visit us at: %s</html>";
	
	// Variables
	private GuiBridge guiBridge;
	/**
	 * Null until the first Licenses click; actionLicenses then creates it once and reuses it for
	 * every later click.
	 */
	private LicensesPanel panelLicenses;
	
	/**
	 * Creates new form AboutPanel.
	 * 
	 * @param gb The Gui Bridge.
	 * @param hAbout Handler providing application information.
	 * @param hVersion Handler for checking application online versions.
	 * @param hLicenses Handler providing license information.
	 */
	public AboutPanel(GuiBridge gb, AboutHandler hAbout, VersionCheckOnlineHandler hVersion, LicensesHandler hLicenses)
	{
		this.guiBridge = gb;
		
		setLayout(new BorderLayout(0, 0));
		setMinimumSize(new java.awt.Dimension(550, 300));
		setPreferredSize(new java.awt.Dimension(550, 300));
		
		// Create background panel
		final JPanel panelBg = gb.createBackgroundPanel();
		panelBg.setLayout(new BorderLayout(0, 0));
		panelBg.setBorder(new EmptyBorder(5, 5, 5, 5));
		add(panelBg, BorderLayout.CENTER);
		
			// Create content panel
			final JPanel panelContent = gb.createPanel();
			panelContent.setLayout(new BorderLayout(5, 5));
			panelBg.add(panelContent, BorderLayout.CENTER);
			
				// Create icon panel
				final JPanel panelIcon = new JPanel();
				panelIcon.setPreferredSize(new Dimension(IMG_WIDTH, IMG_HEIGHT));
				panelIcon.setLayout(new BorderLayout(0, 0));
				panelContent.add(panelIcon, BorderLayout.WEST);
				
					// Create icon label
					final JLabel lblIcon = new JLabel();
					// Passed through createIcon so an oversized image is shrunk to the IMG_WIDTH
					// by IMG_HEIGHT box before display.
					lblIcon.setIcon(createIcon(hAbout.getApplicationImage()));
					lblIcon.setHorizontalAlignment(SwingConstants.CENTER);
					panelIcon.add(lblIcon, BorderLayout.CENTER);
				
				// Create text panel
				final JPanel panelText = new JPanel();
				panelText.setLayout(new BorderLayout(0, 0));
				panelContent.add(panelText, BorderLayout.CENTER);
				
					// Create brief panel
					final JPanel panelBrief = new JPanel(new FlowLayout(FlowLayout.LEFT));
					panelText.add(panelBrief, BorderLayout.NORTH);
					
						// Create Brief
						final JLabel lblBrief = new JLabel();
						panelBrief.add(lblBrief);
						// A null or empty build string selects the shorter layout without the
						// Build line; the default getBuildInformation returns an empty string, so
						// handlers that don't override it get STR_BRIEF.
						String buildInfo = hAbout.getBuildInformation();
						if (buildInfo == null || buildInfo.isEmpty())
						{
							lblBrief.setText(String.format(
									STR_BRIEF,
									hAbout.getApplicationName(),
									Version.getVersionString(hAbout.getVersion()),
									hAbout.getCompanyName(),
									hAbout.getCompanyWebPage()));
						}
						else
						{
							lblBrief.setText(String.format(
									STR_BRIEF_WITH_BUILD,
									hAbout.getApplicationName(),
									Version.getVersionString(hAbout.getVersion()),
									buildInfo,
									hAbout.getCompanyName(),
									hAbout.getCompanyWebPage()));
						}
						
					// Create scroll pane
					final JScrollPane scrollPane = gb.createScrollPane();
					scrollPane.setBorder(new EmptyBorder(5, 5, 5, 0));
					panelText.add(scrollPane, BorderLayout.CENTER);
					
						// Create panel credits
						final JPanel panelCredits = new JPanel(new BorderLayout(0, 0));
						// The label sits in NORTH of a BorderLayout panel so short credits stay at
						// the top instead of being stretched, while long credits scroll in the
						// viewport.
						scrollPane.setViewportView(panelCredits);
						
							// Create label credits
							final JLabel lblCredits = new JLabel(String.format(STR_CREDITS, createCredits(hAbout.getCredits())));
							panelCredits.add(lblCredits, BorderLayout.NORTH);
							
		// Create buttons panel
		final JPanel panelButtons = gb.createBackgroundPanel();
		panelButtons.setLayout(new BorderLayout(0, 0));
		add(panelButtons, BorderLayout.SOUTH);

			// Create options panel
			final JPanel panelOptionButtons = gb.createBackgroundPanel();
			panelOptionButtons.setLayout(new FlowLayout(FlowLayout.LEFT));
			panelButtons.add(panelOptionButtons, BorderLayout.WEST);
			
				// Create button Update
				if (hVersion != null)
				{
					// Added only when a version handler is given, so the row may hold zero, one or
					// two option buttons.
					final JButton btnUpdate = gb.createButton("Update");
					// Left visible but disabled when VersionCheckOnline.isSnapshot() returns true;
					// its listener is still attached.
					if (VersionCheckOnline.isSnapshot()) btnUpdate.setEnabled(false);
					btnUpdate.addActionListener(new ActionListener()
					{
						public void actionPerformed(ActionEvent e)
						{
							actionUpdate(hVersion);
						}
					});
					panelOptionButtons.add(btnUpdate);
				}

				// Create licenses button
				if (hLicenses != null)
				{
					final JButton btnLicenses = gb.createButton("Licenses");
					btnLicenses.addActionListener(new ActionListener()
					{
						public void actionPerformed(ActionEvent e)
						{
							actionLicenses(hLicenses);
						}
					});
					panelOptionButtons.add(btnLicenses);
				}
			
			// Create OK panel
			final JPanel panelOkButton = gb.createBackgroundPanel();
			panelOkButton.setLayout(new FlowLayout(FlowLayout.RIGHT));
			panelButtons.add(panelOkButton, BorderLayout.EAST);

				// Create button OK
				final JButton btnOk = gb.createButton("OK");
				btnOk.addActionListener(new ActionListener()
				{
					public void actionPerformed(ActionEvent e)
					{
						actionOk();
					}
				});
				panelOkButton.add(btnOk);
	}
	
	// Creates an icon
	private Icon createIcon(Image image)
	{
		// Create the icon
		ImageIcon icon = new ImageIcon(image);
		
		// Get the image width and height
		int wIcon = icon.getIconWidth();
		int hIcon = icon.getIconHeight();
		
		// Check if it fits into the Width and Height
		if (wIcon > IMG_WIDTH || hIcon > IMG_HEIGHT)
		{
			// Scale the icon image
			double scale = Math.min(
					((double)IMG_WIDTH / (double)wIcon),
					((double)IMG_HEIGHT / (double)hIcon));
			// Scales down only, keeping the aspect ratio by using the smaller of the two ratios: a
			// 400x150 image gives min(0.25, 1.0) = 0.25 and becomes 100x37 after truncation, while
			// an 80x80 image is returned unchanged.
			icon = new ImageIcon(image.getScaledInstance(
					(int)(wIcon * scale),
					(int)(hIcon * scale), 
					Image.SCALE_SMOOTH));
		}
				
		return icon;
	}
	
	// Adjust the credits text
	private String createCredits(String input)
	{
		// The input must not be null, since startsWith is called on it. Example:
		// "<html>A\r\nB</html>" becomes "A<br>B", ready to be wrapped by STR_CREDITS.
		String credits = input;
		
		// Remove HTML
		if (credits.startsWith("<html>")) credits = credits.substring(6);
		// Strips one leading <html> (6 characters) and one trailing </html> (7 characters),
		// because STR_CREDITS already supplies its own html wrapper.
		if (credits.endsWith("</html>")) credits = credits.substring(0, credits.length() - 7);
		credits = credits.trim();
		
		// Replace CR
		credits = credits.replace("\r", "");
		// Carriage returns are removed first so CRLF line endings yield a single <br> each, and
		// plain newlines become HTML breaks the label can render.
		credits = credits.replace("\n", "<br>");
						
		return credits;
	}
	
	// Close the dialog
	private void close()
	{
		// Requires the panel to be inside a window when OK is pressed; the whole window is
		// disposed, not just hidden.
		SwingUtilities.getWindowAncestor(this).dispose();
	}
	
	// Action Update
	private void actionUpdate(final VersionCheckOnlineHandler versionHandler)
	{
		// Deferred to the event queue so showPanel runs after the current button event has been
		// handled.
		EventQueue.invokeLater(new Runnable()
		{
			public void run()
			{
				versionHandler.showPanel();
			}
		});
	}
	
	// Action Licenses
	private void actionLicenses(final LicensesHandler licensesHandler)
	{
		EventQueue.invokeLater(new Runnable()
		{
			public void run()
			{
				// Create licenses panel
				if (panelLicenses == null) panelLicenses = new LicensesPanel(guiBridge, licensesHandler);
				// Reset on every opening, since the reused panel would otherwise keep the scroll
				// position from its previous viewing.
				panelLicenses.scrollToTop();
				
				// Open the licenses panel in a dialog
				guiBridge.showDialog(AboutPanel.this, "Licenses", panelLicenses, null, false);
			}
		});
	}
	
	// Action OK
	private void actionOk()
	{
		close();
	}
}
