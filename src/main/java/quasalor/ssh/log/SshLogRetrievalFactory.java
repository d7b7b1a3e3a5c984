/*
 * Builds a remote journalctl command from optional filters and wraps it in a new SshLogRetrieval
 * for the stored host, user and port. Each make overload passes its filters to generateCommand,
 * which resets the shared writer, appends the base command and then each non-null filter in a
 * fixed order, and returns the text. initSshLogRetrievalInstance then chooses the SshLogRetrieval
 * constructor from which connection settings are null.
 */
package quasalor.ssh.log;

import com.jcraft.jsch.JSchException;

import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Date;

import quasalor.ssh.GenericSshSession;

public class SshLogRetrievalFactory {
	private static final String COMMAND_JOURNALCTL = "journalctl -r";
	private static final String ARGUMENT_NUMBER_OF_LINES = "--lines=";
	private static final String ARGUMENT_UNIT = "--unit=";
	private static final String ARGUMENT_SINCE = "--since=";
	private static final String ARGUMENT_UNTIL = "--until="; 
	private static final String ARGUMENT_FULL = "--full";
	private static final String ARGUMENT_THIS_BOOT = "--this-boot";
	
	/**
	 * The pattern uses a 24-hour clock, and the formatters built from it use the JVM's default
	 * time zone because none is set on them.
	 */
	private static final String DATE_FORMAT = "yyyy-MM-dd HH:mm:ss";
	
	private String host;
	private Integer port;
	private String user;
	
	/**
	 * Scratch buffer shared by every append helper; it holds the command only during one
	 * generateCommand call, which replaces it at the start.
	 */
	StringWriter generatedCommand;
	
	private SshLogRetrievalFactory(String host, String user, Integer port) {
		this.host = host;
		this.port = port;
		this.user = user;
	}
	
	private void initNewStringWriter() {
		this.generatedCommand = new StringWriter();
	}
	
	private void appendTheCommand() {
		generatedCommand.append(COMMAND_JOURNALCTL);
	}
	
	private void appendNumberOfLines(Integer numberOfLines) {
	}
	
	private void appendUnit(String unitName) {
		// Single-quote the unit name so the remote shell passes it verbatim
		generatedCommand.append(" " + ARGUMENT_UNIT + "'" + unitName.replace("'", "'\\''") + "'");
	}
	
	/**
	 * A new SimpleDateFormat is made per call because that class is not thread-safe. The value is
	 * wrapped in double quotes because it contains a space between date and time, which would
	 * otherwise split it into two shell arguments.
	 */
	private void appendSince(Date since) {
		SimpleDateFormat dateFormatter = new SimpleDateFormat(DATE_FORMAT);
		String formattedDate = dateFormatter.format(since);
		generatedCommand.append(" " + ARGUMENT_SINCE + "\""+ formattedDate + "\"");
	}
	
	private void appendUntil(Date until) {
		SimpleDateFormat dateFormatter = new SimpleDateFormat(DATE_FORMAT);
		String formattedDate = dateFormatter.format(until);
		generatedCommand.append(" " + ARGUMENT_UNTIL + "\"" + formattedDate + "\"");
	}
	
	private void appendFull() {
		generatedCommand.append(" " + ARGUMENT_FULL);
	}
	
	private void appendThisBootOnly() {
		generatedCommand.append(" " + ARGUMENT_THIS_BOOT);
	}
	
	private SshLogRetrieval initSshLogRetrievalInstance(String command) throws JSchException {
		
		SshLogRetrieval sshLogRetrieval = null;
		
		// The host-only constructor is used only when both user and port are null. A null port
		// alone stands for the default port.
		if (port == null && user == null) {
			sshLogRetrieval = new SshLogRetrieval(host, command);
		} else {
			sshLogRetrieval = new SshLogRetrieval(user, host, port != null ? port : GenericSshSession.DEFAULT_PORT,
					command);
		}
		
		return sshLogRetrieval;
	}

	/**
	 * Synchronized because all append helpers write to the one generatedCommand field, so two
	 * concurrent calls would mix their text. For example, unitName "sshd" with thisBootOnly true
	 * and the rest null yields journalctl -r --unit='sshd' --this-boot.
	 */
	private synchronized String generateCommand(Integer numberOfLines,
			String unitName, Date since, Date until, Boolean thisBootOnly) {
		initNewStringWriter();
		
		appendTheCommand();
		
		if (numberOfLines != null) {
			appendNumberOfLines(numberOfLines);
		}
		
		if (unitName != null) {
			appendUnit(unitName);
		}
		
		if (since != null) {
			appendSince(since);
		}
		
		if (until != null) {
			appendUntil(until);
		}
		
		// The null check comes first because comparing a null Boolean with true unboxes it and
		// would throw; null is therefore treated like false.
		if (thisBootOnly != null && thisBootOnly == true) {
			appendThisBootOnly();
		}
		
		return generatedCommand.toString();
	}

	/**
	 * The make overloads differ only in which filters they forward; the others are passed as null
	 * and so add nothing to the command.
	 */
	public SshLogRetrieval make(Integer numberOfLines, Boolean thisBoot) throws JSchException {
		String command = generateCommand(numberOfLines, null, null, null, thisBoot);
		return initSshLogRetrievalInstance(command);
	}
	
	public SshLogRetrieval make(Integer numberOfLines, String unitName, Boolean thisBoot) throws JSchException {
		String command = generateCommand(numberOfLines, unitName, null, null, thisBoot);
		return initSshLogRetrievalInstance(command);
	}
	
	public SshLogRetrieval make(Integer numberOfLines, Date since, Boolean thisBoot) throws JSchException {
		String command = generateCommand(numberOfLines, null, since, null, thisBoot);
		return initSshLogRetrievalInstance(command);
	}
	
	public SshLogRetrieval make(Integer numberOfLines, Date since, Date until, Boolean thisBoot) throws JSchException {
		String command = generateCommand(numberOfLines, null, since, until, thisBoot);
		return initSshLogRetrievalInstance(command);
	}
	
	public SshLogRetrieval make(Integer numberOfLines, String unitName, Date since, Boolean thisBoot) throws JSchException {
		String command = generateCommand(numberOfLines, unitName, since, null, thisBoot);
		return initSshLogRetrievalInstance(command);
	}
	
	public SshLogRetrieval make(Integer numberOfLines, String unitName, Date since, Date until, Boolean thisBoot) throws JSchException {
		String command = generateCommand(numberOfLines, unitName, since, until, thisBoot);
		return initSshLogRetrievalInstance(command);
	}
	
	/**
	 * Leaving user and port null here makes initSshLogRetrievalInstance use the host-only
	 * constructor.
	 */
	public static SshLogRetrievalFactory createShhLogRetrievalFactory(String host) {
		return new SshLogRetrievalFactory(host, null, null);
	}
	
	public static SshLogRetrievalFactory createShhLogRetrievalFactory(String host, String user, Integer port) {
		return new SshLogRetrievalFactory(host, user, port);
	}
}
