package quasalor.bootloaders;

import java.io.FileNotFoundException;

/**
 * The bootloader start interface.
 * It should implement the start() function, that may not return until the upgrade is finished.
 *
 */
public interface Bootloader {
	/* Function to start the upgrade */
	public int start(boolean createLogFiles) throws Exception;
	
	/**
	 * Method for processing the arguments came from the command line.
	 * If you run into an invalid argument, throw an exception with explanation message
	 * @param args - The arguments came from the command line
	 * @throws IllegalArgumentException
	 * @throws FileNotFoundException
	 */
	public void processArguments(String[] args) throws IllegalArgumentException, FileNotFoundException;

	
	/**
	 * Get the boot sequencer object that the BULoader should use.
	 * The kind of possible objects are based on the framework's interface.
	 */
	public BootSequencer getSequencer();
}
