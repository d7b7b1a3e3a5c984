/*
 * Answers a line-based login dialogue on a socket: it reads lines, replies with the user name to a
 * login prompt and the password to a password prompt, and stops at a success or failure line.
 * Credentials from a successful login are kept so the no-argument login can replay them later; a
 * failed login clears them. Connection loss or an interrupt ends the dialogue with an IOException.
 */
package quasalor.upbsw.tcpdaemon.server.remote;

import java.io.IOException;

import quasalor.protocol.common.lw3.QuasalorSocket;

class LoginManager
{
	/**
	 * Prompts and results are matched as prefixes of the lowercased received line, so these
	 * constants must stay lowercase.
	 */
	private static final String LOGIN = "login:";
	private static final String PASSWORD = "password:";
	private static final String SUCCESS = "login successful";
	private static final String FAILURE = "invalid password or username.";

	/**
	 * Set only by a successful login and cleared by a failed one.
	 */
	private String user;
	private String password;

	public LoginManager()
	{
	}

	/**
	 * Replays the credentials of the last successful login on a new dialogue.
	 */
	public boolean login(QuasalorSocket socket) throws IOException
	{
		return login(socket, user, password);
	}

	public boolean login(QuasalorSocket socket, String user, String password) throws IOException
	{
		boolean success = false;
		// Lines matching none of the four prefixes are skipped, so the loop ends only on a success
		// or failure line or an exception.
		while (true)
		{
			String line;
			try
			{
				line = socket.receive();
				if (line == null)
				{
					throw new IOException("Connection closed");
				}
			}
			catch (InterruptedException e)
			{
				throw new IOException("Communication interrupted", e);
			}
			line = line.toLowerCase();
			if (line.startsWith(LOGIN))
			{
				socket.send(user);
				continue;
			}
			if (line.startsWith(PASSWORD))
			{
				socket.send(password);
				continue;
			}
			if (line.startsWith(FAILURE))
			{
				break;
			}
			if (line.startsWith(SUCCESS))
			{
				success = true;
				break;
			}
		}

		// Credentials are kept only after success, so a later failure makes the no-argument login
		// send null values.
		this.user = success ? user : null;
		this.password = success ? password : null;

		return success;
	}
}
