package quasalor.protocol.comm.serial;

import gnu.io.CommPort;
import gnu.io.CommPortIdentifier;
import gnu.io.SerialPort;
import gnu.io.SerialPortEvent;
import gnu.io.SerialPortEventListener;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import quasalor.protocol.comm.GenericCommAdaptor;
import quasalor.protocol.comm.listener.ConnectionTerminatedListener;
import quasalor.protocol.comm.listener.DataReceivedListener;
import quasalor.protocol.comm.listener.DataSentListener;
import quasalor.utilities.logger.LwLogger;

/**
 * The class provides {@code SerialPort} connection to a lw3 device and 
 * extends {@link quasalor.protocol.comm.GenericCommAdaptor}.
 */
public class SerialCommAdaptor extends GenericCommAdaptor implements Runnable {
	// ATTRIBUTES---------------------------------------------------------------
	private CommPortIdentifier portIdentifier;
	private CommPort commPort;
	private String portName;
	private int baud;
	private OutputStream out;
	private InputStream in;
	
	/**
	 * Read state lives on the adaptor, not on the reader, so a partial line carries over between
	 * serial events.
	 */
	protected int ch;
	protected String dataReceived = new String("");
	protected boolean lineBreak = false;
	
	private boolean isOpen;

	// SERIALCOMMADAPTOR--------------------------------------------------------
	/**
	 * Constructor to create serial port.
	 * 
	 * @param port
	 *            name of the {@code CommPortIdentifier}
	 * @param baud
	 *            is the baud rate of the {@code CommPort}
	 * @throws Exception
	 *             is thrown when the port is currently owned
	 */
	public SerialCommAdaptor(String port, int baud) throws Exception {
		// Ownership is checked only here; the port is opened later in start().
		portIdentifier = CommPortIdentifier.getPortIdentifier(port);
		if (portIdentifier.isCurrentlyOwned()) {
			throw new Exception("Port is currently owned");
		}

		this.portName = port;
		this.baud = baud;
	}

	// METHODS------------------------------------------------------------------
	/**
	 * @return the port name of the adaptor.
	 */
	public String getPortName() {
		return this.portName;
	}

	/**
	 * @return the port baud rate of the adaptor.
	 */
	public int getBaudRate() {
		return this.baud;
	}

	/**
	 * Method to send {@code String} to the serial port and fires the 
	 * connection terminated listener on error.
	 * @see quasalor.protocol.comm.GenericCommAdaptor#sendData(java.lang.String)
	 * 
	 * @param data
	 *            is the data to be sent.
	 */
	@Override
	public void sendData(String data) {
		byte[] byteArray = new byte[data.length()];
		for (int i = 0; i < data.toCharArray().length; i++) {
			byteArray[i] = (byte) data.toCharArray()[i];
		}

		try {
			out.write(byteArray);
			out.flush();
			// Sent listeners fire only after write and flush succeed.
			for(DataSentListener listener : this.dataSentListenerList){
				listener.onDataSent(data);
			}
		} catch (IOException e) {
			LwLogger.logException(e);
			for (ConnectionTerminatedListener listener : this.connectionTerminatedListenerList) {
				listener.onConnectionLost(ConnectionTerminatedListener.TerminationReason.LOST);
			}
		}
	}

	/* (non-Javadoc)
	 * @see quasalor.protocol.comm.GenericCommAdaptor#closeConnection()
	 */
	@Override
	public void closeConnection() {
		try {
			in.close();
			out.close();
			commPort.close();
			// isOpen becomes false only if all three closes succeed.
			isOpen = false;
		} catch (IOException e) {
			LwLogger.logException(e);
		}
	}

	/* (non-Javadoc)
	 * @see quasalor.protocol.comm.GenericCommAdaptor#isOpen()
	 */
	@Override
	public boolean isOpen() {
		return isOpen;
	}

	/* (non-Javadoc)
	 * @see java.lang.Runnable#run()
	 */
	@Override
	public void run() {
	}

	/* (non-Javadoc)
	 * @see quasalor.protocol.comm.GenericCommAdaptor#start()
	 */
	@Override
	public boolean start() {
		if (!isOpen) {
			try {
				// Waits up to 2000 ms for the port, which is owned under this class's name.
				commPort = portIdentifier.open(SerialCommAdaptor.class.getName(), 2000);

				if (commPort instanceof SerialPort) {
					SerialPort serialPort = (SerialPort) commPort;
					serialPort.setSerialPortParams(baud, SerialPort.DATABITS_8, SerialPort.STOPBITS_1,
							SerialPort.PARITY_NONE);
					out = serialPort.getOutputStream();
					in = serialPort.getInputStream();
					serialPort.addEventListener(new SerialReader());
					// Without this, serialEvent is not called for incoming bytes.
					serialPort.notifyOnDataAvailable(true);
				}

				isOpen = true;
				return isOpen;
			} catch (Exception e) {
				LwLogger.logException(e);
				// A port that opened but could not be set up is released, so that a later start
				// can open it again.
				if (commPort != null) {
					commPort.close();
				}
				return false;
			}
		}
		// Also returns false when the port is already open, so false does not mean the port is
		// closed.
		return false;
	}
	
	/**
	 * The {@link quasalor.protocol.comm.serial.SerialCommAdaptor.SerialReader}
	 * implements {@link gnu.io.SerialPortEventListener}.
	 */
	class SerialReader implements SerialPortEventListener {
		/* (non-Javadoc)
		 * @see gnu.io.SerialPortEventListener#serialEvent(gnu.io.SerialPortEvent)
		 */
		@Override
		public void serialEvent(SerialPortEvent event) {
			try {
				while ((ch = in.read()) > -1) {
					
					// CR ends a line, and an LF right after a CR is skipped. For example, "AB\r\n"
					// gives one "AB", while "AB\n\n" gives "AB" then "".
					switch (ch) {
					case 0x0D:
						lineBreak = true;
						for(DataReceivedListener listener: dataReceivedListenerList){
							listener.onDataReceived(dataReceived);
						}
						dataReceived = "";
						break;
					case 0x0A:
						// a LF directly after a CR belongs to the same line ending
						if (lineBreak) {
							lineBreak = false;
						} else {
							for(DataReceivedListener listener: dataReceivedListenerList){
								listener.onDataReceived(dataReceived);
							}
							dataReceived = "";
						}
						break;
					default:
						if(lineBreak){
							lineBreak = false;
						}
						
						// Only printable ASCII (0x20 to 0x7E) is kept; other bytes are dropped.
						if(ch>31 && ch<127){
							dataReceived = dataReceived + (char) ch;
						}
					}
				}
			} catch (Exception e) {
				// Any exception, including a DataReceivedException from a listener, ends the loop
				// and is reported as a termination.
				LwLogger.logException(e);
				final ConnectionTerminatedListener.TerminationReason reason;
				if (!isOpen) {
					reason = ConnectionTerminatedListener.TerminationReason.CLOSED;
				} else {
					reason = ConnectionTerminatedListener.TerminationReason.LOST;
				}

				// Termination listeners run on a new thread, not on the serial event thread.
				new Thread(new Runnable() {
					@Override
					public void run() {
						for (ConnectionTerminatedListener listener : connectionTerminatedListenerList) {
							listener.onConnectionLost(reason);
						}
					}
				}, "SerialCommAdaptorConnTerminatedThread").start();
			}
		}
	}
}
