package quasalor.upbsw.GUI.wizard.panel.deviceinfo;

import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.event.ActionListener;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.border.EmptyBorder;

import quasalor.upbsw.GUI.datamodel.deviceinfo.exception.DeviceInformationException;
import quasalor.upbsw.GUI.datamodel.deviceinfo.exception.DeviceInformationExceptionReason;

/**
 * Internal panel class providing buttons according to the occurred error.
 * 
 */
class DeviceInformationErrorPanel extends JPanel
{
	/**
	 * The {@code String} format of the error.
	 */
	private static final String ERROR_FORMAT = "<html><center>%s<br>%s</center></html>";

	/**
	 * The label with the error.
	 */
	private JLabel lblError;

	/**
	 * The panel with the buttons.
	 */
	private JPanel panelButtons;

	/**
	 * The button "RETRY".
	 */
	private JButton btnRetry;

	/**
	 * The button "USE BOOTLOADER".
	 */
	private JButton btnBootload;

	/**
	 * Constructor.
	 */
	public DeviceInformationErrorPanel(ActionListener actionRetry, ActionListener actionBootload)
	{
		super();

		setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
		// A width of 1 keeps this panel from asking for width of its own, so only the fixed height
		// of 100 shapes it.
		setPreferredSize(new Dimension(1, 100));
		setBackground(DeviceInformationPanel.BACKGROUND);
		setBorder(new EmptyBorder(0, 2, 2, 2));

		JPanel panelInfo = new JPanel(new FlowLayout(FlowLayout.CENTER));
		panelInfo.setBackground(DeviceInformationPanel.BACKGROUND);
		add(Box.createVerticalStrut(5));
		add(panelInfo);

		lblError = new JLabel();
		panelInfo.add(lblError);

		panelButtons = new JPanel();
		panelButtons.setBackground(DeviceInformationPanel.BACKGROUND);
		panelButtons.setLayout(new FlowLayout(FlowLayout.CENTER));
		add(panelButtons);

		add(Box.createVerticalGlue());

		// Both buttons are created once and reused; the setup methods decide which of them go into
		// panelButtons.
		btnRetry = new JButton("RETRY");
		btnRetry.addActionListener(actionRetry);

		btnBootload = new JButton("USE BOOTLOADER");
		btnBootload.addActionListener(actionBootload);
	}

	/**
	 * Sets up the panel according to the passed exception and its reason. Buttons depend on the bootload
	 * mode.
	 * 
	 * @param e The occurred exception.
	 * @param isBootloadMode Tells whether the subject device is in bootload mode.
	 */
	public void setup(DeviceInformationException e, boolean isBootloadMode)
	{
		DeviceInformationExceptionReason reason = e.getReason();
		String details = e.getDetails();

		// A null detail becomes an empty second line instead of the text "null".
		lblError.setText(String.format(ERROR_FORMAT, reason.getMessage(), details == null ? "" : details));

		switch (reason)
		{
			case CONNECTION:
				setupConnection();
				break;

			case SEND:
			case RESPONSE:
				// In bootload mode a send or response failure is handled like a connection
				// failure, so only RETRY is offered.
				if (!isBootloadMode)
				{
					setupCommunication();
					break;
				}
				setupConnection();
				break;

			default:
				setupDefault();
				break;
		}

		// Needed after the button set is changed, or the layout keeps the old buttons' space.
		revalidate();
	}

	/**
	 * Default setup with nothing special.
	 */
	private void setupDefault()
	{
		// Clears the buttons left by the previous setup, since the same instances are added again.
		panelButtons.removeAll();
	}

	/**
	 * Setup for connection problems.
	 */
	private void setupConnection()
	{
		panelButtons.removeAll();

		panelButtons.add(btnRetry);
	}

	/**
	 * Setup for problems at communication.
	 */
	private void setupCommunication()
	{
		panelButtons.removeAll();

		panelButtons.add(btnBootload);
		panelButtons.add(btnRetry);
	}
}
