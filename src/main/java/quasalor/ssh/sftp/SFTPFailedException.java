/*
 * IOException subtype for generic SFTP failures; SFTPFile's delete, mkdir and renameTo catch it
 * and return false.
 */
package quasalor.ssh.sftp;

import java.io.IOException;

public class SFTPFailedException extends IOException {
	public SFTPFailedException() {
		super();
	}

	public SFTPFailedException(String msg) {
		super(msg);
	}

	public SFTPFailedException(Throwable e) {
		super(e);
	}
}
