/*
 * Reacts to Bonjour device announcements and withdrawals. Each complete record that passes the
 * filter is turned into an ETHDevice and added to or removed from the table model. On additions,
 * when remote discovery is switched on and the model is running, a device that advertises remote
 * access is also queried for downstream devices, which are added as extra rows.
 */
package quasalor.upbsw.GUI.datamodel.discovery.ethernet;

import java.util.ArrayList;

import quasalor.bonjour.BonjourDeviceClass;
import quasalor.bonjour.BonjourDeviceClassListChangedListener;

class BonjourListener implements BonjourDeviceClassListChangedListener
{
    private static final String BONJOUR_REMOTE_PORT = "remotePort";
    private static final String BONJOUR_REMOTE_ENABLED = "remoteBootload";

    /**
     * A device counts as remote-capable if its remotePort detail is non-empty, or if a
     * remoteBootload detail exists at all, even when empty.
     */
    public static boolean isRemoteEnabled(BonjourDeviceClass device)
    {
        String value = device.getDetailsValue(BONJOUR_REMOTE_PORT);
        if (value != null && !value.isEmpty())
        {
            return true;
        }

        value = device.getDetailsValue(BONJOUR_REMOTE_ENABLED);
        if (value != null)
        {
            return true;
        }

        return false;
    }

    public static String getRemotePath(BonjourDeviceClass device)
    {
        return device.getDetailsValue(BONJOUR_REMOTE_PORT);
    }

    private ETHDiscoveryTableModel model;
    private String[] filters;
    private boolean runRemotes;

    public BonjourListener(ETHDiscoveryTableModel model, String[] filters)
    {
        this.model = model;
        this.filters = filters;
    }

    public void setRunRemotes(boolean runRemotes)
    {
        this.runRemotes = runRemotes;
    }

    /**
     * A null filter list lets every device through; an empty one lets none through. Entries are
     * compared to the device-specific id, ignoring case.
     */
    private boolean passedFilter(BonjourDeviceClass device)
    {
        if (filters == null)
        {
            return true;
        }
        for (String item : filters)
        {
            if (item.equalsIgnoreCase(device.getDeviceSpecificId()))
            {
                return true;
            }
        }
        return false;
    }

    @Override
    public void onDeviceClassAdded(BonjourDeviceClass device)
    {
        // Records lacking a label, family or serial are ignored.
        if (device.getLabel() == null || device.getFamily() == null || device.getSerialNumber() == null)
        {
            // Malformed device parsing?
            return;
        }
        if (!passedFilter(device))
        {
            return;
        }

        ETHDevice ethDevice = ETHDevice.parse(device);
        model.addDevice(ethDevice);
        if (runRemotes && model.isRunning())
        {
            if (isRemoteEnabled(device))
            {
                // The query runs synchronously on the calling thread. A null result, for example
                // when no remote path was advertised, adds nothing.
                ArrayList<RemoteETHDevice> remotes = model.runRemoteDiscovery(ethDevice, BonjourListener.getRemotePath(device));
                for (int i = 0; remotes != null && i < remotes.size(); i++)
                {
                    model.addDevice(remotes.get(i));
                }
            }
        }
    }

    @Override
    public void onDeviceClassRemoved(BonjourDeviceClass device)
    {
        // The same completeness and filter checks as for additions, so only records that could
        // have been added are removed.
        if (device.getLabel() == null || device.getFamily() == null || device.getSerialNumber() == null)
        {
            // Malformed device parsing?
            return;
        }
        if (!passedFilter(device))
        {
            return;
        }

        // Removal needs only the address, since ETHDevice equality compares addresses.
        ETHDevice ethDevice = ETHDevice.parse(device);
        model.removeDevice(ethDevice);
    }
}
