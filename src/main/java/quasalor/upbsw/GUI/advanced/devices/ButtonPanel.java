package quasalor.upbsw.GUI.advanced.devices;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.event.MouseListener;
import java.util.HashSet;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JToggleButton;

import quasalor.gui.components.layout.WrapLayout;

/**
 * A board type label above a wrapping row of toggle buttons, one per board.
 */
class ButtonPanel extends JPanel
{
	private int btnCount = 0;
	private JPanel panelButtons;
	
	/**
	 * Creates a panel of buttons for a board type.
	 * 
	 * @param 	boardType   Type of board to store in this panel.
	 * @param 	boardCount  Number of boards to store in this panel.
	 * @param 	listener    Listener to attach to each button.
	 */
	public ButtonPanel(String boardType, int boardCount, MouseListener listener)
	{
		setLayout(new BorderLayout(0, 0));
		
		final JPanel panelLabel = new JPanel();
		final FlowLayout fl_panelLabel = (FlowLayout) panelLabel.getLayout();
		fl_panelLabel.setAlignment(FlowLayout.LEFT);
		add(panelLabel, BorderLayout.NORTH);
		
		final JLabel label = new JLabel(boardType);
		panelLabel.add(label);
		
		panelButtons = new JPanel();
		final WrapLayout wl_panelButtons = new WrapLayout();
		wl_panelButtons.setAlignment(FlowLayout.LEFT);
		panelButtons.setLayout(wl_panelButtons);
		add(panelButtons, BorderLayout.CENTER);
		
		// A count of zero or less creates no buttons.
		for(int i = 0; i < boardCount; i++)
		{
			JToggleButton button;
			// One board keeps the bare type name; several are numbered from 1, e.g. "A" with 3
			// gives "A1", "A2", "A3".
			if(boardCount == 1)
			{
				button = new JToggleButton(boardType);
			}
			else
			{
				button = new JToggleButton(boardType + (i + 1));
			}
			// Fixed 72x26 size so every button takes the same space when the row wraps.
			button.setPreferredSize(new Dimension(72, 26));
			button.addMouseListener(listener);
			panelButtons.add(button);
		}
		btnCount = boardCount;
		revalidate();
	}
	
	/**
	 * Indicates whether or not this panel has buttons.
	 * 
	 * @return {@code true} if none, {@code false} otherwise.
	 */
	public boolean isEmpty()
	{
		return btnCount == 0;
	}
	
	/**
	 * Selects/deselects all buttons.
	 * 
	 * @param 	selected Indicates whether to select or deselect all buttons.
	 * @return	A set of all buttons handled by this panel.
	 */
	public HashSet<JToggleButton> selectAll(boolean selected)
	{
		// Every child of panelButtons is cast to JToggleButton. Setting state directly fires no
		// mouse events, so ButtonMouseListener learns of it only if given the returned set.
		final HashSet<JToggleButton> ret = new HashSet<JToggleButton>();
		for(final Component item : panelButtons.getComponents())
		{
			((JToggleButton)item).setSelected(selected);
			ret.add((JToggleButton)item);
		}
		return ret;
	}
}
