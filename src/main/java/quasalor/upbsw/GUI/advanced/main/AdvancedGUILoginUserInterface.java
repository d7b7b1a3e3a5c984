/*
 * Prompts for remote-device login credentials with Swing dialogs parented to the given component,
 * and shows an error dialog on failure. Success needs no feedback, so handleSuccess does nothing.
 */
package quasalor.upbsw.GUI.advanced.main;

import java.awt.Component;

import javax.swing.JOptionPane;

import quasalor.upbsw.GUI.datamodel.main.LoginUserInterface;

public class AdvancedGUILoginUserInterface implements LoginUserInterface
{
	private Component owner;
	
	public AdvancedGUILoginUserInterface(Component owner)
	{
		this.owner = owner;
	}

	@Override
	public String getUser(String[] users)
	{
		// With no known users the name is typed freely; otherwise it is chosen from the array with
		// the first entry preselected. JOptionPane returns null if the dialog is cancelled.
		if(users == null || users.length == 0)
			return JOptionPane.showInputDialog(owner, "Username", "Login to remote device", JOptionPane.QUESTION_MESSAGE);
		else
			return (String) JOptionPane.showInputDialog(owner, "Username", "Login to remote device", JOptionPane.QUESTION_MESSAGE, null, users, users[0]);
	}

	@Override
	public String getPassword()
	{
		return JOptionPane.showInputDialog(owner, "Password", "Login to remote device", JOptionPane.QUESTION_MESSAGE);
	}

	@Override
	public void handleSuccess()
	{
		
	}

	@Override
	public void handleFailure()
	{
		JOptionPane.showMessageDialog(owner, "Invalid username or password.", "Error", JOptionPane.ERROR_MESSAGE);
	}
}
