package quasalor.ssh.scp;

import com.jcraft.jsch.JSchException;

import quasalor.ssh.GenericSshSession;

/**
 * Keeps the connection settings and builds a new SCPClient on every make() call.
 */
public class SCPClientFactory {
	private String host;
	private Integer port;
	private String user;
	
	private SCPClientFactory(String host, String user, Integer port) {
		this.host = host;
		this.port = port;
		this.user = user;
	}
	
	private SCPClient initSCPClientInstance() throws JSchException {
		// The host-only constructor is used only when both user and port are null. A null port
		// alone stands for the default port.
		if (port == null && user == null) {
			return new SCPClient(host);
		} else {
			return new SCPClient(user, host, port != null ? port : GenericSshSession.DEFAULT_PORT);
		}
	}
	
	public SCPClient make() throws JSchException {
		return initSCPClientInstance();
	}
	
	public static SCPClientFactory createSCPClientFactory(String host) {
		return new SCPClientFactory(host, null, null);
	}
	
	public static SCPClientFactory createSCPClientFactory(String host, String user, Integer port) {
		return new SCPClientFactory(host, user, port);
	}
}
