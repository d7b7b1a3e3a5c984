/*
 * Table model for devices found over Ethernet through the shared Bonjour service, with four
 * read-only columns. Construction registers a BonjourListener that feeds addDevice and
 * removeDevice. start records whether remote discovery should run. restart clears the rows, stops
 * any running Bonjour browse and starts a new one. Row accessors fetch devices through getDevice,
 * which returns null for rows out of range, so each accessor falls back to null, 0 or false.
 */
package quasalor.upbsw.GUI.datamodel.discovery.ethernet;

import java.awt.EventQueue;
import java.util.ArrayList;

import quasalor.bonjour.Bonjour;
import quasalor.upbsw.GUI.datamodel.discovery.Device;
import quasalor.upbsw.GUI.datamodel.discovery.DiscoveryTableModel;

@SuppressWarnings("serial")
public class ETHDiscoveryTableModel extends DiscoveryTableModel
{
    private static final String[] cNames =
    { "Device Label", "Family", "Serial No.", "IP Address" };

    private static final String DEFAULT_VALUE = "N/A";

    /**
     * Parent devices listening on this port are never queried for remote devices.
     */
    private static final int PORT_UPB = 49990;

    private static final int BONJOUR_REFRESH_INTERVAL = 15;

    private BonjourListener listener;

    /**
     * Registration happens only here; start and restart drive only the Bonjour service itself.
     */
    public ETHDiscoveryTableModel(String[] filters)
    {
        listener = new BonjourListener(this, filters);
        Bonjour.getInstance().addDeviceListChanged(listener);
    }

    public ArrayList<RemoteETHDevice> runRemoteDiscovery(ETHDevice device, String remotePath)
    {
        ArrayList<RemoteETHDevice> ret = null;
        if (device.getPort() != PORT_UPB)
        {
            ret = RemoteResolver.runViaProtocol(this, device, remotePath);
        }
        return ret;
    }

    @Override
    public void start(boolean runRemotes)
    {
        // The flag is set before restart so additions from the new browse already see it.
        listener.setRunRemotes(runRemotes);
        restart();
    }

    @Override
    public void restart()
    {
        // Rows are cleared before Bonjour restarts, so the new browse repopulates an empty table.
        synchronized (devices)
        {
            devices.clear();
        }
        EventQueue.invokeLater(() ->
        {
            fireTableDataChanged();
        });
        // Bonjour is a shared singleton, so a running instance is stopped before it is started
        // again with the refresh interval.
        if (isRunning())
        {
            stop();
        }
        Bonjour.getInstance().start(BONJOUR_REFRESH_INTERVAL);
    }

    @Override
    public void stop()
    {
        Bonjour.getInstance().stop();
    }

    @Override
    public boolean isRunning()
    {
        return Bonjour.getInstance().isRunning();
    }

    @Override
    public int getColumnCount()
    {
        return cNames.length;
    }

    @Override
    public String getColumnName(int col)
    {
        return cNames[col];
    }

    @Override
    public int getRowCount()
    {
        int size = 0;
        synchronized (devices)
        {
            size = devices.size();
        }
        return size;
    }

    @Override
    public Object getValueAt(int row, int col)
    {
        switch (col)
        {
            case 0:
                return getDisplayValue(getName(row));

            case 1:
                return getDisplayValue(getFamily(row));

            case 2:
                return getDisplayValue(getSerial(row));

            case 3:
                return getDisplayValue(getAddress(row) + ":" + getPort(row));

            default:
                return null;
        }
    }

    protected String getDisplayValue(String value)
    {
        // Null or empty values display as N/A.
        return (value == null || value.isEmpty()) ? DEFAULT_VALUE : value;
    }

    protected ETHDevice getDevice(int index)
    {
        synchronized (devices)
        {
            // Out-of-range rows give null instead of throwing, which every row getter below relies
            // on.
            if (index < 0 || index >= devices.size())
            {
                return null;
            }
            return (ETHDevice) devices.get(index);
        }
    }

    public String getName(int row)
    {
        ETHDevice device = getDevice(row);
        if (device == null)
        {
            return null;
        }
        return device.getName();
    }

    public String getFamily(int row)
    {
        ETHDevice device = getDevice(row);
        if (device == null)
        {
            return null;
        }
        return device.getFamily();
    }

    public String getSerial(int row)
    {
        ETHDevice device = getDevice(row);
        if (device == null)
        {
            return null;
        }
        String serial = device.getSerial();
        if (serial == null)
        {
            return null;
        }
        // A leading "SN" is stripped, so "SN12345" shows as "12345".
        if (serial.startsWith("SN"))
        {
            serial = serial.substring(2);
        }
        return serial;
    }

    public String getAddress(int row)
    {
        ETHDevice device = getDevice(row);
        if (device == null)
        {
            return null;
        }
        return device.getAddress();
    }

    public int getPort(int row)
    {
        ETHDevice device = getDevice(row);
        if (device == null)
        {
            return 0;
        }
        return device.getPort();
    }

    public boolean isRemote(int row)
    {
        ETHDevice device = getDevice(row);
        if (device == null)
        {
            return false;
        }
        return (device instanceof RemoteETHDevice);
    }

    public int getRemotePortId(int row)
    {
        ETHDevice device = getDevice(row);
        if (device == null)
        {
            return 0;
        }
        // Plain ETHDevice rows and missing rows both report port id 0.
        return device instanceof RemoteETHDevice ? ((RemoteETHDevice) device).getPortId() : 0;
    }

    public String getRemotePath(int row)
    {
        ETHDevice device = getDevice(row);
        if (device == null)
        {
            return null;
        }
        return device instanceof RemoteETHDevice ? ((RemoteETHDevice) device).getRemotePath() : null;
    }

    @Override
    public boolean isCellEditable(int row, int col)
    {
        return false;
    }

    @Override
    public int removeDevice(Device device)
    {
        // After the equals-based removal, every remaining row with the same address string is
        // removed too, which takes out the remote devices reached through that parent. The
        // returned index is only that of the first removal.
        int ret = super.removeDevice(device);
        synchronized (devices)
        {
            for (int i = 0; i < devices.size();)
            {
                if (((ETHDevice) devices.get(i)).getAddress().equals(((ETHDevice) device).getAddress()))
                {
                    // The nested call re-enters the devices monitor, which this thread already
                    // holds.
                    super.removeDevice(devices.get(i));
                    // No increment here, because the removal shifted the next row into index i.
                    continue;
                }
                i++;
            }
        }
        return ret;
    }
}
