package quasalor.ssh.execute;

import com.jcraft.jsch.ChannelExec;
import com.jcraft.jsch.JSchException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;

import quasalor.ssh.GenericSshSession;

public class SshExecute extends GenericSshSession {

	SshExecute(String user, String host, int port) throws JSchException {
		super(user, host, port);
	}
	
	SshExecute(String host) throws JSchException {
		super(host);
	}
	
	/**
	 * Runs one command on a new exec channel, which connects with a 3000 ms timeout, and returns
	 * its exit status with the combined output.
	 */
	public SshExecuteResult sendCommand(String command) throws JSchException {
		ChannelExec channelExec = null;
		
		try {
			// Create the channel
			channelExec = (ChannelExec) session.openChannel("exec");
			
			// Set the command
			channelExec.setCommand(command);
			
			// Set up the streams
			InputStreamReader in = new InputStreamReader(
					channelExec.getInputStream());
			ByteArrayOutputStream errOut = new ByteArrayOutputStream();
			channelExec.setErrStream(errOut);
			// Connect
			channelExec.connect(3000);
			
			// Read the stdout stream
			char[] buffer = new char[10240];
			StringBuilder output = new StringBuilder();
			int len;
			// Reads stdout until the remote side closes it; stderr is collected as it arrives and
			// read afterwards. The one 10240-char buffer is reused for both.
			while ((len = in.read(buffer)) >= 0) 
				output.append(buffer, 0, len);
			
			in.close();
			
			// Read the stderr stream
			InputStreamReader inErr = new InputStreamReader(
					new ByteArrayInputStream(errOut.toByteArray()));
			StringBuilder error = new StringBuilder();
			int len1;
			while ((len1 = inErr.read(buffer)) >= 0) 
				error.append(buffer, 0, len1);

			inErr.close();
			
			// Wait until the channel has closed so that the exit status has arrived
			while (!channelExec.isClosed())
				Thread.yield();
			
			// Disconnect
			channelExec.disconnect();
			
			// Check if we have received an actual error or the command was simply outputting in stderr
			String result = error.toString().trim();
			// If the trimmed stderr text already occurs inside stdout (an empty stderr always
			// does), only stdout is returned. Otherwise stderr comes first, then stdout on a new
			// line when stdout is not empty. Example: stderr "warn" and stdout "ok" give
			// "warn\nok".
			if (output.indexOf(result) >= 0) {
				result = output.toString().trim();
			} else {
				String tmp = output.toString().trim();
				result+= tmp.isEmpty() ? tmp : "\n" + tmp; 
			}
			
			// The exit status is read after disconnect, once the channel has closed.
			return new SshExecuteResult(channelExec.getExitStatus(), result);
		} catch (IOException e) {
			// Only the message of the I/O error is kept in the JSchException.
			throw new JSchException(e.getMessage());
		} finally {
			if (channelExec != null)
				channelExec.disconnect();
		}	
	}	
}
