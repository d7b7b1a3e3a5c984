package quasalor.ssh;

import com.jcraft.jsch.JSch;
import com.jcraft.jsch.JSchException;
import com.jcraft.jsch.Session;

import java.io.File;

/**
 * An SSH connection to user@host:port that logs in with the private keys found in ~/.ssh.
 * Each open() makes and connects a new jsch Session, so the object can be opened again after
 * close(). close() may be called any number of times.
 */
public class GenericSshSession {
	/**
	 * Used by the host-only constructor: the board's service is restarted with systemctl and its
	 * files are written under /usr/share, which needs root.
	 */
	private static final String DEFAULT_USER = "root";
	public static final int DEFAULT_PORT = 22;
	
	private static final String[] KEY_FILES = { "id_rsa", "id_ecdsa", "id_ed25519", "id_dsa" };
	
	private JSch jsch;
	private String user;
	private String host;
	private int port;
	
	/**
	 * Null until open() runs and again after close().
	 */
	protected Session session;
	
	public GenericSshSession(String host) throws JSchException {
		this(DEFAULT_USER, host, DEFAULT_PORT);
	}
	
	public GenericSshSession(String user, String host, int port) throws JSchException {
		this.user = user;
		this.host = host;
		this.port = port;
		
		jsch = new JSch();
		File sshDir = new File(System.getProperty("user.home"), ".ssh");
		for (String name : KEY_FILES) {
			File key = new File(sshDir, name);
			if (key.isFile()) {
				jsch.addIdentity(key.getPath());
			}
		}
	}
	
	/**
	 * Connects a new session. Host keys are not checked, since the boards are found on the
	 * network and there is nobody to confirm an unknown key.
	 */
	public void open() throws JSchException {
		session = jsch.getSession(user, host, port);
		session.setConfig("StrictHostKeyChecking", "no");
		session.setConfig("PreferredAuthentications", "publickey");
		session.connect();
	}
	
	public void close() {
		if (session != null) {
			session.disconnect();
			session = null;
		}
	}
}
