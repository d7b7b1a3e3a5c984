/*
 * Mirrors the state of one remote client under the protocol path /CLIENTS/<clientName>/REMOTE and
 * lets the GUI query its boards. The constructor reads the Link and ActiveDevice properties and
 * then the full property and method listing, all synchronously. Only after that does it subscribe
 * a change listener, so later pushes keep linkAlive, activeDevice and the shared RemoteStatus
 * current. Link changes go to LinkStatusListeners, an ActiveDevice change triggers a full status
 * re-query, and any other pushed property is parsed into RemoteStatus. Per-board details are
 * fetched on demand by calling remote methods with the board's string form, and destroy drops the
 * subscription and status listeners.
 */
package quasalor.upbsw.GUI.datamodel.devices;

import java.io.IOException;
import java.util.ArrayList;

import quasalor.protocol.client.lw3.QuasalorProtocolClient;
import quasalor.protocol.client.lw3.Path;
import quasalor.protocol.client.lw3.command.Command;
import quasalor.protocol.client.lw3.event.Change;
import quasalor.protocol.client.lw3.event.ChangeEventListener;
import quasalor.protocol.client.lw3.exception.InvalidResponseException;
import quasalor.protocol.client.lw3.exception.UnexpectedResponseException;
import quasalor.protocol.client.lw3.response.MethodOutput;
import quasalor.protocol.client.lw3.response.Property;
import quasalor.protocol.client.lw3.response.Response;
import quasalor.protocol.client.lw3.response.TreeResponse;
import quasalor.upbsw.GUI.datamodel.devices.library.BootloadInformation;
import quasalor.upbsw.tcpdaemon.common.remote.RemoteBoard;
import quasalor.upbsw.tcpdaemon.common.remote.RemoteStatus;
import quasalor.upbsw.tcpdaemon.common.remote.RemoteStatusListener;
import quasalor.utilities.logger.LwLogger;

public class DeviceManager {
    private static final Path PATH_BASE = new Path("/CLIENTS");
    private static final String PATH_REMOTE = "REMOTE";

    private static final String PROP_LINK = "Link";
    private static final String PROP_ADEV = "ActiveDevice";

    /**
     * Names of the remote methods called on the REMOTE node; the UID_* constants are the property
     * names passed as the last argument of the UID query.
     */
    private static final String BOOTLOAD_QUERY = "getBootloadInformation";
    private static final String UID_QUERY = "getUIDInformation";
    private static final String UID_NAME = "ProductName";
    private static final String UID_SERIAL = "ProductSerialNumber";
    private static final String UID_PART_NUMBER = "ProductPartNumber";
    private static final String UID_FW_VERSION = "FirmwareVersion";
    private static final String UID_FW_VERSIONS = "AdditionalFirmwareVersions";
    
    private QuasalorProtocolClient client;
    private Path remotePath;
    private String label;

    /**
     * Board statuses parsed from the REMOTE node; RemoteStatusListeners registered through this
     * manager listen on it, and queryStatus rebuilds it.
     */
    private RemoteStatus status;

    /**
     * Cached copies of the Link and ActiveDevice properties, first read in the constructor and
     * afterwards updated only from change events.
     */
    private boolean linkAlive;
    private String activeDevice;
    private ChangeEventListener listener;

    public DeviceManager(QuasalorProtocolClient client, String clientName, String label) throws IOException,
            InterruptedException, InvalidResponseException, UnexpectedResponseException {
        this.client = client;
        remotePath = PATH_BASE.getChildNode(clientName).getChildNode(PATH_REMOTE);
        this.label = label;

        status = new RemoteStatus("");
        
        listener = new ChangeListener();
        // The link listener list must exist before subscribeChange below, because changeLinkAlive
        // iterates it as soon as a Link event arrives.
        linkListeners = new ArrayList<LinkStatusListener>();

        // A reply that is not a TreeResponse, or that lacks the property, aborts construction with
        // UnexpectedResponseException before any subscription is made.
        Response rsp = client.sendAndReceive(Command.getProperty(remotePath, PROP_LINK));
        if (rsp instanceof TreeResponse && ((TreeResponse) rsp).getProperty(PROP_LINK) != null) {
            linkAlive = ((TreeResponse) rsp).getProperty(PROP_LINK).getValueAsBoolean();
        } else {
            throw new UnexpectedResponseException(rsp);
        }

        rsp = client.sendAndReceive(Command.getProperty(remotePath, PROP_ADEV));
        if (rsp instanceof TreeResponse && ((TreeResponse) rsp).getProperty(PROP_ADEV) != null) {
            activeDevice = ((TreeResponse) rsp).getProperty(PROP_ADEV).getValue();
        } else {
            throw new UnexpectedResponseException(rsp);
        }
        // The full status is loaded and the subscription made last, so change events only start
        // arriving once linkAlive, activeDevice and status are filled.
        queryStatus();

        this.client.subscribeChange(remotePath, listener);
    }

    /**
     * Stops change delivery first, then detaches all status listeners and empties the statuses;
     * link listeners stay registered.
     */
    public void destroy() {
        client.unsubscribeChange(listener);
        status.removeAllStatusListener();
        status.clearStatuses();
    }

    public String getLabel() {
        return label;
    }

    public boolean isLinkAlive() {
        return linkAlive;
    }

    public String getActiveDevice() {
        return activeDevice;
    }

    public String[] getBoardTypes() {
        return status.getBoardTypes();
    }
    
    public int getBoardCount(String boardType) {
        return status.getBoardCount(boardType);
    }
    
    public DeviceStatus getBoardStatus(RemoteBoard board) {
        return status.getStatus(board);
    }

    /**
     * Stores the new value every time, but logs and notifies link listeners only when it differs
     * from the old one, so a repeated true or false push is silent.
     */
    private void changeLinkAlive(boolean linkAlive) {
        boolean oldValue = this.linkAlive;
        this.linkAlive = linkAlive;

        if (oldValue != linkAlive) {
            LwLogger.logNotice(linkAlive ? "Remote link is online" : "Remote link is offline");
            for (LinkStatusListener l : linkListeners) {
                l.linkStatusChanged(linkAlive);
            }
        }
    }

    /**
     * An ActiveDevice push re-reads the whole REMOTE node; any failure is logged and dropped, and
     * activeDevice keeps the new value even when the re-query fails.
     */
    private void changeActiveDevice(String activeDevice) {
        this.activeDevice = activeDevice;
        try {
            queryStatus();
        } catch (Exception e) {
            LwLogger.logException(e);
        }
    }

    /**
     * Fetches every property and method of the REMOTE node. Statuses are cleared just before
     * parsing, so boards absent from the new listing disappear, while an empty or non-tree reply
     * throws and leaves the previous statuses in place.
     */
    private void queryStatus() throws IOException, InterruptedException, InvalidResponseException,
            UnexpectedResponseException {
        Response rsp = client.sendAndReceive(Command.getPropertiesAndMethods(remotePath));
        if (rsp instanceof TreeResponse && !TreeResponse.EMPTY.equals(rsp)) {
            status.clearStatuses();
            status.parseResponse(rsp);
        } else {
            throw new UnexpectedResponseException(rsp);
        }
    }

    /**
     * Calls getBootloadInformation with the board's string form and parses the semicolon-separated
     * MethodOutput; a malformed line surfaces as IllegalArgumentException or NumberFormatException
     * from convertFromString.
     */
    public BootloadInformation getBootloadInformation(RemoteBoard board) throws IOException, InterruptedException,
            InvalidResponseException, UnexpectedResponseException {
        Response rsp = client.sendAndReceive(Command.callMethod(remotePath, BOOTLOAD_QUERY, board.toString()));
        
        if (rsp instanceof MethodOutput) {
            return BootloadInformation.convertFromString(board, ((MethodOutput) rsp).getOutput());
        } else {
            throw new UnexpectedResponseException(rsp);
        }
    }
    
    public String getName(RemoteBoard board) throws IOException, InterruptedException, InvalidResponseException,
            UnexpectedResponseException {
        return queryBoardProperty(board, UID_QUERY, UID_NAME);
    }

    public String getSerial(RemoteBoard board) throws IOException, InterruptedException, InvalidResponseException,
            UnexpectedResponseException {
        return queryBoardProperty(board, UID_QUERY, UID_SERIAL);
    }

    public String getPartNumber(RemoteBoard board) throws IOException, InterruptedException, InvalidResponseException,
            UnexpectedResponseException {
        return queryBoardProperty(board, UID_QUERY, UID_PART_NUMBER);
    }

    public String getFirmwareVersion(RemoteBoard board) throws IOException, InterruptedException,
            InvalidResponseException, UnexpectedResponseException {
        return queryBoardProperty(board, UID_QUERY, UID_FW_VERSION);
    }
    
    /**
     * The output is cut at its first hyphen and the remainder split on semicolons, so "1.0;2.1-x"
     * yields ["1.0", "2.1"]; with no hyphen the whole string is split.
     */
    public String[] getFirmwareVersions(RemoteBoard board) throws IOException, InterruptedException,
            InvalidResponseException, UnexpectedResponseException {
        String rsp = queryBoardProperty(board, UID_QUERY, UID_FW_VERSIONS);
        int index = rsp.indexOf("-"); 
        return (index < 0 ? rsp.split(";") : rsp.substring(0, index).split(";"));
    }

    /**
     * Shared by the UID getters: calls the given remote method with the board's string form and
     * the requested property name and returns the raw output text; any other reply type throws.
     */
    private String queryBoardProperty(RemoteBoard board, String method, String property) throws IOException,
            InterruptedException, InvalidResponseException, UnexpectedResponseException {
        Response rsp = client.sendAndReceive(Command.callMethod(remotePath, method, board.toString(), property));
        
        if (rsp instanceof MethodOutput) {
            return ((MethodOutput) rsp).getOutput();
        } else {
            throw new UnexpectedResponseException(rsp);
        }
    }
    
    public void addStatusListener(RemoteStatusListener l) {
        status.addStatusListener(l);
    }
    
    public void removeStatusListener(RemoteStatusListener l) {
        status.removeStatusListener(l);
    }
    
    private ArrayList<LinkStatusListener> linkListeners;
    /**
     * Adding an already registered listener does nothing, so each listener is told about a link
     * transition once.
     */
    public void addLinkListener(LinkStatusListener l) {
        if (!linkListeners.contains(l)) {
            linkListeners.add(l);
        }
    }
    
    public void removeLinkListener(LinkStatusListener l) {
        linkListeners.remove(l);
    }
    
    /**
     * Routes each pushed property by alias: Link and ActiveDevice update the cached fields, and
     * anything else is handed to RemoteStatus as a single property.
     */
    private class ChangeListener implements ChangeEventListener {

        public void changeEventReceived(Change event) {
            Property property = event.getProperty();
            
            if (property.getAlias().equals(PROP_LINK)) {
                changeLinkAlive(property.getValueAsBoolean());
            } else if (property.getAlias().equals(PROP_ADEV)) {
                changeActiveDevice(property.getValue());
            } else {
                status.parseResponse(event.getProperty());
            }
        }
    }
}
