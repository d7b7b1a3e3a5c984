/*
 * Two protocol versions a BootloadDevice may carry; its field starts null.
 */
package quasalor.upbsw.GUI.wizard.panel.options;

public enum Protocol
{
	LW2,
	LW3
}
