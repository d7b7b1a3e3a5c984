/*
 * Opens outgoing connections, plain TCP or SSL, on a pooled worker thread so the caller can bound
 * the wait with a timeout, then wraps the connected socket in a TcpCommAdaptor. It also opens
 * listening sockets, wrapped in a TcpCommServer. Each SSL path builds a fresh SSLContext per call.
 * A single lazily created instance shares one thread pool across all connect calls.
 */
package quasalor.protocol.comm.tcp;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import javax.net.ServerSocketFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import quasalor.protocol.comm.exception.TimedOutException;

/*
 * This class creates TCP or SSL sockets and returns communication adaptor objects.
 */
public class SocketFactory {

	private static SocketFactory instance;

	/**
	 * Pool with no core threads and a hand-off queue, so each submitted connect runs at once on an
	 * idle or newly created thread, which is discarded after one idle second; concurrent connects
	 * never wait behind one another.
	 */
	private ExecutorService executorService = new ThreadPoolExecutor(0,
            Integer.MAX_VALUE, 1, TimeUnit.SECONDS, new SynchronousQueue<Runnable>());

	public static SocketFactory getInstance(){
		if (instance == null){
			instance = new SocketFactory();
		}
		return instance;
	}

	private SocketFactory(){}

	static TrustManager[] trustAllCerts = new TrustManager[] { new X509TrustManager() {
        @Override
		public X509Certificate[] getAcceptedIssuers() {
            return null;
        }
        @Override
		public void checkServerTrusted(X509Certificate[] certs, String authType)
                throws CertificateException { }
        @Override
		public void checkClientTrusted(X509Certificate[] certs, String authType)
                throws CertificateException { }
    } };

	private SSLContext createSslContext() throws IOException {
		try {
			// Initialised with null key and trust managers, so the JSSE defaults apply; any setup
			// failure surfaces to callers as an IOException.
			SSLContext sc = SSLContext.getInstance("SSL");
	        sc.init(null, null, new SecureRandom());
	        return sc;
		} catch (Exception e) {
			throw new IOException(e);
		}
	}

	public TcpCommAdaptor createClientSocket(InetAddress inetAddress, int port, boolean useSSL, long timeOut)
			throws IOException, TimedOutException{
		SocketCreator socketCreator;
		if (useSSL){
			socketCreator = new SslSocketCreator(inetAddress, port);
		}
		else{
			socketCreator = new TcpSocketCreator(inetAddress, port);
		}

		Future<Socket> future = executorService.submit(socketCreator);

		Socket socket = null;

		try {
			// A timeout of zero or below waits for the connect with no limit; for example 3000
			// waits at most three seconds before TimedOutException is thrown.
			if (timeOut > 0){
				socket = future.get(timeOut, TimeUnit.MILLISECONDS);
			}
			else{
				socket = future.get();
			}
		} catch (TimeoutException e) {
			// The connect may still complete later; close that socket once it arrives.
			executorService.submit(new Runnable() {
				@Override
				public void run() {
					try {
						future.get().close();
					} catch (Exception ignored) { }
				}
			});
			throw new TimedOutException(e.getMessage());
		} catch (Exception e) {
			throw new IOException(e);
		}

		return new TcpCommAdaptor(socket);
	}

	/**
	 * Carries the target address and port to the worker thread; each subclass returns the
	 * connected socket from call().
	 */
	private abstract class SocketCreator implements Callable<Socket>{
		protected InetAddress inetAddress;
		protected Integer port;

		public SocketCreator(InetAddress inetAddress, int port){
			this.inetAddress = inetAddress;
			this.port = port;
		}
	}

	private class TcpSocketCreator extends SocketCreator{
		public TcpSocketCreator(InetAddress inetAddress, int port) {
			super(inetAddress, port);
		}
		@Override
		public Socket call() throws Exception {
			return new Socket(this.inetAddress, this.port);
		}
	}

	private class SslSocketCreator extends SocketCreator{
		public SslSocketCreator(InetAddress inetAddress, int port) {
			super(inetAddress, port);
		}
		@Override
		public Socket call() throws Exception {
			SSLSocketFactory sslsocketfactory = createSslContext().getSocketFactory();
			return (SSLSocket) sslsocketfactory.createSocket(this.inetAddress, this.port);
		}
	}

//-----------------------------------------------------------------------------------
// SERVER --->>>
//-----------------------------------------------------------------------------------

	public TcpCommServer createServerSocket(int port, boolean useSSL, int timeOut)
			throws IOException{

		ServerSocket ss;

		if (useSSL){
			ServerSocketFactory ssf = createSslContext().getServerSocketFactory();
			ss = ssf.createServerSocket(port);
		}
		else{
			ss = new ServerSocket(port);
		}

		// Governs accept(): zero blocks indefinitely, while a positive value makes accept throw
		// SocketTimeoutException after that many milliseconds.
		ss.setSoTimeout(timeOut);

		return new TcpCommServer(ss);
	}
}
