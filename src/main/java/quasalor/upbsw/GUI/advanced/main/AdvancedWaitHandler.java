/*
 * Maps wait start, stop and abort queries onto the static WaitDisplay dialog; the owner component
 * is only needed when it starts.
 */
package quasalor.upbsw.GUI.advanced.main;

import java.awt.Component;

import quasalor.gui.components.dialog.WaitDisplay;
import quasalor.upbsw.GUI.datamodel.main.WaitHandler;

class AdvancedWaitHandler implements WaitHandler
{
	private Component owner;

	public AdvancedWaitHandler(Component owner)
	{
		this.owner = owner;
	}
	
	@Override
	public void stopWait()
	{
		WaitDisplay.stop();
	}

	@Override
	public void startWait()
	{
		WaitDisplay.start(owner, true);
	}
	
	@Override
	public boolean isAborted()
	{
		return WaitDisplay.isInterrupted();
	}
}
