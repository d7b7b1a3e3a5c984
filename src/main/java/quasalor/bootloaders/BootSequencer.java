package quasalor.bootloaders;

/**
 * Basic interface for the boot sequencer.
 *  
 */
public interface BootSequencer {
}
