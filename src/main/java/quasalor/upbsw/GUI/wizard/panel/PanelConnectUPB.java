/*
 * Lets the user choose how the wizard talks to the UPB device, serial (UART) or USB, and saves
 * that choice on the current device when the user moves forward. Each Interface constant owns one
 * radio button and one View. Selecting a button calls changeMode on the single panel instance,
 * which swaps the shown View and calls its shown(). Each View decides whether the wizard's Next
 * button is enabled, so setNextButton must run before any View touches it. panelIsHidden then asks
 * the active View to save a UART or USB bootload interface into the options.
 */
package quasalor.upbsw.GUI.wizard.panel;

import gnu.io.CommPortIdentifier;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.Enumeration;

import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.border.EmptyBorder;

import quasalor.gui.QuasalorLookAndFeel;
import quasalor.gui.component.border.CuttingBorder;
import quasalor.gui.component.panel.BorderPanel;
import quasalor.upbsw.GUI.wizard.panel.options.UartBootloadInterface;
import quasalor.upbsw.GUI.wizard.panel.options.UsbBootloadInterface;

public class PanelConnectUPB extends AbstractPanel
{
	/**
	 * Single shared panel; the enum's button listeners and both Views reach the panel and its Next
	 * button through getInstance.
	 */
	private static PanelConnectUPB instance;

	static PanelConnectUPB getInstance()
	{
		if (instance == null)
		{
			instance = new PanelConnectUPB();
		}
		return instance;
	}

	/**
	 * Each constant builds its View and radio button once, when the enum class is first used, and
	 * they are reused every time the panel is shown.
	 */
	private enum Interface
	{
		UART("UART", new UartView()),
		USB("USB", new UsbView());

		private View view;
		private JRadioButton rButton;
		
		Interface(String name, View view)
		{
			this.view = view;
			rButton = new JRadioButton(name);
			rButton.setBorder(new EmptyBorder(0, 0, 0, 20));
			rButton.addItemListener(new ItemListener()
			{
				@Override
				public void itemStateChanged(ItemEvent e)
				{
					// Selecting one button in the group also deselects the other, which fires a
					// DESELECTED event; only the SELECTED event switches the mode.
					if (e.getStateChange() == ItemEvent.SELECTED)
					PanelConnectUPB.getInstance().changeMode(Interface.this);
				}
			});
		}

		public View getView()
		{
			return view;
		}

		public JRadioButton getButton()
		{
			return rButton;
		}
	}

	private JButton nextButton;
	/**
	 * Interface whose View is currently added to the panel; null until the first selection, and
	 * only changeMode sets it.
	 */
	private Interface iFace;

	private PanelConnectUPB()
	{
		setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));

		JPanel panelHeader = new JPanel(new FlowLayout(FlowLayout.LEFT));
		panelHeader.setBackground(QuasalorLookAndFeel.COLOR_PANEL_MED);
		add(panelHeader);

		JLabel lblSelectDeviceInterface = new JLabel("Select device UPB interface");
		panelHeader.add(lblSelectDeviceInterface);

		JPanel panelInterface = new BorderPanel(new FlowLayout(FlowLayout.LEFT));
		panelInterface.setBorder(new CuttingBorder(10, 10));
		add(panelInterface);
		
		// The group keeps at most one interface button selected at a time.
		ButtonGroup buttonGroup = new ButtonGroup();
		for (Interface item : Interface.values())
		{
			panelInterface.add(item.getButton());
			buttonGroup.add(item.getButton());
		}
	}

	@Override
	public Component[] getFooter()
	{
		return null;
	}

	@Override
	public String[] getHeader()
	{
		return PANEL_HDR_LOCAL;
	}

	@Override
	public int getStepNumber()
	{
		return 2;
	}

	@Override
	public Panel getNextPanel()
	{
		return Panel.DEVICE_INFO;
	}

	@Override
	public Panel getPrevPanel()
	{
		return null;
	}

	@Override
	public void setNextButton(JButton nextButton)
	{
		this.nextButton = nextButton;
		// Next stays disabled until the active View finds its inputs complete.
		nextButton.setEnabled(false);
	}

	@Override
	public void setPrevButton(JButton prevButton)
	{
	}

	@Override
	public void panelIsShown(boolean fwd)
	{
		// When coming back with an interface already chosen, the existing View only re-checks its
		// inputs; otherwise UART is forced as the starting choice.
		if (fwd == false && iFace != null)
		{
			iFace.getView().checkSelection();
		}
		else
		{
			// This fires a SELECTED event and so calls changeMode only when UART was not already
			// selected; if it was, the port list is not re-read and only the check below runs.
			Interface.UART.getButton().setSelected(true);
			iFace.getView().checkSelection();
		}
	}

	@Override
	public void panelIsHidden(boolean fwd)
	{
		// Only a forward move stores the choice; going back leaves the device's interface
		// unchanged.
		if (fwd == true)
		{
			iFace.getView().saveSelection();
		}
	}

	@Override
	public void panelSpecial()
	{
	}

	@Override
	public void panelSpecialCancel()
	{
	}
	
	private void changeMode(Interface newIFace)
	{
		// Re-selecting the current interface does nothing, so its View is not added twice or
		// re-initialised.
		if (newIFace.equals(iFace))
		{
			return;
		}
		
		if (iFace != null)
		{
			View view = iFace.getView();
			remove(view);
		}

		View view = newIFace.getView();
		add(view);
		// The children changed after the panel was laid out, so layout and painting must be redone
		// before the new View appears.
		revalidate();
		repaint();
		// shown() runs after the View is added so it can refresh its contents and set the Next
		// button; iFace is updated last.
		view.shown();
		iFace = newIFace;
	}

	private static abstract class View extends JPanel
	{
		public abstract void shown();
		public abstract void checkSelection();
		public abstract void saveSelection();
	}
	
	private static class UartView extends View
	{
		/**
		 * Offered serial speeds; the last entry, 115200, is preselected in the constructor.
		 */
		private static final String[] BAUD_RATES =
		{ "1200", "2400", "4800", "9600", "19200", "38400", "57600", "115200" };

		private JComboBox<String> cmbBR;
		private JComboBox<String> cmbPort;
		
		public UartView()
		{
			setBackground(QuasalorLookAndFeel.COLOR_PANEL_MED);
			setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
			setPreferredSize(new Dimension(1, 32765));
			
			JPanel panelHeader = new JPanel();
			panelHeader.setBackground(QuasalorLookAndFeel.COLOR_PANEL_MED);
			panelHeader.setLayout(new FlowLayout(FlowLayout.LEFT));
			panelHeader.setBorder(new EmptyBorder(5, 0, 0, 0));
			add(panelHeader);
			
			JLabel lblSetUpSerial = new JLabel("Set up serial connection");
			panelHeader.add(lblSetUpSerial);
			
			JPanel panelOptions = new BorderPanel();
			panelOptions.setBorder(new CuttingBorder(10, 10));
			{
				GridBagLayout gbl_panelOptions = new GridBagLayout();
				gbl_panelOptions.columnWidths = new int[] {155, 200, 0};
				gbl_panelOptions.rowHeights = new int[] {39, 39, 0};
				gbl_panelOptions.columnWeights = new double[]{0.0, 0.0, 1.0};
				gbl_panelOptions.rowWeights = new double[]{0.0, 0.0, Double.MIN_VALUE};
				panelOptions.setLayout(gbl_panelOptions);
			}
			add(panelOptions);
			
			JLabel lblCommunicationPort = new JLabel("Communication port:");
			GridBagConstraints gbc_lblCommunicationPort = new GridBagConstraints();
			gbc_lblCommunicationPort.anchor = GridBagConstraints.WEST;
			gbc_lblCommunicationPort.insets = new Insets(0, 0, 5, 5);
			gbc_lblCommunicationPort.gridx = 0;
			gbc_lblCommunicationPort.gridy = 0;
			panelOptions.add(lblCommunicationPort, gbc_lblCommunicationPort);
			
			cmbPort = new JComboBox<>();
			cmbPort.setModel(new DefaultComboBoxModel<>());
			cmbPort.addItemListener(new ItemListener()
			{
				@Override
				public void itemStateChanged(ItemEvent e)
				{
					updateSelection();
				}
			});
			GridBagConstraints gbc_cmbPort = new GridBagConstraints();
			gbc_cmbPort.insets = new Insets(0, 0, 5, 0);
			gbc_cmbPort.fill = GridBagConstraints.HORIZONTAL;
			gbc_cmbPort.gridx = 1;
			gbc_cmbPort.gridy = 0;
			panelOptions.add(cmbPort, gbc_cmbPort);
			
			JLabel lblBaudRate = new JLabel("Baud rate:");
			GridBagConstraints gbc_lblBaudRate = new GridBagConstraints();
			gbc_lblBaudRate.insets = new Insets(0, 0, 0, 5);
			gbc_lblBaudRate.anchor = GridBagConstraints.WEST;
			gbc_lblBaudRate.gridx = 0;
			gbc_lblBaudRate.gridy = 1;
			panelOptions.add(lblBaudRate, gbc_lblBaudRate);
			
			cmbBR = new JComboBox<String>();
			cmbBR.setModel(new DefaultComboBoxModel<String>(BAUD_RATES));
			// The default is chosen before the listener is added, so building the View never calls
			// updateSelection, which needs the Next button to be set.
			cmbBR.setSelectedIndex(cmbBR.getItemCount() - 1);
			cmbBR.addItemListener(new ItemListener()
			{
				@Override
				public void itemStateChanged(ItemEvent e)
				{
					updateSelection();
				}
			});
			GridBagConstraints gbc_cmbBR = new GridBagConstraints();
			gbc_cmbBR.fill = GridBagConstraints.HORIZONTAL;
			gbc_cmbBR.gridx = 1;
			gbc_cmbBR.gridy = 1;
			panelOptions.add(cmbBR, gbc_cmbBR);
			
			JPanel panelSpacer = new JPanel();
			panelSpacer.setBackground(QuasalorLookAndFeel.COLOR_PANEL_MED);
			panelSpacer.setPreferredSize(new Dimension(1, 32765));
			add(panelSpacer);
		}
		
		private void updateSelection()
		{
			// Next is enabled only when both a port and a baud rate are selected; with no serial
			// ports found, the port index is -1 and Next stays disabled.
			if (cmbBR.getSelectedIndex() < 0 || cmbPort.getSelectedIndex() < 0)
			{
				getInstance().nextButton.setEnabled(false);
			}
			else
			{
				getInstance().nextButton.setEnabled(true);
			}
		}

		@Override
		public void shown()
		{
			// A fresh empty model drops ports and any selection from an earlier visit, so the list
			// matches the ports present now.
			cmbPort.setModel(new DefaultComboBoxModel<>());
			Enumeration<CommPortIdentifier> list = CommPortIdentifier.getPortIdentifiers();
			while (list.hasMoreElements())
			{
				CommPortIdentifier port = list.nextElement();
				// Only serial ports are listed. DefaultComboBoxModel selects the first element
				// added while nothing is selected, so the first port found becomes the default
				// choice.
				if (port.getPortType() == CommPortIdentifier.PORT_SERIAL)
				{
					((DefaultComboBoxModel<String>)cmbPort.getModel()).addElement(port.getName());
				}
			}
			updateSelection();
		}

		@Override
		public void checkSelection()
		{
			updateSelection();
		}

		@Override
		public void saveSelection()
		{
			// Builds the UART interface from the selected port name and the parsed baud string,
			// for example "115200" becomes the int 115200. It is reached only from a forward move,
			// which needs Next enabled and so both selections present.
			options.getCurrentDevice().setUpbInterface(new UartBootloadInterface((String) cmbPort.getSelectedItem(), Integer.parseInt((String) cmbBR.getSelectedItem())));
		}
	}
	
	private static class UsbView extends View
	{
		/**
		 * USB needs no settings, so the View only has a background.
		 */
		public UsbView()
		{
			setBackground(QuasalorLookAndFeel.COLOR_PANEL_MED);
			setPreferredSize(new Dimension(1, 32765));
		}
		
		@Override
		public void shown()
		{
			checkSelection();
		}

		@Override
		public void checkSelection()
		{
			// With nothing to choose, Next is always enabled for USB.
			getInstance().nextButton.setEnabled(true);
		}

		@Override
		public void saveSelection()
		{
			// Stores a USB interface on the current device, built with both constructor arguments
			// null.
			options.getCurrentDevice().setUpbInterface(new UsbBootloadInterface(null, null));
		}
	}
}
