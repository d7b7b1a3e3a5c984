/*
 * Marker interface without methods; Options compares implementations through their own equals.
 */
package quasalor.upbsw.GUI.wizard.panel.options;

public interface BootloadInterface
{
	
}
