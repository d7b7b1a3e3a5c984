/*
 * Contract for discovered devices: each one supplies the string that name filters test against.
 */
package quasalor.upbsw.GUI.datamodel.discovery;

public interface Device
{
    String getMatchCriteria();
}
