package quasalor.upbsw.GUI.wizard.dialog.select;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.event.ActionListener;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.border.EmptyBorder;

import quasalor.gui.QuasalorLookAndFeel;
import quasalor.gui.component.border.CuttingBorder;
import quasalor.gui.component.panel.BorderPanel;
import quasalor.webgateway.swing.JWebGatewayContainer;

/**
 * Shows the instruction page loaded into the browser, with a BACK and a NEXT button.
 */
public class PanelInstructions extends JPanel
{
	private JButton	m_btnPrev;
	private JButton	m_btnNext;

	/**
	 * Construct the Instructions Panel.
	 * 
	 * @param browser The browser, which shows the instructions
	 */
	public PanelInstructions( JWebGatewayContainer browser )
	{
		// Create the panel
		setLayout( new BoxLayout( this, BoxLayout.Y_AXIS ) );
		setBackground( QuasalorLookAndFeel.COLOR_PANEL_MED );
		setBorder( new EmptyBorder( 5, 20, 0, 20 ) );

		JPanel panelBrowser = new BorderPanel( new BorderLayout( 0, 0 ) );
		panelBrowser.setBorder( new CuttingBorder( 10, 10 ) );
		panelBrowser.setPreferredSize( new Dimension( 1, 32765 ) );
		panelBrowser.add( browser.getGateway(), BorderLayout.CENTER );
		add( Box.createVerticalStrut( 6 ) );
		add( panelBrowser );
		add( Box.createVerticalStrut( 20 ) );

		JPanel panelButtons = new JPanel();
		panelButtons.setBackground( QuasalorLookAndFeel.COLOR_PANEL_MED );
		panelButtons.setLayout( new BoxLayout( panelButtons, BoxLayout.X_AXIS ) );
		add( panelButtons );

		m_btnPrev = new JButton( "BACK" );
		panelButtons.add( m_btnPrev );

		panelButtons.add( Box.createHorizontalGlue() );

		m_btnNext = new JButton( "NEXT" );
		panelButtons.add( m_btnNext );
	}

	/**
	 * Set the actions of the buttons. The actions of an earlier call are removed.
	 * 
	 * @param actionPrev The action event for the previous button
	 * @param actionNext The action event for the next button
	 */
	public void initialize( ActionListener actionPrev, ActionListener actionNext )
	{
		for ( ActionListener item : m_btnPrev.getActionListeners() )
			m_btnPrev.removeActionListener( item );
		for ( ActionListener item : m_btnNext.getActionListeners() )
			m_btnNext.removeActionListener( item );

		m_btnPrev.addActionListener( actionPrev );
		m_btnNext.addActionListener( actionNext );
	}
}
