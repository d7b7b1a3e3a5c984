package quasalor.upbsw.GUI.wizard.dialog.select;

/**
 * Class for receiving when the user changes the active tab.
 */
public interface ViewChangeListener
{
	/**
	 * Report when the tab changes on the Select Panel.
	 * 
	 * @param iface the selected interface to be reported
	 */
	public void viewChanged( Interface iface );
}
