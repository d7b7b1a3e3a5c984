package quasalor.protocol.comm.tcp;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketException;
import java.time.LocalDateTime;
import java.time.temporal.ChronoUnit;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.net.ssl.SSLSocket;

import quasalor.protocol.comm.GenericCommAdaptor;
import quasalor.protocol.comm.exception.DataReceivedException;
import quasalor.protocol.comm.listener.ConnectionTerminatedListener;
import quasalor.protocol.comm.listener.DataReceivedListener;
import quasalor.protocol.comm.listener.DataSentListener;
import quasalor.utilities.logger.LwLogger;

/**
 * A line-based adaptor over a socket. After start(), a daemon thread reads lines and a timer
 * checks keep-alives.
 */
public class TcpCommAdaptor extends GenericCommAdaptor implements Runnable {

	// Timer
	protected static final long HOST_REACHABLE_TIMER_PERIOD = 1000;
	/**
	 * Seconds without keep alive after which the connection is terminated.
	 */
	protected static int HOST_REACHABLE_TIMEOUT = 5;
	/**
	 * Synchronization object for the keep alive timer.
	 */
	protected final Object timerSyncObject = new Object();

	// TCP socket
	protected Socket socket = null;
	protected DataOutputStream outputStream = null;
	protected InputStreamReader inputStreamReader = null;

	protected String dataReceived = new String("");
	protected int receivedCharacter = 0;

	protected boolean isOpen = false;
	protected boolean isSSLConnection = false;

	/**
	 * Checks if the client and server still connected.
	 */
	protected Timer checkHostReachableTimer;

	// Time of the last received data
	private LocalDateTime lastKeepAliveReceived;

	// Heart Beat
	private static final String HEARTBEAT = "heartbeat";

	// Receiver thread
	private boolean isRunning = false;
	/**
	 * Set by the first terminate(), so the termination listeners hear of a connection once.
	 */
	private final AtomicBoolean terminated = new AtomicBoolean(false);
	private Thread tcpCommAdaptorThread = null;
	private BufferedReader bufferedReader;
	private String line;

	protected TcpCommAdaptor(Socket socket) throws IOException{
		this.socket = socket;
		// Disables Nagle so that short command lines are sent at once.
		this.socket.setTcpNoDelay(true);
		// Starts the keep-alive clock here so that the first timer check does not end a fresh
		// connection.
		lastKeepAliveReceived = LocalDateTime.now();

		if (socket instanceof SSLSocket){
			isSSLConnection = true;
		}
		else{
			isSSLConnection = false;
		}
		// CREATE INPUT AND OUTPUT STREAMS
		inputStreamReader = new InputStreamReader(socket.getInputStream());
		outputStream = new DataOutputStream(socket.getOutputStream());
		bufferedReader = new BufferedReader(inputStreamReader);
	}


//-----------------------------------------------------------------------------------
// CONNECTION SETTINGS --->>>
//-----------------------------------------------------------------------------------

	@Override
	public void closeConnection() {
		try {
			// kill() clears isOpen first. A terminate() from the reader thread when the socket
			// closes then reports CLOSED, not LOST.
			kill();
			socket.shutdownInput();
    		socket.shutdownOutput();
		}
		catch (Exception e) {
		}
		finally {
			// Closed even when a shutdown fails, for example on a socket the peer has reset.
			try {
				socket.close();
			}
			catch (Exception e) {
			}
		}
	}

	@Override
	public boolean isOpen()
    {
        return isOpen;
    }

	public InetAddress getInetAddress(){
		return socket.getInetAddress();
	}

	public int getPort(){
		return socket.getPort();
	}

//-----------------------------------------------------------------------------------
// SEND DATA --->>>
//-----------------------------------------------------------------------------------

    @Override
	public synchronized void sendData(String data) {
		try {

            // Frame data
			byte[] byteArray = new byte[ data.length() + 2 ];
			// Each char is cut to its low byte, so only characters up to 0xFF pass unchanged. For
			// example, "ab" is written as 61 62 0D 0A.
			for (int i = 0; i < data.toCharArray().length; i++){
				byteArray[i] = (byte) data.toCharArray()[i];
			}
			// LwProtocol ends messages with CRLF
			byteArray[data.toCharArray().length] = 0x0D; //CR
			byteArray[data.toCharArray().length + 1] = 0x0A; //LF
            outputStream.write(byteArray);
            	// SENT DATA LISTENER
			if (!data.contains(HEARTBEAT)) {
				for (DataSentListener dsl : dataSentListenerList) {
					dsl.onDataSent(data);
				}
			}

            // Dynamic generic data sent listener
			for (DataSentListener dsl : dataSentServerListenerList) {
				dsl.onDataSent(data);
			}
        }
        catch (IOException e) {
			// isOpen is still true here, so a write failure ends the connection with reason LOST.
			terminate();
        }
	}

//-----------------------------------------------------------------------------------
// CONTROL --->>>
//-----------------------------------------------------------------------------------

	/**
	 * Stops the receiver thread.
	 */
	private void kill() {
		// The receiver loop stops only after its current readLine returns.
		isRunning = false;
		isOpen = false;
		stopIsHostReachable();
	}

	@Override
	public boolean start() {

		// A daemon thread, so an open connection does not keep the JVM running.
		tcpCommAdaptorThread = new Thread(this, "TcpCommAdaptorThread");
		tcpCommAdaptorThread.setDaemon(true);
		isRunning = true;

		isOpen = true;
		tcpCommAdaptorThread.start();
		// Start keep alive send timer
		startIsHostReachable();

		return isOpen;
	}

	/**
	 * Check connection to the server, and send keep alive message if needed.
	*/
	public void startIsHostReachable() {
		// A new Timer for each call. The first check runs one period (1000 ms) after start, then
		// once per period.
		checkHostReachableTimer = new Timer();
        checkHostReachableTimer.schedule( new TimerTask(){
			@Override
			public void run() {
				synchronized(timerSyncObject){
					// Only connections on port 6107 exchange heartbeats; others are never timed out
					if (socket.getPort() == 6107){
						// sendData is synchronized, so heartbeat writes do not interleave with
						// other sends.
						sendData(HEARTBEAT);
					}
					else{
						lastKeepAliveReceived = LocalDateTime.now();
					}
					// Example: with a timeout of 5, a last line at t=0 s and checks every second,
					// the check at t=5 s terminates.
					if (ChronoUnit.SECONDS.between(lastKeepAliveReceived, LocalDateTime.now()) >= HOST_REACHABLE_TIMEOUT){
						terminate();
					}
				}
			}} , HOST_REACHABLE_TIMER_PERIOD, HOST_REACHABLE_TIMER_PERIOD);
	}

	/**
	 * Stop timer, which checks the client or server is reachable.
	 */
	public void stopIsHostReachable() {
		if (checkHostReachableTimer != null){
			checkHostReachableTimer.cancel();
			checkHostReachableTimer.purge();
		}
	}

	/**
	 * Kill receiver thread, stop the keep alive timer, and fire the ConnectionTerminatedListener.
	 */
	private void terminate(){
		if (!terminated.compareAndSet(false, true)) {
			return;
		}
		ConnectionTerminatedListener.TerminationReason reason;
		// isOpen is already false only when kill() has run before, as in closeConnection, so the
		// reason is CLOSED.
		if (!isOpen) {
			reason = ConnectionTerminatedListener.TerminationReason.CLOSED;
		} else {
			reason = ConnectionTerminatedListener.TerminationReason.LOST;
		}
		kill();
		for (ConnectionTerminatedListener ctl : connectionTerminatedListenerList) {
			ctl.onConnectionLost(reason);
		}
	}

	public void setSocketReadTimeout(int millisec) {
		try {
			if (socket != null) {
				socket.setSoTimeout(millisec);
			}
		} catch (SocketException e) {
			LwLogger.logError(e.toString());
		}
	}

	// Dynamic heartbeat timeout setting in seconds
	public void setHeartBeatTimeout(int sec){
		// The field is static, so this changes the timeout for every adaptor, not just this one.
		HOST_REACHABLE_TIMEOUT = sec;
	}

//-----------------------------------------------------------------------------------
// RECEIVE DATA --->>>
//-----------------------------------------------------------------------------------

	private boolean isEnter(){
		// Needs more than two characters, so a bare CRLF with no content never counts.
		if (dataReceived.length() > 2){
			return (receivedCharacter == 10 && dataReceived.charAt(dataReceived.length() - 2) == 13);
		}
		else{
			return false;
		}
	}

	private boolean isVisibleCharacter(char character){
		// Printable ASCII, 32 to 126.
		return (character > 31 && character < 127);
	}

	private void notifyAllDataReceivedListeners(String data){
		try {
			for (DataReceivedListener drl : dataReceivedListenerList){
              drl.onDataReceived(data);
             }
		}
		catch(DataReceivedException e){
			// A throwing listener ends the connection, and the listeners after it are not called.
			terminate();
		}
	}

	private void notifyAllDataReceivedServerListeners(String data){
		try {
			for (DataReceivedListener drl : dataReceivedServerListenerList){
              drl.onDataReceived(data);
             }
		}
		catch(DataReceivedException e){
			terminate();
		}
	}

	private String removeInvisibleCharacters(String str) {
		String strCleaned = "";

		for (int i = 0; i < str.length(); i++){
			if (isVisibleCharacter(str.charAt(i))){
				strCleaned += str.charAt(i);
			}
		}

		return strCleaned;
	}

	/**
	 * Receives data from the client or server.
	 */
	@Override
	public void run() {

        while (isRunning)
        {
			try {

				// readLine strips CR, LF or CRLF. An expired read timeout throws
				// SocketTimeoutException, an IOException, which ends the connection.
				line = bufferedReader.readLine();
				// End of stream: the connection is gone
				if (line == null){
					terminate();
					break;
				}
				// Every line, heartbeat or not, refreshes the keep-alive time.
				lastKeepAliveReceived = LocalDateTime.now();
				if (!line.contains(HEARTBEAT)){
	              // NOTIFY ALL DATARECEIVED LISTENERS
					notifyAllDataReceivedListeners(line);
				}
				// Dynamic generic data received listener
				notifyAllDataReceivedServerListeners(line);
            }
            catch ( IOException e ) {
            	// terminate() clears isRunning, so the loop ends after this.
            	terminate();
            }
         }
	}

}
