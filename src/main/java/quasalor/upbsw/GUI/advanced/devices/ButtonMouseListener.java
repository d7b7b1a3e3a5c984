package quasalor.upbsw.GUI.advanced.devices;

import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.ArrayList;
import java.util.HashSet;

import javax.swing.JToggleButton;

/**
 * Keeps the set of toggled buttons shared across panels and tells listeners whether none, one or
 * several are selected.
 */
class ButtonMouseListener implements MouseListener
{
	/**
	 * State at press time; comparing it at release shows whether Swing actually toggled the
	 * button, e.g. not if released outside it.
	 */
	private boolean buttonState = false;
	private HashSet<JToggleButton> selection = new HashSet<JToggleButton>();
	private ArrayList<DeviceSelectionListener> listeners = new ArrayList<DeviceSelectionListener>();
	
	/**
	 * Default constructor.
	 */
	public ButtonMouseListener()
	{
		// Does nothing.
	}
	
	/**
	 * Retrieves the number of selected buttons.
	 * 
	 * @return	Number of selected buttons.
	 */
	public int getSelectionSize()
	{
		return selection.size();
	}
	
	/**
	 * Sets the current selection.
	 * 
	 * @param 	selection Selection to store.
	 */
	public void setSelection(HashSet<JToggleButton> selection)
	{
		// Listeners are told by the size of the new selection; null reports empty.
		this.selection.clear();
		if(selection != null)
		{
			this.selection.addAll(selection);
			if(this.selection.isEmpty())
			{
				emptySelection();
			}
			else if(this.selection.size() == 1)
			{
				singleSelection();
			}
			else
			{
				multipleSelection();
			}
		}
		else
		{
			emptySelection();
		}
	}
	
	/**
	 * Retrieves the current selection.
	 * 
	 * @return	Copy of the currently selected buttons.
	 */
	public HashSet<JToggleButton> getSelection()
	{
		// A copy, so callers cannot change the internal set.
		return new HashSet<JToggleButton>(selection);
	}
	
	/**
	 * Adds a selection listener to the current list of listeners.
	 * 
	 * @param 	listener Listener to add.
	 */
	public void addSelectionListener(DeviceSelectionListener listener)
	{
		// Duplicates are ignored; listeners are called in the order added.
		if(!listeners.contains(listener))
		{
			listeners.add(listener);
		}
	}
	
	/**
	 * Removes a selection listener from the current list of listeners.
	 * 
	 * @param 	listener Listener to remove.
	 */
	public void removeSelectionListener(DeviceSelectionListener listener)
	{
		listeners.remove(listener);
	}
	
	/**
	 * Removes all selection listeners.
	 */
	public void removeAllSelectionListener()
	{
		listeners.clear();
	}
	
	public void mouseClicked(MouseEvent e)
	{
		// Does nothing.
	}
	
	public void mouseEntered(MouseEvent e)
	{
		// Does nothing.
	}
	
	public void mouseExited(MouseEvent e)
	{
		// Does nothing.
	}
	
	public void mousePressed(MouseEvent e)
	{
		buttonState = ((JToggleButton)e.getSource()).isSelected();
	}
	
	public void mouseReleased(MouseEvent e)
	{
		boolean alterred = false;
		final JToggleButton button = (JToggleButton)e.getSource();	
		// Left button only. The set is then the authority: the button's state is forced to match
		// whether it is in the set.
		if((e.getButton() == MouseEvent.BUTTON1) && (buttonState != button.isSelected()))
		{
			if(selection.contains(button))
			{
				selection.remove(button);
				button.setSelected(false);
			}
			else
			{
				selection.add(button);
				button.setSelected(true);
			}
			alterred = true;
		}
		
		// Listeners are told only when the set changed.
		if(alterred)
		{
			if(selection.isEmpty())
			{
				emptySelection();
			}
			else if(selection.size() == 1)
			{
				singleSelection();
			}
			else
			{
				multipleSelection();
			}
		}
	}
	
	private void emptySelection()
	{
		for(final DeviceSelectionListener listener : listeners)
		{
			listener.emptySelection();
		}
	}
	
	private void singleSelection()
	{
		for(final DeviceSelectionListener listener : listeners)
		{
			listener.singleSelection();
		}
	}
	
	private void multipleSelection()
	{
		for(final DeviceSelectionListener listener : listeners)
		{
			listener.multipleSelection();
		}
	}
}
