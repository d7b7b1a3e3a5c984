package quasalor.ssh.scp;

import com.jcraft.jsch.ChannelExec;
import com.jcraft.jsch.JSchException;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Calendar;

import quasalor.ssh.GenericSshSession;
import quasalor.ssh.TransferProgressListener;
import quasalor.utilities.logger.LwLogger;

/**
 * Lightweight SCP client based on JSCH library.
 * <p>
 * Usage:
 * <ol>
 * <li>Create a new session by using one of the constructors</li> 
 * <li>Use one of the methods to transfer files</li>
 * </ol>
 * The session is automatically opened (and closed at the end) for
 * each of the transfer methods.
 * </p> 
 * <p>
 * The streaming transfer methods can be used with generic streams.
 * Note that the class does not handle the opening/closing of the streams.
 * </p>
 */
public class SCPClient extends GenericSshSession {

	// ACK packet has one byte set to 0, normal termination
	private static final char SCP_ACK_OK= 0;
	// ACK packet has one byte set to 1, error
	private static final char SCP_ACK_ERROR = 1;
	// ACK packet has one byte set to 2, fatal
	private static final char SCP_ACK_FATAL = 2;
	// Premature EOF
	private static final int SCP_ACK_EOF = -1;
	
	private static final String SCP_ERROR_NOT_FOUND = "no such file";
	
	/**
	 * -t makes the remote scp receive and -f makes it send. -p makes it exchange the T time-stamp
	 * message.
	 */
	private static final String SCP_TX_CMD = "scp -p -t %s";
	private static final String SCP_RX_CMD = "scp -p -f %s";
	/**
	 * The mode is always 0644 and the size is in bytes. Example: size 1500 for "dir/a.txt" gives
	 * "C0644 1500 a.txt\n".
	 */
	private static final String SCP_TX_HDR = "C0644 %d %s\n";
	/**
	 * Takes seconds for mtime and atime with zero microseconds. Example: 1500999 ms becomes "T1500
	 * 0 1500 0\n".
	 */
	private static final String SCP_TX_TS = "T%d 0 %d 0\n";
	
	/**
	 * Indices into the processTimeStamps result [mtime ms, 0, atime ms, 0] and the processHeader
	 * result [size, name].
	 */
	private static final int SCP_RX_TS_MODIFIED = 0;
	private static final int SCP_RX_TS_ACCESSED = 2;
	private static final int SCP_RX_HDR_SIZE = 0;
	private static final int SCP_RX_HDR_NAME = 1;

	/**
	 * Constructs a new SCP session for host.
	 * The session is initialized but not opened. 
	 * 
	 * @param host Host name or IP address
	 * @throws JSchException
	 */
	SCPClient(String host) throws JSchException {
		super(host);
	}

	/**
	 * Constructs a new SCP session for user@host with port port.
	 * The session is initialized but not opened. 
	 * 
	 * @param user Username
	 * @param host Host name or IP address
	 * @param port Port number
	 * @throws JSchException
	 */
	SCPClient(String user, String host, int port) throws JSchException {
		super(user, host, port);
	}

	
	/**
	 * No-op because every transfer opens and closes the session itself through super.
	 */
	@Override
	public void open() throws JSchException {
		// Do nothing
	}
	
	@Override
	public void close() {
		// Do nothing
	}
	
	private static String quoteArgument(String arg) {
		// Single-quote the argument so the remote shell passes it verbatim
		return "'" + arg.replace("'", "'\\''") + "'";
	}
	
	private byte[] generateHeader(String fileName, long fileSize) {
		// Only the part after the last '/' goes into the header; the full remote path is passed in
		// the command.
		int index = fileName.lastIndexOf('/');
		if (index >= 0) {
			fileName = fileName.substring(index + 1);
		}		
		
		return String.format(SCP_TX_HDR, fileSize, fileName).getBytes();
	}
	
	private byte[] generateTimeStamps(long lastModified, long lastAccessed) {
		return String.format(SCP_TX_TS, lastModified / 1000,
				lastAccessed / 1000).getBytes();
	}
	
	/**
	 * The name is "?" and both times are now. length must equal the number of bytes src yields,
	 * because it is sent as the header size.
	 */
	public void upload(
			InputStream src, String dstFile, 
			long length, TransferProgressListener listener) throws IOException, JSchException {
		try {
			long now = Calendar.getInstance().getTimeInMillis();

			SCPFileProperties props = new SCPFileProperties("?", length, now, now);
			upload(src, dstFile, props, listener);
		} catch (IOException e) {
			LwLogger.logError("Error during scp file upload!");
			throw e;
		}
	}

	public void upload(
			String srcFile, String dstFile, TransferProgressListener listener) 
					throws SCPFailedException, FileNotFoundException, IOException, JSchException {
		File file = new File(srcFile);
		FileInputStream fis = new FileInputStream(file);
		
		long now = Calendar.getInstance().getTimeInMillis();
		// The modification time comes from the local file and the access time is now.
		SCPFileProperties props = new SCPFileProperties(
				srcFile, file.length(), file.lastModified(), now);
		
		try {
			upload(fis, dstFile, props, listener);
		} finally {
			fis.close();
		}
	}
	
	private void upload(
			InputStream src, 
			String dstFile, 
			SCPFileProperties props, TransferProgressListener listener)
					throws SCPFailedException, IOException, JSchException {
		// Passed to transferEnded in the finally block; it becomes true only after the final ACK.
		boolean success = false;
		
		if (listener != null) {
			listener.transferStarted(TransferProgressListener.TransferType.UPLOAD,
					props.getName(), dstFile, props.getSize());
		}		
		
		ChannelExec exec = null;
		OutputStream out = null;
		InputStream in = null;
		
		try {
			super.open();

			exec = (ChannelExec) session.openChannel("exec");
			// The remote path is quoted before it is put into the shell command.
			exec.setCommand(String.format(SCP_TX_CMD, quoteArgument(dstFile)));
			out = exec.getOutputStream();
			in = exec.getInputStream();
			exec.connect();
			
			// SCP protocol goes as follows:
			// 1. send time stamps
			// 2. wait for an ACK
			// 3. send file header (mode, size, name)
			// 4. wait for an ACK
			// 5. send file contents
			// 6. wait for an ACK
			// 
			// All the messages are terminated by \n, ACK messages have
			// one byte set to 0 (NORMAL termination), 1 (error) or 2 (fatal)
			// Error messages follow afterwards.			
			
			if (checkAck(in) != SCP_ACK_OK)
				throw new SCPFailedException("Unknown error!", true);		
						
			// Send timestamps
			out.write(generateTimeStamps(props.getLastModified(), props.getLastAccessed()));
			out.flush();
			if (checkAck(in) != SCP_ACK_OK)
				throw new SCPFailedException("Unknown error!", true);

			// Send header
			out.write(generateHeader(dstFile, props.getSize()));
			out.flush();
			if (checkAck(in) != SCP_ACK_OK)
				throw new SCPFailedException("Unknown error!", true);
			
			// Send file
			long completed = 0L;
			byte[] buffer = new byte[10240];
			int read;
			while (true) {
				read = src.read(buffer, 0, buffer.length);			
				if (read < 0) {
					// End of file
					break;
				}
				
				out.write(buffer, 0, read);
				out.flush();
				
				completed += read;
				
				if (listener != null) {
					listener.transferUpdated(read,
							completed, props.getSize());
				}						
			}
			
			// send '\0' to indicate NORMAL end of file
			out.write(SCP_ACK_OK);
			out.flush();
			if (checkAck(in) != SCP_ACK_OK)
				throw new SCPFailedException("Unknown error!", true);

			super.close();
			success = true;
		} finally {
			// Runs on every outcome: the streams, channel and session are closed and the listener
			// always gets transferEnded.
			if (in != null)
				in.close();
			if (out != null)
				out.close();
			if (exec != null) 
				exec.disconnect();
			
			if (listener != null) {
				listener.transferEnded(success);
			}
			
			super.close();
		}		
	}
	
	/**
	 * Expects "T<mtime> 0 <atime> 0" in seconds. Each of the four fields is multiplied by 1000.
	 * Example: "T1500 0 1600 0" gives [1500000, 0, 1600000, 0]. An empty line makes charAt throw.
	 */
	private long[] processTimeStamps(String timeStamps) throws SCPFailedException, IOException  {
		// Check if there are time stamps or this is an ACK packet
		if (timeStamps.charAt(0) != 'T' && checkAck(timeStamps) != SCP_ACK_OK)  
			throw new SCPFailedException("Unknown error!", true);
		
		// Split the string and extract the last modified and last accessed
		String[] s = timeStamps.substring(1).split(" ");
		if (s.length != 4)
			throw new 
				SCPFailedException("SCP protocol error: invalid time stamps", true);
		
		long[] ts = new long[s.length];
		try {
			for (int i = 0; i < ts.length; i++) {
				ts[i] = Long.parseLong(s[i]) * 1000;
	}
		} catch (NumberFormatException e) {
			throw new 
				SCPFailedException("SCP protocol error: invalid time stamps", true);
		}
		return ts;
	}
	
	/**
	 * Expects "C<mode> <size> <name>". substring(6) skips 'C', the four mode digits and the space.
	 * The rest must split into exactly size and name, so a name containing a space is rejected.
	 * The mode is not checked. Example: "C0644 1500 a.txt" gives ["1500", "a.txt"].
	 */
	private String[] processHeader(String header) throws SCPFailedException {
		if (!header.startsWith("C"))
			throw new SCPFailedException("SCP protocol error: header missing", true);
		
		String[] s = header.substring(6).split(" ");		
		if (s.length != 2)
			throw new SCPFailedException("SCP protocol error: invalid header", true);
		try {
			Long.parseLong(s[0]);
		} catch (NumberFormatException e) {
			throw new SCPFailedException("SCP protocol error: invalid header", true);
	}
		return s;
	}
	
	/**
	 * The stream variant reports "?" as the destination and sets no file time.
	 */
	public SCPFileProperties download(String srcFile, OutputStream dst,
			TransferProgressListener listener)
					throws SCPFailedException, FileNotFoundException, IOException, JSchException {
		return download(srcFile, dst, "?", listener);
	}

	/**
	 * Creates or overwrites the local file, then sets its modification time from the remote T
	 * message.
	 */
	public SCPFileProperties download(String srcFile, String dstFile,
			TransferProgressListener listener)
					throws SCPFailedException, FileNotFoundException, IOException, JSchException {
		FileOutputStream fos = new FileOutputStream(dstFile);
		SCPFileProperties props;
		try {
			props = download(srcFile, fos, dstFile,
					listener);
		} finally {
			fos.close();
		}
		
		// Set the last modified time to all downloaded file
		File file = new File(dstFile);
		file.setLastModified(props.getLastModified());

		return props;
	}		
	
	private SCPFileProperties download(String srcFile,
			OutputStream dst, String dstFile,
			TransferProgressListener listener) 
					throws SCPFailedException, FileNotFoundException, IOException, JSchException {
		boolean success = false;
		
		ChannelExec exec = null;
		OutputStream out = null;
		InputStream in = null;		

		try {
			super.open();
		
			exec = (ChannelExec) session.openChannel("exec");
			exec.setCommand(String.format(SCP_RX_CMD, quoteArgument(srcFile)));
			out = exec.getOutputStream();
			in = exec.getInputStream();
			exec.connect();
			
			// SCP protocol goes as follows:
			// 1. send char '\0' (NORMAL termination without error)
			// 2. receive time stamps (T message)
			// 3. send back '\0'
			// 4. receive file header (C message)
			// 5. send '\0'
			// 6. receive file contents and check for SCP error flag
			// 7. send '\0'
			//
			// All the messages are terminated by \n, ACK messages have
			// one byte set to 0 (NORMAL termination), 1 (error) or 2 (fatal)
			// Error messages follow afterwards.
			
			// Send ACK '\0'
			out.write(0);
			out.flush();

			// Read time stamps
			long[] timeStamps = processTimeStamps(readLine(in));
			
			// Send ACK '\0'
			out.write(0);
			out.flush();
			
			// Read file header
			String[] header = processHeader(readLine(in));
			
			// Send ACK '\0'
			out.write(0);
			out.flush();
			
			// Exactly total bytes are read, so the status byte that follows the data stays unread
			// for checkAck.
			long total = Long.parseLong(header[SCP_RX_HDR_SIZE]);
			long completed = 0;
			// Notify client that the transfer has started
			if (listener != null) {
				listener.transferStarted(TransferProgressListener.TransferType.DOWNLOAD,
						srcFile, dstFile, total);
			}
			
			byte[] buffer = new byte[10240];			
			int read;
			while (completed < total) {
				// The read size never exceeds 10240, so the int cast cannot overflow. Example: a
				// total of 25000 is read as 10240, 10240 and 4520.
				int target = (int) (total - completed < buffer.length ? total
						- completed : buffer.length);				
				read = in.read(buffer, 0, target);			
				if (read < 0) {
					// Premature EOF.
					throw new SCPFailedException(
							"SCP protocol error: premature end of file", true);
				}
			
				dst.write(buffer, 0, read);
				dst.flush();
				
				completed += read;
				
				if (listener != null) {
					listener.transferUpdated(read, completed, total);
				}
			}		
			
			// Check the ACK
			if (checkAck(in) != SCP_ACK_OK) {
				throw new SCPFailedException("Unknown error!", true);
			}		
				
			// Send ACK '\0'
			out.write(0);
			out.flush();
			
			success = true;
			// The returned times are in milliseconds.
			return new SCPFileProperties(
					header[SCP_RX_HDR_NAME],
					Long.parseLong(header[SCP_RX_HDR_SIZE]),
					timeStamps[SCP_RX_TS_MODIFIED],
					timeStamps[SCP_RX_TS_ACCESSED]);
		} finally {
			if (in != null)
			in.close();
			if (out != null)
			out.close();
			if (exec != null) 
			exec.disconnect();
			
			if (listener != null) {
			listener.transferEnded(success);
			}
			super.close();
		}		
	}
	
	/**
	 * Reads a string terminated by newline.
	 * @param in
	 * @return String without the trailing newline character
	 * @throws IOException
	 */
	private String readLine(InputStream in) throws IOException {
		// Reads one byte at a time so nothing after the newline is consumed. Each byte is cast to
		// a char, so only single-byte text comes out unchanged. At end of stream it returns what
		// was read so far, possibly empty.
		StringBuilder sb = new StringBuilder();
		int c = in.read();
		while (c != '\n' && c != -1) {
			sb.append((char) c);
		    c = in.read();
		}
		return sb.toString();
	}

	
	/**
	 * Processes an ACK packet
	 * @param line acknowledgment packet (string)
	 * @return one of SCP_ACK_* constants.
	 * @throws IOException when the SCP error occurs
	 */
	private int checkAck(String line) throws IOException {
		char ack = line.charAt(0); 				
		if (ack == SCP_ACK_OK || ack == SCP_ACK_EOF)
			return ack;		
				
		if (ack == SCP_ACK_ERROR || ack == SCP_ACK_FATAL) {					
			String msg = line.substring(1);
			// The not-found text is matched case-insensitively against the whole line. Otherwise
			// status 1 gives a non-fatal and status 2 a fatal SCPFailedException.
			if (line.toLowerCase().contains(SCP_ERROR_NOT_FOUND)) {
				throw new FileNotFoundException(msg);
			} else {
				if (ack == SCP_ACK_ERROR)
					throw new SCPFailedException(msg, false);
				if (ack == SCP_ACK_FATAL)
					throw new SCPFailedException(msg, true);
			}
		}
		return ack;
	}
	
	/**
	 * Reads from in up to the new line character, parses the input
	 * as an ACK packet and returns its type.
	 * @param in
	 * @return one of SCP_ACK_* constants
	 * @throws IOException when SCP error occurs
	 */
	private int checkAck(InputStream in) throws IOException {
		// Reads one status byte. For 1 or 2 the rest of the line is read as the error message.
		int ack = in.read();
		if (ack == SCP_ACK_OK || ack == SCP_ACK_EOF)
			return ack;
		
		if (ack == SCP_ACK_ERROR || ack == SCP_ACK_FATAL)
			return checkAck(((char) ack) + readLine(in));
		
		// Any other byte is returned unchanged, and callers treat every non-zero result as
		// failure.
		return ack;
	}	
}
