/*
 * Keeps a shared device list in step with devices advertised over multicast DNS on one network
 * interface, for two service types. start() binds a JmDNS instance to the interface's address and
 * registers this object as listener for both types. serviceAdded asks JmDNS to resolve the service
 * on a new thread; the resolved service then arrives in serviceResolved, which adds an entry,
 * while serviceRemoved deletes the matching one. Each change to the list holds the list's own
 * monitor, and stop() closes the JmDNS instance if start() made one.
 */
package quasalor.bonjour;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InterfaceAddress;
import java.net.UnknownHostException;

import javax.jmdns.JmDNS;
import javax.jmdns.ServiceEvent;
import javax.jmdns.ServiceListener;
import javax.jmdns.impl.JmDNSImpl;

import quasalor.utilities.logger.DebugDetails;
import quasalor.utilities.logger.LwLogger;

class BonjourServiceListener implements ServiceListener {

    private static final String JMDNS_LWR_TYPE = "_lwr3._tcp.local.";
    private static final String JMDNS_UPB_TYPE = "_lwrupbctrl._udp.local.";
    private JmDNS jmdns;
    private BonjourDeviceClassList deviceList;
    private InetAddress address;


    /**
     * The address must be non-null because getAddress() is called on it, while a null list is
     * rejected explicitly with NullPointerException.
     */
    public BonjourServiceListener(InterfaceAddress address, BonjourDeviceClassList deviceList) {
        if (deviceList == null) {
            throw new NullPointerException();
        }
        this.deviceList = deviceList;
        this.address = address.getAddress();
    }


    /**
     * Listeners are registered only after the instance exists, so no events arrive before this
     * call.
     */
    public void start() throws IOException {
        jmdns = JmDNS.create(address);
        jmdns.addServiceListener(JMDNS_LWR_TYPE, this);
        jmdns.addServiceListener(JMDNS_UPB_TYPE, this);
    }


    public void stop() throws IOException {
        if (jmdns != null) {
            jmdns.close();
        }
    }


    /**
     * Resolution runs on its own named thread so this callback returns at once; the cast assumes
     * the event source is the JmDNSImpl that created it.
     */
    @Override
	public void serviceAdded(final ServiceEvent event) {
        LwLogger.logSwDebug("Service added: " + event.getName(), DebugDetails.HIGH);
        new Thread(
                new Runnable() {
                    public void run() {
                        ((JmDNSImpl) event.getSource()).requestServiceInfo(event.getType(), event.getName());
                    }
                },
                "BonjourResolveThread").start();
    }


    @Override
	public void serviceRemoved(ServiceEvent event) {
        LwLogger.logSwDebug("Service Removed: " + event.getName(), DebugDetails.HIGH);

        // Without service info there is nothing to build a matching entry from, so the event is
        // ignored.
        if (event.getInfo() == null) {
            return;
        }
        // The new object is only a lookup key, so removal finds an entry only when the list's
        // contains() treats it as equal to the stored one.
        BonjourDeviceClass deviceClass = new BonjourDeviceClass(event.getInfo());
        synchronized (deviceList) {
            if (deviceList.contains(deviceClass)) {
                deviceList.remove(deviceClass);
            }
        }
    }


    @Override
	public void serviceResolved(ServiceEvent event) {
        LwLogger.logSwDebug("Service resolved: " + event.toString(), DebugDetails.HIGH);

        if (event.getInfo() == null) {
            return;
        }

        BonjourDeviceClass deviceClass = new BonjourDeviceClass(event.getInfo());

        synchronized (deviceList) {
            deviceList.add(deviceClass);
        }
    }


    /**
     * The address string is passed back through getByName, so a literal IP needs no lookup; on
     * UnknownHostException the trace is printed and null is returned.
     */
    public InetAddress getIPAddress() {
        InetAddress ip = null;
        try {
            ip = InetAddress.getByName(address.getHostAddress());
        } catch (UnknownHostException e) {
            e.printStackTrace();
        }
        return ip;
    }

}
