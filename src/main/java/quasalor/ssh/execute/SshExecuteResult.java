package quasalor.ssh.execute;

/**
 * The exit status and the output of one command run by SshExecute.
 */
public class SshExecuteResult {
	
	private int exitCode;
	private String output;
	
	public SshExecuteResult(int exitCode, String output) {
		this.exitCode = exitCode;
		this.output = output;
	}
	
	public int getExitCode() {
		return exitCode;
	}
	
	public String getOutput() {
		return output;
	}
}
