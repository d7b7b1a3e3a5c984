package quasalor.ssh.scp;

import java.io.IOException;

/**
 * An {@link IOException} that indicates a failed SCP transfer.
 */
public class SCPFailedException extends IOException {
	/**
	 * In SCPClient this is false only for an SCP status 1 reply; protocol errors and status 2
	 * replies are fatal.
	 */
	private boolean isFatal;
	
	/**
	 * Creates a new instance of SCPFailed exception
	 * @param isFatal Indicates whether the transfer is fatally broken.
	 */
	public SCPFailedException(boolean isFatal) {
		super();
		this.isFatal = isFatal;
	}
	
	public SCPFailedException(String msg, boolean isFatal) {
		super(msg);
		this.isFatal = isFatal;
	}

	public SCPFailedException(Throwable e, boolean isFatal) {
		super(e);
		this.isFatal = isFatal;
	}

	public boolean isFatal() {
		return isFatal;
	}
}
