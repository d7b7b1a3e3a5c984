/*
 * Wraps a listening socket so each accepted connection comes back as a TcpCommAdaptor; the timeout
 * set by SocketFactory governs accept.
 */
package quasalor.protocol.comm.tcp;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.SocketTimeoutException;

public class TcpCommServer {

	private ServerSocket server;

	protected TcpCommServer(ServerSocket server) throws IOException{
		this.server = server;
	}

	public TcpCommAdaptor accept() throws IOException, SocketTimeoutException{
		return new TcpCommAdaptor(this.server.accept());
	}

	public void close() throws IOException{
		server.close();
	}
}
