/*
 * Validates the bootload interface and protocol chosen in the wizard and builds the matching local
 * Device. For LW3 devices it connects and asks for the product name, which works as a probe. If
 * that probe throws on a USB interface, it falls back to an LW2 device. createUpbDevice instead
 * hands each interface type to the matching UpbDevice or RemoteUpbDevice factory method. Both
 * creation paths call checkInterface first, so an unsupported interface is rejected before any
 * connection is attempted.
 */
package quasalor.upbsw.GUI.datamodel.deviceinfo.device.local;

import java.net.InetAddress;
import java.net.UnknownHostException;

import quasalor.upbsw.GUI.datamodel.deviceinfo.device.Device;
import quasalor.upbsw.GUI.datamodel.deviceinfo.device.DeviceFactory;
import quasalor.upbsw.GUI.datamodel.deviceinfo.exception.DeviceInformationException;
import quasalor.upbsw.GUI.datamodel.main.Manager;
import quasalor.upbsw.GUI.wizard.panel.options.BootloadInterface;
import quasalor.upbsw.GUI.wizard.panel.options.EthBootloadInterface;
import quasalor.upbsw.GUI.wizard.panel.options.Protocol;
import quasalor.upbsw.GUI.wizard.panel.options.RemoteEthBootloadInterface;
import quasalor.upbsw.GUI.wizard.panel.options.UsbBootloadInterface;

public class LocalDeviceFactory implements DeviceFactory
{
    /** {@inheritDoc} */
    @Override
    public void checkInterface(BootloadInterface iFace) throws IllegalArgumentException
    {
        // An Ethernet interface passes only if its address resolves through InetAddress.getByName,
        // which may perform a DNS lookup for a host name. An UnknownHostException becomes an
        // IllegalArgumentException with no message.
        if (iFace instanceof EthBootloadInterface)
        {
            try
            {
                InetAddress.getByName(((EthBootloadInterface) iFace).getAddress());
            }
            catch (UnknownHostException e)
            {
                throw new IllegalArgumentException();
            }

        }
        else if (iFace instanceof UsbBootloadInterface)
        {
            //OK
        }
        else
        //unknown interface
        {
            // Any interface type other than Ethernet or USB, including null, reaches this branch.
            throwException(iFace);
        }
    }

    /** {@inheritDoc} */
    @Override
    public void checkProtocol(Protocol protocol) throws IllegalArgumentException
    {
        // Only LW2 and LW3 are accepted; a null protocol fails both equals checks and ends in
        // throwException.
        if (Protocol.LW2.equals(protocol))
        {
            // LW2 OK
        }
        else if (Protocol.LW3.equals(protocol))
        {
            // LW3 OK
        }
        else
        // unknown protocol
        {
            throwException(protocol);
        }
    }

    /** {@inheritDoc} */
    @Override
    public Device createDevice(Manager man, BootloadInterface iFace, Protocol protocol) throws IllegalArgumentException
    {
        // The protocol argument is only validated here; the device class is picked from the
        // interface type and from whether the LW3 probe below succeeds.
        checkInterface(iFace);
        checkProtocol(protocol);
        Device device = null;
        try
        {
            // The remote check runs before the generic case, so a remote Ethernet interface gets
            // RemoteLw3Device and never the firmware-package-based Lw3Device.
            if (iFace instanceof RemoteEthBootloadInterface)
            {
                device = new RemoteLw3Device((RemoteEthBootloadInterface) iFace);
            }
            else
            {
                device = new Lw3Device(man.getPackage(), iFace);
            }
            // connect opens the link, and getName sends a real query, so a device that opens but
            // does not answer LW3 is caught here as a DeviceInformationException.
            device.connect();
            device.getName();
            return device;
        }
        catch (DeviceInformationException e)
        {
            if (device != null)
            {
                // The failed LW3 attempt is closed before any fallback object replaces it in the
                // device variable.
                device.close();
            }

            // Failed LW3 connection, try if a USB device is LW2
            if (iFace instanceof UsbBootloadInterface)
            {
                // The LW2 fallback applies only to USB interfaces; it is created here but not
                // connected.
                device = new Lw2Device((UsbBootloadInterface) iFace);
            }
        }
        finally
        {
            if (device != null)
            {
                device.close();
            }
            // Any other failure is swallowed and the device returned as is
            return device;
        }
    }

    /** {@inheritDoc} */
    @Override
    public Device createUpbDevice(Manager man, BootloadInterface iFace) throws IllegalArgumentException
    {
        checkInterface(iFace);
        // Remote Ethernet is tested before plain Ethernet, so an interface matching both checks
        // takes the remote path.
        if (iFace instanceof RemoteEthBootloadInterface)
        {
            return RemoteUpbDevice.createRemoteEthernetDevice(man, (RemoteEthBootloadInterface) iFace);
        }
        else if (iFace instanceof EthBootloadInterface)
        {
            return UpbDevice.createEthernetDevice(man, (EthBootloadInterface) iFace);
        }
        else if (iFace instanceof UsbBootloadInterface)
        {
            return UpbDevice.createUsbDevice(man, (UsbBootloadInterface) iFace);
        }
        else
        // unknown interface
        {
            return throwException(iFace);
        }
    }

}
