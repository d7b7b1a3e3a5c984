/*
 * Names each wizard step and maps it to its singleton panel through getPanel. The class passed to
 * each constant lets valueOf find the step for a given panel instance. EXIT and SPECIAL yield no
 * panel.
 */
package quasalor.upbsw.GUI.wizard.panel;

public enum Panel
{
	EXIT(null) { @Override public AbstractPanel getPanel() { return null; } },
	WELCOME(PanelWelcome.class) { @Override public AbstractPanel getPanel() { return PanelWelcome.getInstance(); } },
	OPEN(PanelOpen.class) { @Override public AbstractPanel getPanel() { return PanelOpen.getInstance(); } },
	CONNECT(PanelConnect.class) { @Override public AbstractPanel getPanel() { return PanelConnect.getInstance(); } },
	DEVICES(null) { @Override public AbstractPanel getPanel() { return PanelDevices.getInstance(); } },
	DEVICE_INFO(PanelDeviceInfo.class) { @Override public AbstractPanel getPanel() { return PanelDeviceInfo.getInstance(); } },
	TASKS(PanelTasks.class) { @Override public AbstractPanel getPanel() { return PanelTasks.getInstance(); } },
	SUMMARY(PanelSummary.class) { @Override public AbstractPanel getPanel() { return PanelSummary.getInstance(); } },
	SPECIAL(null) { @Override public AbstractPanel getPanel() { return null; } };
	
	private Class<? extends AbstractPanel> clazz;
	
	public abstract AbstractPanel getPanel();
	
	/**
	 * Matches only the panel's exact runtime class, so subclasses do not match and constants with
	 * a null class (EXIT, DEVICES, SPECIAL) are never returned. A null panel throws
	 * NullPointerException; an unmatched one throws IllegalArgumentException.
	 */
	public static Panel valueOf(AbstractPanel panel) throws IllegalArgumentException
	{
		if (panel == null)
		{
			throw new NullPointerException();
		}
		
		for (Panel item : values())
		{
			if (panel.getClass().equals(item.clazz))
			{
				return item;
			}
		}
		
		throw new IllegalArgumentException("No match found for " + panel.getClass().getSimpleName());
	}
	
	private Panel(Class<? extends AbstractPanel> clazz)
	{
		this.clazz = clazz;
	}
}
