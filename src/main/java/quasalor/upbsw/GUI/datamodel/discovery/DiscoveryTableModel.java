/*
 * Keeps a lock-guarded list of discovered devices behind a Swing table model and keeps the table
 * rows in step with it. Devices enter through addDevice, which applies the optional name filter
 * and refuses duplicates by equals. They leave through removeDevice. updateDevices reconciles the
 * list against a fresh snapshot using both of these. Each change is made under the list's monitor,
 * and the matching row event is then queued on the Swing event thread.
 */
package quasalor.upbsw.GUI.datamodel.discovery;

import java.awt.EventQueue;
import java.util.ArrayList;
import java.util.Iterator;

import javax.swing.table.AbstractTableModel;

import quasalor.firmwarepackage.FirmwarePackage;

public abstract class DiscoveryTableModel extends AbstractTableModel
{
    protected FirmwarePackage pack;
    protected NameFilter nameFilter;
    protected ArrayList<Device> devices = new ArrayList<Device>();

    public void setPackage(FirmwarePackage pack)
    {
        this.pack = pack;
    }

    public void setNameFilter(String nameFilter)
    {
        this.nameFilter = new NameFilter(nameFilter);
    }

    public void setNameFilter(String[] nameFilter)
    {
        this.nameFilter = new NameFilter(nameFilter);
    }

    public void updateDevices(ArrayList<Device> newDevices)
    {
        synchronized (devices)
        {
            // Work on a copy so the loops below can delete from it while devices itself is edited
            // through removeDevice.
            ArrayList<Device> bkpDevices = new ArrayList<>(devices);

            // Remove items
            for (Iterator<Device> i = bkpDevices.iterator(); i.hasNext();)
            {
                Device item = i.next();
                // A device present in both lists is unchanged, so it is dropped from the copy and
                // from the caller's list. Afterwards the copy holds only vanished devices and
                // newDevices holds only new ones.
                if (newDevices.remove(item))
                {
                    i.remove();
                }
            }

            // Remove missing devices
            for (Device device : bkpDevices)
            {
                removeDevice(device);
            }

            // Add new devices
            for (Device device : newDevices)
            {
                addDevice(device);
            }

            // The caller's list is emptied as well, so it is not reusable afterwards.
            bkpDevices.clear();
            newDevices.clear();
        }
    }

    public int addDevice(Device device)
    {
        int index = -1;

        // With no filter set, every device passes; otherwise its getMatchCriteria value must
        // match.
        if (nameFilter != null)
        {
            if (!nameFilter.matches(device.getMatchCriteria()))
            {
                return index;
            }
        }

        synchronized (devices)
        {
            // A device already present by equals is refused and yields -1, as does a filtered-out
            // device.
            if (!devices.contains(device))
            {
                devices.add(device);
                index = devices.indexOf(device);
            }
        }

        if (index >= 0)
        {
            final int idx = index;
            // Swing table events belong on the event dispatch thread, so the insert notice is
            // queued there rather than fired from the caller's thread.
            EventQueue.invokeLater(() ->
            {
                fireTableRowsInserted(idx, idx);
            });
        }

        return index;
    }

    public int removeDevice(Device device)
    {
        int index = -1;

        synchronized (devices)
        {
            // The lookup uses equals, so the first entry that is equal to the argument is removed.
            index = devices.indexOf(device);
            if (index >= 0)
            {
                devices.remove(index);
            }
        }

        if (index >= 0)
        {
            final int idx = index;
            EventQueue.invokeLater(() ->
            {
                fireTableRowsDeleted(idx, idx);
            });
        }

        return index;
    }

    public abstract void start(boolean runRemotes);

    public abstract void restart();

    public abstract void stop();

    public abstract boolean isRunning();
}
