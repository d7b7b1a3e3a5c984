package quasalor.stm32upb.fileioctrl;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.UnknownHostException;

import quasalor.stm32upb.device.AbstractDatagramSocket;
import quasalor.stm32upb.device.DeviceManager;
import quasalor.stm32upb.tftp.TFTPClient;
import quasalor.upbuserinterface.eventlistener.TransferEventListener;

/**
 * Each exchange opens a socket, sends one request, waits for one matching answer and closes the
 * socket again. Calls on one object must not overlap, because the socket and identifier fields are
 * shared.
 */
public class FileIOCtrl {

    /**
     * UDP port for control packets.
     */
    protected static final int UDPPORT_CTRL = 49990;

    /**
     * UDP port for file io packets.
     */
    protected static final int UDPPORT_IO   = 49995;

    /**
     * Number of retries when a failure occurs.
     */
    protected static final int RETRY_COUNT  = 15;

    /**
     * Local failure codes 0..3 share a code space with device answers (0xA0 and up) in
     * FileIOCtrlException, so they must not collide.
     */
    public static final int FILEIOCTRL_SOCKET_ERROR     = 0;
    public static final int FILEIOCTRL_NO_ANSWER        = 1;
    public static final int FILEIOCTRL_BAD_ANSWER       = 2;
    public static final int FILEIOCTRL_NO_MORE_RETRIES  = 3;

    protected static final int CC_STATUS    = 1;
    protected static final int CC_RESET     = 2;
    protected static final int CC_CONFIG    = 3;

    public static final int FILEIOCTRL_ANS_FILENOTFOUND = 0xA0;
    public static final int FILEIOCTRL_ANS_NOTSUPPORTED = 0xA1;
    public static final int FILEIOCTRL_ANS_NACK  = 0xA2;
    public static final int FILEIOCTRL_ANS_ACK   = 0xA3;
    public static final int FILEIOCTRL_ANS_RDNACK   = 0xA4;
    public static final int FILEIOCTRL_ANS_RDACK    = 0xA5;
    public static final int FILEIOCTRL_ANS_WRNACK   = 0xA6;
    public static final int FILEIOCTRL_ANS_WRACK    = 0xA7;
    public static final int FILEIOCTRL_ANS_FILEACCESSDENIED = 0xAF;
    public static final int FILEIOCTRL_WRONG_ARGUMENT = 0xFF;

    private AbstractDatagramSocket socket;
    private int identifier;
    private boolean isOpened;

    /**
     * These counters grow for the object's lifetime and are never reset.
     */
    private int totalPacketsTransmitted;
    private int totalPacketsReceived;
    private int totalPacketsRetransmitted;

    protected DeviceManager deviceManager;
    protected String filename;
    protected String alias;
    protected String path;

    /**
     * Creates a new FileIOCtrl object belonging
     * to the device managed by the passed manager.
     * @param devicemanager The device manager of the device this will belong to.
     */
    public FileIOCtrl(DeviceManager devicemanager, String filename){
        this.deviceManager = devicemanager;
        this.filename = filename;
        this.alias = null;
        this.identifier = 0;
        totalPacketsTransmitted = 0;
        totalPacketsReceived = 0;
        totalPacketsRetransmitted = 0;
        // toString returns path, so every exception message names this device and file.
        this.path = devicemanager.getDeviceName() + "//" + filename;
        isOpened = false;
    }

    /**
     * Creates a new FileIOCtrl object belonging
     * to the device managed by the passed manager.
     * @param devicemanager The device manager of the device this will belong to.
     */
    public FileIOCtrl(DeviceManager devicemanager, String filename, String alias){
        this.deviceManager = devicemanager;
        this.filename = filename;
        this.alias = alias;
        this.identifier = 0;
        totalPacketsTransmitted = 0;
        totalPacketsReceived = 0;
        totalPacketsRetransmitted = 0;
        // For example "Main (dev//EXT1)".
        this.path = alias + " (" + devicemanager.getDeviceName() + "//" + filename + ")";
        isOpened = false;
    }

    @Override
    public String toString(){
        return this.path;
    }

    public String getFileName(){
        return filename;
    }

    public String getAlias(){
        if(alias == null){
            return "";
        }else{
            return alias;
        }
    }

    public void setAlias(String aAlias){
        alias = aAlias;
        if(aAlias == null){
            path = deviceManager.getDeviceName() + "//" + filename;
        }else{
            path = aAlias + " (" + deviceManager.getDeviceName() + "//" + filename + ")";
        }
    }

    public TFTPClient createTFTPClient(TransferEventListener aListener){
        TFTPClient client = new TFTPClient(deviceManager,filename,alias);
        client.setListener(aListener);
        return client;
    }

    /**
     * @return True when socket is currently opened.
     */
    protected boolean isOpened(){
        return isOpened;
    }

    /**
     * Opens the FileIOCtrl for communication with the component.
     * @param port Specifies one of the upb file services.
     * @throws FileIOCtrlException Contains failure details.
     */
    private void open(int port) throws FileIOCtrlException{

        try{
            // Any failure while getting or opening the socket becomes SOCKET_ERROR, and the cause
            // is dropped.
            socket = deviceManager.getDatagramSocket(port);
            socket.open();
            isOpened = true;
        }catch(Exception ex){
            throw new FileIOCtrlException(this,FILEIOCTRL_SOCKET_ERROR);
        }

    }

    /**
     * Transfer one single FileIO command to the device.
     * The method may retries this transfer until RETRY_COUNT
     * is reached.
     * @param port UDP port to use.
     * @param command Command code to send.
     * @param buffer Optional buffer to send.
     * @param code Answer code to listen for.
     * @return Answer of the device.
     * @throws FileIOCtrlException Contains failure details.
     */
    protected byte[] transfer(int port, int command, byte[] buffer, int code) throws FileIOCtrlException{

        // open is outside the try, so an open failure is not followed by close.
        open(port);
        int retries = RETRY_COUNT;
        try{
            // RETRY_COUNT counts attempts: 15 means at most 15 sends. The last failure rethrows
            // its own exception with its own code, so NO_MORE_RETRIES is reached only when
            // RETRY_COUNT is 0 or less.
            while(retries > 0){
                try{
                    sendCommonDatagramm(command, buffer);
                    return receiveCommonDatagram(code);
                }catch(FileIOCtrlException fiox){
                    if(retries > 1){
                        //take another try
                        retries--;
                        // Any exception triggers a retry, including a device answer with the wrong
                        // code. This undoes the increment made by sendCommonDatagramm, so the
                        // resend carries the same identifier.
                        identifier--;
                        totalPacketsRetransmitted++;
                    }else {
                        //no more retries
                        throw fiox;
                    }
                }
            }
            //no more retries
            throw new FileIOCtrlException(this,FILEIOCTRL_NO_MORE_RETRIES);
        }finally {
            // Runs after success too. If close throws, its exception replaces the result or the
            // earlier exception.
            close();
        }
    }

    /**
     * Sends a common datagramm (outgoing) to the remote host.
     * @param command Command to send.
     * @param buffer Data to send. May be null.
     * @throws FileIOCtrlException Contains failure details.
     */
    private void sendCommonDatagramm(int command, byte[] buffer) throws FileIOCtrlException{

        if((socket == null)||(!socket.isOpened())){
            throw new FileIOCtrlException(this,FILEIOCTRL_SOCKET_ERROR);
        }

        byte[] msg;
        byte[] name = filename.getBytes();
        // Pads header, filename and terminating zero to a multiple of 4. Here + binds before &.
        // With "EXT1", (4+1)&3 = 1 and 4-1 = 3, giving 12+5+3 = 20 bytes. With a 3-character name,
        // 4-0 = 4 and &3 makes it 0.
        int alignment = 4 - (name.length+1 & 3);
        alignment = alignment & 3;

        // Layout: 3 magic bytes, command, 4-byte identifier, 2-byte length, 2-byte checksum,
        // filename, zero, padding, then unpadded payload.
        if(buffer == null){
            //command only
            msg = new byte[3 + 1 + 8 + name.length + 1 + alignment];
        }else{
            //command with data
            msg = new byte[3 + 1 + 8 + name.length + 1 + alignment + buffer.length];
        }



        msg[0] = 'U';
        msg[1] = 'P';
        msg[2] = 'B';

        //command
        msg[3] = (byte)command;

        //identifier
        identifier++;
        // The identifier is little-endian and is incremented before each send, so the first
        // request carries 1.
        msg[4] = (byte)(identifier & 0xFFL);
        msg[5] = (byte)((identifier & 0xFF00L) >> 8);
        msg[6] = (byte)((identifier & 0xFF0000L) >> 16);
        msg[7] = (byte)((identifier & 0xFF000000L) >> 24);

        //length
        msg[8] = (byte)(msg.length & 0xFF);
        // The length field holds 16 bits, so msg.length must stay below 65536.
        msg[9] = (byte)((msg.length & 0xFF00) >> 8);

        //checksum
        msg[10] = 0;
        // The checksum bytes stay zero while summing. Writing the sum into them makes the XOR over
        // the whole packet 0, which the receiver checks.
        msg[11] = 0;

        //filename (file path)
        System.arraycopy(name,0,msg,12,name.length);
        msg[12 + name.length] = 0;

        //alignment
        for(int i = 0; i < alignment; i++){
            msg[12 + name.length + 1 + i] = 0;
        }

        //payload
        if(buffer != null){
            System.arraycopy(buffer, 0, msg, 12 + name.length + 1 + alignment, buffer.length);
        }

        //calculate checksum
        int sum        = 0;
        int i          = 0;
        int bytesLeft  = msg.length;
        // Values are unsigned so the shift below does not sign-extend.
        final int data[] = new int[msg.length];
        for(int j = 0; j < msg.length; j++){
            data[j] = msg[j] & 0xFF;
        }

        while(bytesLeft > 1){

            // Java evaluates left to right, so the first byte becomes the high half: 'U','P' gives
            // 0x5550.
            sum ^= ((data[i++] << 8) | data[i++]);
            bytesLeft -= 2;
        }
        if(bytesLeft == 1){
            // An odd trailing byte is XORed into the low half, as if padded with zero. This
            // happens only with an odd payload length.
            sum ^= data[msg.length-1];
        }

        //fill in checksum
        msg[10] = (byte)((sum & 0xFF00) >> 8);
        msg[11] = (byte)(sum & 0xFF);

        DatagramPacket packet;
        try {
            packet = new DatagramPacket(msg, msg.length, socket.getInetAddress(), socket.getPort());
        } catch (UnknownHostException ex) {
            throw new FileIOCtrlException(this,FILEIOCTRL_SOCKET_ERROR);
        }
        try {
            socket.send(packet);
            this.totalPacketsTransmitted++;
        } catch (IOException ex) {
            throw new FileIOCtrlException(this,FILEIOCTRL_SOCKET_ERROR);
        }

    }

    /**
     * Receive a common datagram packet. It has a specific structure and contains an identifier.
     * The identifier has to be the same as in the sent packet. If a timeout occurs it throws an exception.
     * @param code Code to validate received packet.
     * @return The payload of the datagram packet. May be an empty array.
     */
    private byte[] receiveCommonDatagram(int code) throws FileIOCtrlException{

        if((socket == null)||(!this.socket.isOpened())){
            throw new FileIOCtrlException(this,FILEIOCTRL_SOCKET_ERROR);
        }

        // Longer datagrams are cut to 1500 bytes and then fail the length check.
        DatagramPacket packet = new DatagramPacket(new byte[1500], 1500);
        try {
            socket.receive(packet);
            this.totalPacketsReceived++;
        } catch (IOException ex) {
            throw new FileIOCtrlException(this,FILEIOCTRL_NO_ANSWER);
        }
        // getData returns the whole 1500-byte buffer. Only getLength bytes are valid, so every
        // check below uses getLength.
        byte[] msg = packet.getData();
        if(packet.getLength() < 12){
            throw new FileIOCtrlException(this,FILEIOCTRL_BAD_ANSWER);
        }
        if(((msg[0] & 0xFF) != 'U')
                ||((msg[1] & 0xFF) != 'P')
                ||((msg[2] & 0xFF) != 'B')){
            throw new FileIOCtrlException(this,FILEIOCTRL_BAD_ANSWER);
        }

        //validate checksum
        int sum        = 0;
        int i          = 0;
        int bytesLeft  = packet.getLength();

        // Same XOR as on sending: a valid packet, checksum included, sums to 0.
        while(bytesLeft > 1){
            sum ^= (((msg[i++] & 0xFF) << 8) | (msg[i++] & 0xFF));
            bytesLeft -= 2;
        }
        if(bytesLeft == 1){
            sum ^= (msg[packet.getLength()-1] & 0xFF);
        }

        if(sum != 0){//check sum fault
            throw new FileIOCtrlException(this,FILEIOCTRL_BAD_ANSWER);
        }

        //check length
        int length = (msg[8] & 0xFF) | ((msg[9] & 0xFF) << 8);
        if(length != packet.getLength()){
            throw new FileIOCtrlException(this,FILEIOCTRL_BAD_ANSWER);
        }

        //check identifier
        int id = (msg[4] & 0xFF) | ((msg[4+1] & 0xFF) << 8)| ((msg[4+2] & 0xFF) << 16) | ((msg[4+3] & 0xFF) << 24);
        // The answer must echo the identifier of the last request, so a reply carrying another
        // identifier is rejected.
        if(id != identifier){
            throw new FileIOCtrlException(this,FILEIOCTRL_BAD_ANSWER);
        }

        //check answer code
        if((msg[3] & 0xFF) != code){
            // A well-formed answer with a different code throws with that device code, for example
            // 0xA2 for NACK.
            throw new FileIOCtrlException(this,msg[3] & 0xFF);
        }

        // The payload is everything after the 12-byte header. Answers carry no filename.
        if(length > 12){
            //has payload
            byte[] data = new byte[length - 12];
            System.arraycopy(msg,12,data,0,length-12);
            return data;
        }else{
            return (new byte[0]);
        }
    }

    /**
     * Closes the FileIOCtrl.
     * @throws FileIOCtrlException Contains failure details.
     */
    private void close() throws FileIOCtrlException{

        try{
            if((socket != null)&&(socket.isOpened())){
                socket.close();
                isOpened = false;
            }else{
                // Closing without an open socket is itself an error, so a second close throws.
                throw new FileIOCtrlException(this,FILEIOCTRL_SOCKET_ERROR);
            }
        }catch(Exception ex){
            throw new FileIOCtrlException(this,FILEIOCTRL_SOCKET_ERROR);
        }
    }

    /**
     * Use this method to generate a String from a received answer.
     * @param answer Raw received answer to parse.
     * @return Generated answer as String.
     */
    protected String answerToString(byte[] answer){
        if(answer == null){
            return "";
        }else if(answer.length == 1){
            // A single-byte answer shows only the code. Longer answers list the remaining bytes as
            // data.
            return String.format("A: 0x%02X",answer[0] & 0xFF);
        }else{
            String ret = String.format("A: 0x%02X  D:", answer[0] & 0xFF);
            for(int i = 0; i < answer.length-1; i++){
                ret += String.format(" 0x%02X", answer[1 + i] & 0xFF);
            }
            return ret;
        }
    }

    /**
     * Let the remote component reset.
     * @throws FileIOCtrlException Contains failure details.
     */
    public void reset() throws FileIOCtrlException{

        // Sent once with no retries, unlike transfer.
        open(UDPPORT_CTRL);
        try{
            sendCommonDatagramm(CC_RESET, null);
            receiveCommonDatagram(FILEIOCTRL_ANS_ACK);
        }finally{
            close();
        }

    }

    /**
     * Get the status of the remote component.
     * @return Remote components status as GeneralStatus object.
     * @throws FileIOCtrlException Contains failure details.
     */
    public GeneralStatus status() throws FileIOCtrlException{
        return new GeneralStatus(rawstatus());
    }

    /**
     * Get the status of the remote component as String.
     * @return Remote components status as String.
     */
    public String getStatusAsString(){
        try{
            GeneralStatus stat = this.status();
            return stat.toString();
        } catch (FileIOCtrlException fiox) {
            // Every failure collapses into this fixed text.
            return "No status available.";
        }
    }

    /**
     * @return The statistics of this FileIOCtrl component.
     * @throws FileIOCtrlException Contains failure details.
     */
    public String[] getGeneralStatistics() throws FileIOCtrlException{

        GeneralStatus stat = status();
        // Alternating label/value pairs. Subclasses append further pairs after these.
        return new String[]{"Component Statistics",path,
                            "Control Access Counter",String.format("%d",stat.getControlAccessCounter()),
                            "Read Access Counter",String.format("%d",stat.getReadAccessCounter()),
                            "Write Access Counter",String.format("%d",stat.getWriteAccessCounter()),
                            "Access Acknowledged Counter",String.format("%d",stat.getAnknowledgedCounter()),
                            "Access Not Acknowledged Counter",String.format("%d",stat.getNotAnknowledgedCounter()),
                            "Total Packets Sent",String.format("%d",totalPacketsTransmitted),
                            "Total Packets Received",String.format("%d",totalPacketsReceived),
                            "Total Packets Retransmitted",String.format("%d",totalPacketsRetransmitted)};

    }

    /**
     * Get the status of the remote component.
     * @return Remote components status as raw byte array.
     * @throws FileIOCtrlException Contains failure details.
     */
    protected byte[] rawstatus() throws FileIOCtrlException{

        // Like reset, a single attempt with no retries. The answer payload is returned without its
        // header.
        open(UDPPORT_CTRL);
        try{
            sendCommonDatagramm(CC_STATUS, null);
            return receiveCommonDatagram(FILEIOCTRL_ANS_ACK);
        }finally{
            close();
        }
    }

}
