/*
 * Holds one Ethernet-discovered device's label, family, serial and address:port, built from a
 * Bonjour record; its identity is the address string alone.
 */
package quasalor.upbsw.GUI.datamodel.discovery.ethernet;

import quasalor.bonjour.BonjourDeviceClass;
import quasalor.upbsw.GUI.datamodel.discovery.Device;

class ETHDevice implements Device
{
    public static ETHDevice parse(BonjourDeviceClass device)
    {
        // The address is stored as the textual form of the resolved host address.
        return new ETHDevice(device.getLabel(), device.getFamily(), device.getSerialNumber(), device.getAddress().getHostAddress(),
                device.getPortNumber());
    }

    private String name;
    private String family;
    private String serial;
    private String address;
    private int port;

    public ETHDevice(String name, String family, String serial, String address, int port)
    {
        this.name = name;
        this.family = family;
        this.serial = serial;
        this.address = address;
        this.port = port;
    }

    @Override
    public String getMatchCriteria()
    {
        return getFamily();
    }

    public String getName()
    {
        return name;
    }

    public String getFamily()
    {
        return family;
    }

    public String getSerial()
    {
        return serial;
    }

    public String getAddress()
    {
        return address;
    }

    public int getPort()
    {
        return port;
    }

    @Override
    public boolean equals(Object obj)
    {
        // Any subclass instance passes this check, so a plain device equals a remote one that
        // shares its address. RemoteETHDevice.equals is stricter, so the result depends on which
        // side makes the call.
        if (obj == null || !(obj instanceof ETHDevice))
        {
            return false;
        }
        return address.equals(((ETHDevice) obj).address);
    }
}
