package quasalor.protocol.common.lw3;

import java.io.IOException;
import java.net.InetAddress;

import quasalor.protocol.comm.GenericCommAdaptor;
import quasalor.protocol.comm.exception.DataReceivedException;
import quasalor.protocol.comm.exception.TimedOutException;
import quasalor.protocol.comm.listener.ConnectionTerminatedListener;
import quasalor.protocol.comm.listener.DataReceivedListener;
import quasalor.protocol.comm.serial.SerialCommAdaptor;
import quasalor.protocol.comm.tcp.SocketFactory;
import quasalor.protocol.comm.tcp.TcpCommAdaptor;
import quasalor.utilities.logger.LwLogger;

/**
 * Wrapper for using a comm adaptor as a lw3 socket Waits for any thread in receive otherwise data
 * is cached.
 * 
 */
public class QuasalorSocket {
  /**
   * Max number of Strings the buffer can hold before the older ones get replaced.
   */
  private static final int BUFFER_LIMIT = 1000;
  /**
   * Applies to each receive call separately, not to a whole sendAndReceive exchange.
   */
  private static final long DEFAULT_TIMEOUT = 5000; // ms

  /**
   * The comm adaptor that this socket is using.
   */
  private GenericCommAdaptor adaptor;

  /**
   * Set to false when the connection is terminated.
   */
  private volatile boolean working;

  /**
   * The circular buffer that keeps the Strings received by the adaptor.
   */
  private CircularBuffer<String> lineBuffer;

  /**
   * Exclusive communication mode only works for one command at a time.
   */
  private volatile boolean exclusive;
  /**
   * The buffer that keeps the Strings received by the adaptor during an exclusive communication
   * session.
   */
  private CircularBuffer<String> exclusiveBuffer;
  /**
   * A lock signal object for the send receive cycle.
   */
  private Object signal;

  public QuasalorSocket(String address, int port, boolean useSSL, long timeOut) throws IOException {
    try {
      this.adaptor = SocketFactory.getInstance().createClientSocket(InetAddress.getByName(address),
          port, useSSL, timeOut);
    } catch (TimedOutException e) {
      // Callers only see IOException, including on a connect timeout.
      throw new IOException("Connection timed out: " + address);
    }
    this.initClient();
  }

  public void setSocketReadTimeout(int millisec) {
    if (this.adaptor instanceof TcpCommAdaptor) {
      ((TcpCommAdaptor) this.adaptor).setSocketReadTimeout(millisec);
    } else {
      LwLogger.logError("Quasalor Socket is not using TCP socket");
    }
  }

  /**
   * Create a sender/receiver queue for a bidirectional socket using the supplied communication
   * adaptor.
   * 
   * @param adaptor bidirectional communication channel (TCP or Serial)
   */
  public QuasalorSocket(GenericCommAdaptor adaptor) {
    this.adaptor = adaptor;
    // A TCP adaptor handed in here is treated as the server side; any other adaptor gets the
    // client listener.
    if (this.adaptor instanceof TcpCommAdaptor) {
      this.initTcpServer();
    } else {
      this.initClient();
    }
  }

  /**
   * Init the socket for a server connection like setup. Listens for data received events from the
   * supplied communication adaptor.
   */
  private void initTcpServer() {
    this.working = true;
    this.signal = new Object();
    this.lineBuffer = new CircularBuffer<String>(BUFFER_LIMIT);
    this.exclusive = false;
    this.exclusiveBuffer = new CircularBuffer<String>(BUFFER_LIMIT);

    this.adaptor.addDataReceivedServerListener(new ReceivedServerListener());

    this.adaptor.addConnectionTerminatedListener(new TerminatedListener());
  }

  /**
   * Init the socket for a client connection like setup. Listens for data received events from the
   * supplied communication adaptor.
   */
  private void initClient() {
    this.working = true;
    this.signal = new Object();
    this.lineBuffer = new CircularBuffer<String>(BUFFER_LIMIT);
    this.exclusive = false;
    this.exclusiveBuffer = new CircularBuffer<String>(BUFFER_LIMIT);

    this.adaptor.addDataReceivedListener(new ReceivedListener());

    this.adaptor.addConnectionTerminatedListener(new TerminatedListener());
  }

  /**
   * Starts the underlying communication adaptor. Should be called last after the callbacks and
   * listeners are initialized.
   */
  public void start() {
    this.adaptor.start();
  }

  /**
   * Adds a listener for the connection terminated event.
   * 
   * @param listener it will be called when an connection terminated event occurs.
   */
  public void addConnectionTerminatedListener(ConnectionTerminatedListener listener) {
    this.adaptor.addConnectionTerminatedListener(listener);
  }

  /**
   * Removes a listener for the connection terminated event.
   * 
   * @param listener it will be called when an connection terminated event occurs.
   */
  public void removeConnectionTerminatedListener(ConnectionTerminatedListener listener) {
    this.adaptor.removeConnectionTerminatedListener(listener);
  }

  /**
   * Removes all the listeners for the connection terminated event.
   */
  public void removeAllConnectionTerminatedListener() {
    this.adaptor.removeAllConnectionTerminatedListeners();
  }

  /**
   * Closes the socket. E.g: stops the listeners, closes underlying connection.
   */
  public void close() {
    this.finalize();
  }

  public boolean isOpen() {
    return this.adaptor.isOpen();
  }

  /**
   * Internal method for receiving the next data in the buffer. Waits for the data to appear in the
   * buffer or the connection to shutdown. Fails if it runs out of time.
   * 
   * @param buffer the buffer to wait for.
   * @param timeout the time to wait in ms. 0 means no timeout.
   * @return the next string in the buffer.
   * @throws IOException if the connection closes or the operation times out.
   * @throws InterruptedException if the waiting was interrupted.
   */
  private String receiveInternal(CircularBuffer<String> buffer, long timeout) throws IOException,
      InterruptedException {
    String ret = null;

    synchronized (this.signal) {
      // Waits until data for this buffer arrives, the connection closes or the timeout runs out;
      // a notify meant for another thread only resumes the wait for the remaining time. A
      // negative timeout becomes 0, which waits with no limit. The hasNew call also registers a
      // first-time reader, which then starts at the current write index.
      long deadline = System.currentTimeMillis() + timeout;
      long remaining = (timeout < 0) ? 0 : timeout;
      while (!buffer.hasNew() && this.adaptor.isOpen()) {
        this.signal.wait(remaining);
        if (timeout > 0) {
          remaining = deadline - System.currentTimeMillis();
          if (remaining <= 0) {
            break;
          }
        }
      }

      if (!this.adaptor.isOpen()) {
        throw new IOException("Receive failed, no connection.");
      }

      if (!buffer.hasNew()) {
        throw new IOException("Receive failed, no response.");
      } else {
        ret = buffer.get();
      }
    }
    return ret;
  }

  /**
   * Blocking statement until it receives next data from the stream.
   * 
   * @return the next received data in the stream. Note that it won't trim the string.
   * @throws IOException The connection was closed or no data arrived in time.
   */
  public String receive(long timeout) throws IOException, InterruptedException {
    if (this.exclusive) {
      return this.receiveInternal(this.exclusiveBuffer, timeout);
    }

    return this.receiveInternal(this.lineBuffer, timeout);
  }

  /**
   * Calls the receive(long) method with the default five second timeout.
   * 
   * @throws IOException
   * @throws InterruptedException
   */
  public String receive() throws IOException, InterruptedException {
    return this.receive(DEFAULT_TIMEOUT);
  }

  /**
   * Starts using exclusive reply buffer. Initializes the calling thread for receive.
   */
  public void startExclusive() {
    // The thread is registered before the flag switches routing, so the first exclusive reply
    // cannot land before this thread's read position exists.
    this.exclusiveBuffer.init();
    this.exclusive = true;
  }

  /**
   * Stops using the exclusive reply buffer and removes the calling thread from the exclusive
   * mailbox.
   */
  public void stopExclusive() {
    this.exclusiveBuffer.finish();
    this.exclusive = false;
  }

  /**
   * Sends a data to the remote. NOTE: does NOT add a line break to the end of the string if it is
   * not ends with one. Please make sure to include a "\r\n" if you want the remote to process it.
   * 
   * @param msg the data to be sent.
   */
  public void send(String msg) {
    // Registers the sender before the data goes out. Otherwise a reply that arrives before the
    // first receive would sit behind the read position set at registration and would never be
    // read.
    this.lineBuffer.init();
    this.adaptor.sendData(msg);
  }

  /**
   * Sends a data prefixed with the "0001#" signature and returns the lines of the response between
   * the "{0001" and "}" lines. NOTE: does NOT add a line break to the end of the string if it is not
   * ends with one. Please make sure to include a "\r\n" if you want the remote to process it.
   * 
   * @param msg the data to be sent
   * @return the response of the remote
   * @throws InterruptedException
   */
  synchronized public String sendAndReceive(String msg, long timeout) throws IOException,
      InterruptedException {
    String ret;
    boolean process;
    // Holding signal keeps the listeners from putting a reply until send has returned.
    synchronized (this.signal) {
      this.send("0001#" + msg);
      ret = "";
      process = false;
    }

    // Lines before "{0001" are dropped. Because of the per-call timeout, the whole exchange can
    // take several timeouts.
    while (true) {
      String line;
      try {
        line = this.receive(timeout);
      } catch (IOException e) {
        this.lineBuffer.finish();
        throw e;
      } catch (InterruptedException e) {
        this.lineBuffer.finish();
        throw e;
      }
      if (process || line.equals("{0001")) {
        if (line.equals("{0001")) {
          process = true;
        } else {
          // Lines "{0001", "a", "b", "}" give "a\r\nb\r\n". The separator is added before the "}"
          // check.
          if (!ret.isEmpty()) {
            ret += "\r\n";
          }

          if (process && line.equals("}")) {
            // Unregisters the thread so its next send starts reading at the then current write
            // index.
            this.lineBuffer.finish();
            break;
          }

          ret += line;
        }
      }
    }
    return ret;
  }
  
  public synchronized String sendAndReceive(String msg) throws IOException, InterruptedException {
    return this.sendAndReceive(msg, DEFAULT_TIMEOUT);
  }

  /**
   * @return false once the connection has been terminated.
   */
  public boolean isWorking() {
    return this.working;
  }

  @Override
  public String toString() {
    boolean isConnected = true;
    if (this.adaptor == null) {
      isConnected = false;
    } else if (this.adaptor instanceof TcpCommAdaptor) {
      InetAddress address = ((TcpCommAdaptor) this.adaptor).getInetAddress();
      if (address != null) {
        int port = -1;
        if (((TcpCommAdaptor) this.adaptor).getPort() > 0) {
          port = ((TcpCommAdaptor) this.adaptor).getPort();
        }

        return (port < 0) ? address.getHostAddress() : address.getHostAddress() + ":" + port;
      } else {
        isConnected = false;
      }
    } else if (this.adaptor instanceof SerialCommAdaptor) {
      String portName = ((SerialCommAdaptor) this.adaptor).getPortName();
      if (portName != null) {
        return portName;
      } else {
        isConnected = false;
      }
    }

    return (isConnected) ? this.adaptor.toString() : "Not connected";
  }

  /**
   * Removes the listeners, clears the lineBuffer and closes the underlying connection.
   */
  @Override
  public void finalize() {
    // Terminated listeners are removed before closeConnection, so TerminatedListener is no longer
    // registered when the connection closes here.
    this.lineBuffer.finalize();
    this.adaptor.removeAllConnectionTerminatedListeners();
    this.adaptor.removeAllDataReceivedListeners();
    this.adaptor.closeConnection();
    synchronized (this.signal) {
      this.signal.notifyAll();
    }
  }

  /**
   * The listener for receiving data from the adaptors.
   */
  private class ReceivedListener implements DataReceivedListener {
    @Override
    public void onDataReceived(String data) throws DataReceivedException {
      // The put and notifyAll happen under signal, the same lock receiveInternal holds from its
      // hasNew check to its wait, so a line cannot slip in between them unnoticed. notifyAll is
      // used because several threads, each with its own read position, may be waiting.
      synchronized (signal) {
        if (exclusive) {
          exclusiveBuffer.put(data);
        } else {
          lineBuffer.put(data);
        }
        signal.notifyAll();
      }
    }
  }

  /**
   * The listener for receiving data from the adaptors in a server setup.
   */
  private class ReceivedServerListener implements DataReceivedListener {
    @Override
    public void onDataReceived(String data) throws DataReceivedException {
      synchronized (signal) {
        if (exclusive) {
          exclusiveBuffer.put(data);
        } else {
          lineBuffer.put(data);
        }
        signal.notifyAll();
      }
    }
  }

  /**
   * The listener for the connection terminated event of the adaptor.
   */
  private class TerminatedListener implements ConnectionTerminatedListener {
    @Override
    public void onConnectionLost(TerminationReason reason) {
      working = false;

      // The connection is closed before waiters are woken, so they see isOpen() false and fail
      // with "no connection" instead of "no response".
      QuasalorSocket.this.finalize();

      synchronized (signal) {
        signal.notifyAll();
      }
    }
  }
}
