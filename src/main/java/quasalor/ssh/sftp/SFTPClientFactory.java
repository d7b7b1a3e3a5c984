package quasalor.ssh.sftp;

import com.jcraft.jsch.JSchException;

import quasalor.ssh.GenericSshSession;

/**
 * Produces an SFTPClient object.
 * The factory is created either with the host alone, or with the host,
 * username and port.
 */
public class SFTPClientFactory {

	/**
	 * Variable for defining the host to connect to
	 */
	private String host;
	
	/**
	 * Variable for defining the port to connect to
	 */
	private Integer port;
	
	/**
	 * Defines which user will do the SFTP
	 */
	private String user;
	
	/**
	 * Constructors for the class
	 */
	private SFTPClientFactory(String host, String user, Integer port){
		// These values are fixed for the factory's lifetime and reused by every make() call.
		this.host = host;
		this.port = port;
		this.user = user;
	}
	
	/**
	 * Creates an SFTPClient object based on passed/set parameters
	 * @return SFTPClient
	 * @throws JSchException
	 */
	private SFTPClient initSFTPClientInstance() throws JSchException{
		// The host-only constructor is used only when both user and port are null. A null port
		// alone stands for the default port.
		if(port == null && user == null){
			return new SFTPClient(host);
		}else{
			return new SFTPClient(user, host, port != null ? port.intValue() : GenericSshSession.DEFAULT_PORT);
		}
	}
	
	/**
	 * Creates an SFTPClient object
	 * @return SFTPClient
	 * @throws JSchException
	 */
	public SFTPClient make() throws JSchException{
		// Each call builds a new, separate client; nothing is cached.
		return initSFTPClientInstance();
	}
	
	/**
	 * Returns a SFTPClientFactory with specified host
	 * @param host
	 * @return SFTPClientFactory
	 */
	public static SFTPClientFactory createSFTPClientFactory(String host){
		return new SFTPClientFactory(host, null, null);
	}
	
	/**
	 * Returns a SFTPClientFactory with specified host, username and port
	 * @param host
	 * @param user
	 * @param port
	 * @return SFTPClientFactory
	 */
	public static SFTPClientFactory createSFTPClientFactory(String host, String user, Integer port){
		return new SFTPClientFactory(host, user, port);
	}
}
