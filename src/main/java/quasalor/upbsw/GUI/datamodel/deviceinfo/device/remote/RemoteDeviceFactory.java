/*
 * Builds remote devices for a RemoteManager once the interface and protocol pass validation.
 * createDevice accepts only the LW3 protocol over a TCP interface whose address resolves, and
 * returns an Lw3Device. createUpbDevice skips the protocol check and returns an Ethernet
 * UpbDevice. Both use the manager's client and client name.
 */
package quasalor.upbsw.GUI.datamodel.deviceinfo.device.remote;

import java.net.InetAddress;
import java.net.UnknownHostException;

import quasalor.upbsw.GUI.datamodel.deviceinfo.device.Device;
import quasalor.upbsw.GUI.datamodel.deviceinfo.device.DeviceFactory;
import quasalor.upbsw.GUI.datamodel.main.Manager;
import quasalor.upbsw.GUI.datamodel.main.RemoteManager;
import quasalor.upbsw.GUI.wizard.panel.options.BootloadInterface;
import quasalor.upbsw.GUI.wizard.panel.options.EthBootloadInterface;
import quasalor.upbsw.GUI.wizard.panel.options.Protocol;
import quasalor.upbsw.GUI.wizard.panel.options.TcpBootloadInterface;

/**
 * Factory for creating remote device instances.
 */
public class RemoteDeviceFactory implements DeviceFactory {

    @Override
    public void checkInterface(BootloadInterface iFace) throws IllegalArgumentException {

        // Only TCP interfaces are accepted; the address must resolve through InetAddress, or an
        // IllegalArgumentException without a message is thrown.
        if (iFace instanceof TcpBootloadInterface) {
            try {
                InetAddress.getByName(((EthBootloadInterface) iFace).getAddress());
            } catch (UnknownHostException e) {
                throw new IllegalArgumentException();
            }
        } else {
            throwException(iFace);
        }
    }

    @Override
    public void checkProtocol(Protocol protocol) throws IllegalArgumentException {

        // LW3 is the only protocol accepted; anything else, including null, goes to
        // throwException.
        if (Protocol.LW3.equals(protocol)) {
            return;
        }

        throwException(protocol);
    }

    @Override
    public Device createDevice(Manager man, BootloadInterface iFace, Protocol protocol)
            throws IllegalArgumentException {

        // Both checks run before the manager is inspected, so a bad interface or protocol is
        // reported ahead of a wrong manager type.
        checkInterface(iFace);
        checkProtocol(protocol);

        // The client and client name come from the RemoteManager, so any other Manager is
        // rejected.
        if (!(man instanceof RemoteManager)) {
            throw new IllegalArgumentException("Invalid manager provided!");
        }
        RemoteManager rMan = (RemoteManager) man;

        // checkInterface has already rejected non-TCP interfaces, so the else branch is reached
        // only if throwException returned without throwing.
        if (iFace instanceof TcpBootloadInterface) {
            return new Lw3Device(rMan.getClient(), rMan.getClientName(), (TcpBootloadInterface) iFace);
        } else {
            return throwException(iFace);
        }
    }

    @Override
    public Device createUpbDevice(Manager man, BootloadInterface iFace) throws IllegalArgumentException {
        // No protocol check here, since the UPB device talks through the manager's task machinery
        // and not through LW3 device commands.
        checkInterface(iFace);

        if (!(man instanceof RemoteManager)) {
            throw new IllegalArgumentException("Invalid manager provided!");
        }
        RemoteManager rMan = (RemoteManager) man;

        if (iFace instanceof TcpBootloadInterface) {
            return UpbDevice.createEthernetDevice(rMan, (TcpBootloadInterface) iFace);
        } else {
            return throwException(iFace);
        }
    }
}
