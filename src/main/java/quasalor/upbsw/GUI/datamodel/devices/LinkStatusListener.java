/*
 * Callback told the new value when DeviceManager sees the remote link go online or offline.
 */
package quasalor.upbsw.GUI.datamodel.devices;

public interface LinkStatusListener {
    public void linkStatusChanged(boolean state);
}
