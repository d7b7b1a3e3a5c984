package quasalor.upbsw.GUI.wizard.dialog.select;

import java.util.ArrayList;

/**
 * The connection kinds of the discovery views. The constants print by name, so ETH prints as "ETH".
 */
public enum Interface
{
	ETH,
	USB;

	private static final ArrayList<ViewChangeListener>	listeners	= new ArrayList<ViewChangeListener>();

	/**
	 * Add a listener, which is told whenever the user changes the active view.
	 * 
	 * @param listener The listener to add
	 */
	public static void addViewChangeListener( ViewChangeListener listener )
	{
		listeners.add( listener );
	}

	/**
	 * Report the newly active view to every listener.
	 * 
	 * @param iface The interface of the active view
	 */
	static void fireViewChanged( Interface iface )
	{
		for ( ViewChangeListener listener : listeners )
		{
			listener.viewChanged( iface );
		}
	}
}
