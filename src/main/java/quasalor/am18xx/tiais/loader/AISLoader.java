/*
 * Declares the byte and string transport that the AIS boot loading code drives: raw writes,
 * fixed-size timed reads and scanning incoming text for expected replies.
 */
package quasalor.am18xx.tiais.loader;

import quasalor.am18xx.tiais.AISEventListener;
import quasalor.am18xx.tiais.AISException;

public interface AISLoader
{
	void writeFxn(byte[] buffer, int index, int size) throws AISException;
	byte[] readFxn(int size, int timeout) throws AISException;
	void writeStringFxn(String str) throws AISException;
	int findSequenceFxn(String sequence, String nk_sequence, int timeout, AISEventListener listener);
}
