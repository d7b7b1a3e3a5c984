package quasalor.ssh.log;

import com.jcraft.jsch.ChannelExec;
import com.jcraft.jsch.JSchException;

import java.io.IOException;
import java.io.InputStream;

import quasalor.ssh.GenericSshSession;

/**
 * Use the {@link #open()} method to start sending the command!
 * Use the {@link #getInputStream()} method to retrieve the journal.
 * Use the {@link #close()} method to close the connection. 
 */
public class SshLogRetrieval extends GenericSshSession {

	private String 		command;
	private ChannelExec channelExec;
	private InputStream is;
	
	SshLogRetrieval(String host, String command) throws JSchException {
		super(host);
		this.command = command;
	}
	
	SshLogRetrieval(String user, String host, int port, String command) throws JSchException {
		super(user, host, port);
		this.command = command;
	}
	
	@Override
	public void open() throws JSchException {
		super.open();
		
		channelExec = (ChannelExec) session.openChannel("exec");
		channelExec.setCommand(command);
		
		// The stream is taken before connecting, so output sent right away is not lost.
		try {
			is = channelExec.getInputStream();
		} catch (IOException e) {
			throw new JSchException(e.getMessage());
		}		
		channelExec.connect(3000);
	}
	
	@Override
	public void close() {
		// The channel is null when open() never ran or failed before the channel was opened, so
		// then only the session is closed.
		if (channelExec != null) {
			channelExec.disconnect();
		}
		
		super.close();
	}
	
	/**
	 * Returns null until open() has succeeded.
	 */
	public InputStream getInputStream() {
		return is;
	}
}
