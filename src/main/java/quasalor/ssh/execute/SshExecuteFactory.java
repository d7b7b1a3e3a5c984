package quasalor.ssh.execute;

import com.jcraft.jsch.JSchException;

import quasalor.ssh.GenericSshSession;

/**
 * Keeps the connection settings and builds a new SshExecute on every make() call.
 */
public class SshExecuteFactory {
	
	private String host;
	private Integer port;
	private String user;
	
	private SshExecuteFactory(String host, String user, Integer port) {
		this.host = host;
		this.port = port;
		this.user = user;
	}
	
	private SshExecute initSshExecuteInstance() throws JSchException {
		// The host-only constructor is used only when both user and port are null. A null port
		// alone stands for the default port.
		if (port == null && user == null) {
			return new SshExecute(host);
		} else {
			return new SshExecute(user, host, port != null ? port : GenericSshSession.DEFAULT_PORT);
		}
	}
	
	public SshExecute make() throws JSchException {
		return initSshExecuteInstance();
	}
	
	public static SshExecuteFactory createSshExecuteFactory(String host) {
		return new SshExecuteFactory(host, null, null);
	}
	
	public static SshExecuteFactory createSshExecuteFactory(String host, String user, Integer port) {
		return new SshExecuteFactory(host, user, port);
	}
}
