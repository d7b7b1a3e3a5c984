package quasalor.utilities.licenses.panel;

import java.awt.BorderLayout;
import java.awt.Dimension;

import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.border.EmptyBorder;

import quasalor.utilities.gui.GuiBridge;
import quasalor.utilities.licenses.LicensesHandler;

/**
 * The Licenses panel, showing the license text of the handler in a scroll pane.
 */
@SuppressWarnings("serial")
public class LicensesPanel extends JPanel
{
	private JScrollPane scrollPane;
	
	/**
	 * Creates new form LicensesPanel.
	 * 
	 * @param gb The Gui Bridge.
	 * @param hLicenses Handler providing license information.
	 */
	public LicensesPanel(GuiBridge gb, LicensesHandler hLicenses)
	{
		setLayout(new BorderLayout(0, 0));
		setPreferredSize(new Dimension(550, 400));
		
		// Create background panel
		final JPanel panelBg = gb.createBackgroundPanel();
		panelBg.setLayout(new BorderLayout(0, 0));
		panelBg.setBorder(new EmptyBorder(5, 5, 5, 5));
		add(panelBg, BorderLayout.CENTER);
		
			// Create scroll pane
			scrollPane = gb.createScrollPane();
			panelBg.add(scrollPane, BorderLayout.CENTER);
			
				// Create text licenses
				final JTextArea txtLicenses = new JTextArea(hLicenses.getLicenses());
				txtLicenses.setEditable(false);
				txtLicenses.setBorder(new EmptyBorder(5, 5, 5, 5));
				scrollPane.setViewportView(txtLicenses);
	}
	
	/**
	 * Scrolls the licenses back to their beginning.
	 */
	public void scrollToTop()
	{
		scrollPane.getVerticalScrollBar().setValue(0);
	}
}
