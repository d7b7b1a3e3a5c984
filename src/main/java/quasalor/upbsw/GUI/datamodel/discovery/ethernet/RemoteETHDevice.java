/*
 * A device reached through an Ethernet parent, identified by the parent's address together with a
 * remote port id.
 */
package quasalor.upbsw.GUI.datamodel.discovery.ethernet;

class RemoteETHDevice extends ETHDevice
{
    private int portId;
    private String remotePath;

    public RemoteETHDevice(String name, String detailedName, String serial, String address, int port, int portId, String remotePath)
    {
        // The detailed name fills the label and the plain name fills the family, so the Family
        // column and name filters see the plain connected-device name.
        super(detailedName, name, serial, address, port);

        this.portId = portId;
        this.remotePath = remotePath;
    }

    public int getPortId()
    {
        return portId;
    }

    public String getRemotePath()
    {
        return remotePath;
    }

    @Override
    public boolean equals(Object obj)
    {
        if (obj == null || !(obj instanceof RemoteETHDevice))
        {
            return false;
        }

        // Equal only to another remote device that has the same address and port id.
        return super.equals(obj) && portId == ((RemoteETHDevice) obj).portId;
    }
}
