/*
 * Boots a target CPU over a byte link and then drives its loader to write an image to SPI flash.
 * boot() waits for BOOTME, runs start-word and ping syncs, checks the magic word, then walks the
 * AIS command stream: each opcode is synced first, then its payload bytes are forwarded through
 * the shared AISLoader. After the stream's DONE it sends START and a boot command. eraseFlash()
 * and transferImage() follow in that order, reporting progress through the UserInterface. sigSize
 * is set in the constructor and may be changed by a secure key load while boot runs.
 */
package quasalor.am18xx.tiais;

import quasalor.am18xx.tiais.loader.AISLoader;
import quasalor.upbuserinterface.UserInterface;

public class AISParser {
	/**
	 * Timeout passed to readFxn and to the shorter findSequenceFxn waits.
	 */
	private static final int TIMEOUT = 500;
	private static final int posN = 2;
	
	/**
	 * Bytes per write when streaming an image in transferImage; 300 bytes go out as 128, 128 and
	 * 44.
	 */
	private static final int BLOCKSIZE = 128;
	// Total block count reported while the flash is being erased
	private static final int ERASE_BLOCK_COUNT = 126;
	
	protected int hostType;
	protected int secureType;
	/**
	 * Signature length in bytes sent after signed commands in secure mode; a custom secure key
	 * load can change it while boot runs.
	 */
	protected int sigSize;
	
	protected AISLoader loader;
    protected UserInterface ui;

	public AISParser(int hostType, int secureType, AISLoader loader, UserInterface ui) {
		this.hostType = hostType;
		this.secureType = secureType;
		this.loader = loader;
		this.ui = ui;
		
		// Custom secure type starts with 128-byte signatures; generic and any other type use 32.
		switch (secureType) {
			case AISConstants.SECURETYPE_CUSTOM:
				sigSize = 0x80;
				break;
			case AISConstants.SECURETYPE_GENERIC:
				sigSize = 0x20;
				break;
			default:
				sigSize = 0x20;
				break;
		}
	}
	
	/**
	 * Returns 0 on success and 1 on any failure, with the reason shown through ui. ptr walks the
	 * ais buffer; each command's words are read little-endian at ptr and forwarded with writeFxn
	 * before ptr moves past them.
	 */
	public int boot(byte[] ais, int ubl_command) {
		int ptr = 0;
		int retval = 0;

		// Wait for "BOOTME" sequence
		ui.showAndLogMessage(0, "AISParser: Waiting for BOOTME...", null);
		// Every stage below assumes the target has just printed BOOTME, so nothing is sent before
		// it.
		if (loader.findSequenceFxn("BOOTME \0", null, 1000, null) != 0) {
			ui.showAndLogMessage(-2, "AISParser: Booting CPU failed.", "BOOTME sequence was not received.");
			return 1;
		}
		
		// Application Load Mode Entry Sequence
		if (StartWordSync() != 0)
			return 1;
		
		// Higher Level Processor Data Width Detection Sequence
		if (PingOpcodeSync() != 0)
			return 1;
		
		// Magic word
		ui.showAndLogMessage(0, "AISParser: Reading magic word.", null);
		try {
			// A buffer shorter than 4 bytes makes bitsToInt throw, which is reported as a read
			// failure rather than a wrong magic word.
			int magicword = bitsToInt(ais, ptr);
			ptr += 4;
			if (magicword != AISConstants.MAGICNUMBER) {
				ui.showAndLogMessage(-2, "AISParser: Wrong magic word read.",
					String.format("0x%08X != 0x%08X", magicword, AISConstants.MAGICNUMBER));
				return 1;
			}
		} catch (ArrayIndexOutOfBoundsException ex) {
			ui.showAndLogMessage(-2, "AISParser: Reading magic word failed.", null);
			return 1;
		}
		
		// Process commands
		boolean secureMode = false;
		boolean close = false;
		try {
			// Loops until a JUMP_CLOSE command or an error sets close; running off the end of ais
			// throws ArrayIndexOutOfBoundsException, caught below as end of file.
			while (!close) {
				int command = bitsToInt(ais, ptr);
				ptr += 4;
				
				ui.showAndLogMessage(0, String.format("AISParser: Processing command 0x%08X", command), null);
				
				// Opcode Sync
				if (OpcodeSync(command) != 0)
					return 1;
				
				// A secure-only opcode outside secure mode, STARTOVER or an unknown opcode sets
				// retval to 1 and close, so the loop exits and boot returns 1 without waiting for
				// DONE.
				switch (command) {
					case AISConstants.OPCODE_SECTION_LOAD:
					case AISConstants.OPCODE_CMPSECTION_LOAD:
					{
						ui.showAndLogMessage(0, "AISParser: Loading section...", null);
						
						// The 8-byte header is address then size; both are read only for logging
						// and padding, while the raw header bytes are forwarded unchanged.
						int address = bitsToInt(ais, ptr);
						int size = bitsToInt(ais, ptr + 4);
						loader.writeFxn(ais, ptr, 8);
						ptr += 8;
					
						if ((size & 3) != 0)
							size += 4 - (size & 3);
						// The size was just rounded up to a multiple of 4, so ptr stays word
						// aligned; a size of 5 becomes 5 + (4 - 1) = 8.
						loader.writeFxn(ais, ptr, size);
						ptr += size;
						ui.showAndLogMessage(0, String.format("AISParser: Loaded %d-byte section to address 0x%08X.", size, address), null);
						break;
					}
					case AISConstants.OPCODE_SECTION_FILL:
					{
						ui.showAndLogMessage(0, "AISParser: Filling section...", null);
						
						int address = bitsToInt(ais, ptr);
						int size = bitsToInt(ais, ptr + 4);
						// The fill pattern sits at offset 12, after address, size and one more
						// word; only the 16-byte header is sent, and the target does the filling.
						int data = bitsToInt(ais, ptr + 12);
						loader.writeFxn(ais, ptr, 16);
						ptr += 16;
						ui.showAndLogMessage(0, String.format("AISParser: Filled %d-byte section to address 0x%08X with pattern 0x%08X.", size, address, data), null);
						break;
					}
					case AISConstants.OPCODE_FUNCTIONEXEC:
					{
						ui.showAndLogMessage(0, "AISParser: Executing function...", null);
						
						int size = bitsToInt(ais, ptr);
						loader.writeFxn(ais, ptr, 4);
						ptr += 4;
						
						// Only the bits from bit 14 upward give the argument byte count: a word of
						// 0x00020005 gives 0x20000 >> 14 = 8 bytes.
						size = (size & ~0x00003fff) >> 14;
						loader.writeFxn(ais, ptr, size);
						ptr += size;
						
						if (secureMode) {
							ui.showAndLogMessage(0, "AISParser: Sending signature.", null);
							loader.writeFxn(ais, ptr, sigSize);
							ptr += sigSize;
						}
						
						break;
					}
					case AISConstants.OPCODE_ENABLECRC:
						ui.showAndLogMessage(0, "AISParser: CRC enabled.", null);
						break;
					case AISConstants.OPCODE_DISABLECRC:
						ui.showAndLogMessage(0, "AISParser: CRC disabled.", null);
						break;
					case AISConstants.OPCODE_REQUESTCRC:
					{
						ui.showAndLogMessage(0, "AISParser: Requesting CRC...", null);
						// The stream holds the expected CRC followed by a seek word; the target
						// sends its own CRC back as 4 little-endian bytes.
						int value = bitsToInt(ais, ptr);
						ptr += 4;
						int cpu_value = bitsToInt(loader.readFxn(4, TIMEOUT), 0);
						if (value == cpu_value) {
							ui.showAndLogMessage(0, "AISParser: CRC passed.", null);
							// On a match the seek word is skipped unused.
							ptr += 4;
						}
						else {
							ui.showAndLogMessage(0, "AISParser: CRC failed. Sending STARTOVER...",
								String.format("0x%08X != 0x%08X", value, cpu_value));
							if (OpcodeSync(AISConstants.OPCODE_START_OVER) == 0) {
								// The seek is a signed int added to ptr, so a negative value moves
								// ptr back to earlier commands, which are then sent again.
								int size = bitsToInt(ais, ptr);
								ptr += 4;
								ptr += size;
								ui.showAndLogMessage(0, String.format("AISParser: %d-byte seek applied.", size), null);
							}
							else {
								ui.showAndLogMessage(-2, "AISParser: Opcode Sync failed.", null);
								return 1;
							}	
						}
						break;
					}
					case AISConstants.OPCODE_SEQREADENABLE:
						ui.showAndLogMessage(0, "AISParser: No slave memory present. Sequental Read Enable has no effect.", null);
						break;
					case AISConstants.OPCODE_SET:
					{
						ui.showAndLogMessage(0, "AISParser: Loading boot table...", null);

						// The boot-table command carries a fixed 20-byte body.
						loader.writeFxn(ais, ptr, 20);
						ptr += 20;
						
						if (secureMode) {
							ui.showAndLogMessage(0, "AISParser: Sending signature.", null);
							loader.writeFxn(ais, ptr, sigSize);
							ptr += sigSize;
						}
						
						break;
					}
					case AISConstants.OPCODE_READWAIT:
					{
						ui.showAndLogMessage(0, "AISParser: Performing read-wait...", null);
						
						// Read-wait carries a fixed 12-byte body.
						loader.writeFxn(ais, ptr, 12);
						ptr += 12;
						
						if (secureMode) {
							ui.showAndLogMessage(0, "AISParser: Sending signature.", null);
							loader.writeFxn(ais, ptr, sigSize);
							ptr += sigSize;
						}
						
						break;
					}
					case AISConstants.OPCODE_JUMP:
					{
						ui.showAndLogMessage(0, "AISParser: Performing jump...", null);

						int address = bitsToInt(ais, ptr);
						loader.writeFxn(ais, ptr, 4);
						ptr += 4;
						
						ui.showAndLogMessage(0, String.format("AISParser: Jump to address 0x%08X.", address), null);
						
						if (secureMode) {
							ui.showAndLogMessage(0, "AISParser: Sending signature.", null);
							loader.writeFxn(ais, ptr, sigSize);
							ptr += sigSize;
						}
						
						break;
					}
					case AISConstants.OPCODE_JUMP_CLOSE:
					{
						ui.showAndLogMessage(0, "AISParser: Performing jump...", null);
						
						// Same as JUMP, except that it sets close, so this is the last command
						// taken from the stream.
						int address = bitsToInt(ais, ptr);
						loader.writeFxn(ais, ptr, 4);
						ptr += 4;
						
						ui.showAndLogMessage(0, String.format("AISParser: AIS completed. Jump to address 0x%08X.", address), null);

						if (secureMode) {
							ui.showAndLogMessage(0, "AISParser: Sending signature.", null);
							loader.writeFxn(ais, ptr, sigSize);
							ptr += sigSize;
						}
						
						// Last command, stop parsing
						close = true;
						break;
					}
					case AISConstants.OPCODE_SECUREKEYLOAD:
					{
						ui.showAndLogMessage(0, "AISParser: Secure key loading, entering secure mode.", null);

						int size;
						// For the custom type, the second header word's upper 16 bits times 2 give
						// the key length, which also becomes sigSize for later signatures:
						// 0x00400000 gives 0x40 * 2 = 128 bytes.
						if (secureType == AISConstants.SECURETYPE_CUSTOM) {
							size = bitsToInt(ais, ptr + 4);
							loader.writeFxn(ais, ptr, 8);
							ptr += 8;

							size = (size >> 16) * 2;
							sigSize = size;
						}
						else
							if (secureType == AISConstants.SECURETYPE_GENERIC)
								size = sigSize;
							else
								size = 0;

						// Generic type sends a key of the current sigSize; any other type sends no
						// key body, yet secure mode is still entered.
						if (size > 0) {
							loader.writeFxn(ais, ptr, size);
							ptr += size;
						}

						secureMode = true;
						break;
					}
					case AISConstants.OPCODE_ENCSECTION_LOAD:
					{
						// In this block and the similar ones below, break leaves only the switch;
						// close then ends the loop.
						if (!secureMode) {
		                    ui.showAndLogMessage(-2, String.format("AISParser: Secure opcode 0x%08X is not allowed.", command),
		                    	String.format("AIS Pointer: 0x%08X", ptr - 4));
							retval = 1;
							close = true;
							break;
						}
						
						ui.showAndLogMessage(0, "AISParser: Loading encoded section...", null);
						
						int address = bitsToInt(ais, ptr);
						int size = bitsToInt(ais, ptr + 4);
						loader.writeFxn(ais, ptr, 8);
						ptr += 8;
						
						if (size < 16)
							size = 16;
						// Encoded sections are sent with at least 16 payload bytes, so a declared
						// size of 10 forwards 16.
						loader.writeFxn(ais, ptr, size);
						ptr += size;
						ui.showAndLogMessage(0, String.format("AISParser: Loaded %d-byte section to address 0x%08X.", size, address), null);
						break;
					}
					case AISConstants.OPCODE_SECSECTION_LOAD:
					{
						ui.showAndLogMessage(0, "AISParser: Loading secure section...", null);
						
						int address = bitsToInt(ais, ptr);
						int size = bitsToInt(ais, ptr + 4);
						// Secure sections have a 12-byte header, one word more than plain section
						// loads, and use the same 4-byte padding.
						loader.writeFxn(ais, ptr, 12);
						ptr += 12;
					
						if ((size & 3) != 0)
							size += 4 - (size & 3);
						loader.writeFxn(ais, ptr, size);
						ptr += size;
						ui.showAndLogMessage(0, String.format("AISParser: Loaded %d-byte section to address 0x%08X.", size, address), null);
						break;
					}
					case AISConstants.OPCODE_SETSECEXITMODE:
					{
						if (!secureMode) {
		                    ui.showAndLogMessage(-2, String.format("AISParser: Secure opcode 0x%08X is not allowed.", command),
		                		String.format("AIS Pointer: 0x%08X", ptr - 4));
		    				retval = 1;
	    					close = true;
	    					break;
	    				}
	    				
	    				ui.showAndLogMessage(0, "AISParser: Setting boot exit mode...", null);
	    				
	    				int data = bitsToInt(ais, ptr);
	    				loader.writeFxn(ais, ptr, 4);
	    				ptr += 4;
	    				
	    				ui.showAndLogMessage(0, String.format("Set exit mode to 0x%08X.", data), null);
	    				
						break;
					}
					case AISConstants.OPCODE_SETDELEGATEKEY:
					{
						if (!secureMode) {
		                    ui.showAndLogMessage(-2, String.format("AISParser: Secure opcode 0x%08X is not allowed.", command),
		                    	String.format("AIS Pointer: 0x%08X", ptr - 4));
							retval = 1;
	   						close = true;
	   						break;
						}
						
						ui.showAndLogMessage(0, "AISParser: Setting Delegate Key...", null);
						
	    				ui.showAndLogMessage(0, "AISParser: Sending delegate key certificate.", null);
	    				// Forwards a fixed 48-byte certificate, then a signature unconditionally,
	    				// since this branch is reached only in secure mode.
	    				loader.writeFxn(ais, ptr, 48);
						ptr += 48;
						
						ui.showAndLogMessage(0, "AISParser: Sending signature.", null);
						loader.writeFxn(ais, ptr, sigSize);
						ptr += sigSize;
						
						break;
					}
					case AISConstants.OPCODE_REMDELEGATEKEY:
					{
						if (!secureMode) {
		                    ui.showAndLogMessage(-2, String.format("AISParser: Secure opcode 0x%08X is not allowed.", command),
		                    	String.format("AIS Pointer: 0x%08X", ptr - 4));
							retval = 1;
	   						close = true;
	   						break;
						}
						
						ui.showAndLogMessage(0, "AISParser: Removing Delegate Key...", null);
						break;
					}
					case AISConstants.OPCODE_START_OVER:
					{
						// STARTOVER is sent only by the CRC-failure path above; finding it in the
						// stream is an error.
						ui.showAndLogMessage(-2, String.format("STARTOVER opcode 0x%08X is not allowed.", command),
								String.format("AIS Pointer: 0x%08X", ptr - 4));
							retval = 1;
	   						close = true;
	   						break;
					}

	    		default:
				{
					ui.showAndLogMessage(-2, String.format("AISParser: Unhandable opcode 0x%08X found.", command),
							String.format("AIS Pointer: 0x%08X", ptr - 4));
					retval = 1;
   					close = true;
				}
				}
			}
		} catch (AISException aisex) {
			ui.showAndLogMessage(-2, "AISParser: Booting CPU failed.", aisex.getMessage());
			retval = 1;
		} catch (ArrayIndexOutOfBoundsException ex) {
			// A truncated stream surfaces here from any bitsToInt read past the end of ais.
			ui.showAndLogMessage(-2, "AISParser: Parsing error.", "End of file reached.");
			retval = 1;
		}
		
		if (retval != 0)
			return retval;
		
		// Wait for "DONE" sequence
		ui.showAndLogMessage(0, "AISParser: Waiting for DONE...", null);
		// The target reports completion of the AIS stream with DONE.
		if (loader.findSequenceFxn("   DONE\0", null, TIMEOUT, null) != 0) {
			ui.showAndLogMessage(-2, "AISParser: Booting CPU failed.", null);
			return 1;
		}
		ui.showAndLogMessage(0, "AISParser: SFT Boot completed successfully.", null);
		
		try {
			// Fixed half-second pause before talking to the loader that was just started.
			Thread.sleep(500);
		} catch (InterruptedException e) {}
		

		// Start loader
		ui.showAndLogMessage(0, "SFT: Staring...", null);
		try {
			// START must be answered with BOOTUBL before a command is sent.
			loader.writeStringFxn("  START\0");
			if (loader.findSequenceFxn("BOOTUBL\0", null, 1000, null) != 0) {
				ui.showAndLogMessage(-2, "SFT: Booting CPU failed.", null);
				return 1;
			}
			
			ui.showAndLogMessage(0, String.format("SFT: Executing boot command 0x%08X...", ubl_command), null);
			loader.writeStringFxn("    CMD\0");
			// The boot command travels as eight uppercase hex digits, e.g. 1 is sent as
			// "00000001".
			loader.writeStringFxn(String.format("%08X", ubl_command));
			
		} catch (AISException ex) {
			ui.showAndLogMessage(-2, "SFT: Executing boot command failed.", ex.getMessage());
			return 1;
		}

		// The second sequence is also passed here; any nonzero result is taken as a rejected
		// command.
		if (loader.findSequenceFxn("   DONE\0", "BOOTUBL\0", 1000, null) != 0) {
			ui.showAndLogMessage(-2, "SFT: Executing boot command failed.", null);
			return 1;
		}
		
		ui.showAndLogMessage(0, "SFT: Command accepted.", null);
		return 0;
	}
		
	/**
	 * Expects a boot command that leads the target to report SIZE; the timeout argument bounds
	 * only the erase wait, not the checks before and after it.
	 */
	public int eraseFlash(int timeout) {
		// Erase SPI flash
		if (loader.findSequenceFxn("   SIZE\0", "   FAIL\0", TIMEOUT, null) != 0) {
			ui.showAndLogMessage(-2, "SFT: Can not erase SPI flash.", null);
			return 1;
		}
		ui.showAndLogMessage(0, "SFT: Erasing flash...", null);
		// The listener counts each SENDING event as one erased block out of the fixed
		// ERASE_BLOCK_COUNT, and returns 1 for an event containing ERROR.
		if (loader.findSequenceFxn("   DONE\0", "BOOTUBL\0", timeout, new AISEventListener() {
			int block = 0;
			
			@Override
			public int eventHandler(String event) {
				if (event.indexOf("SENDING") != -1) {
					// Notify about block erasing
					ui.blockErased(block++, ERASE_BLOCK_COUNT);
					return 0;
				}
				else
					if (event.indexOf("ERROR") != -1)
						return 1;
				return 0; 
			}
		}) != 0) {
			ui.showAndLogMessage(-2, "SFT: Error during SPI flash erase.", null);
			return 1;
		}
		ui.blockTransferCompleted("SFT: Erasing completed.");
		
		ui.showAndLogMessage(0, "SFT: Waiting for final DONE...", null);
		// Returns the raw findSequenceFxn result, so 0 means success, like the other methods.
		return loader.findSequenceFxn("   DONE\0", "BOOTUBL\0", 5000, null);
	}
	
	public int transferImage(int magicnum, int startaddr, int loadaddr, byte[] image) {
		int block;
		
		// A null image counts as success and nothing is sent.
		if (image == null)
			return 0;

		try
		{
			// Transfer image
			ui.showAndLogMessage(0, String.format("SFT: Boot image Magic number 0x%08X.", magicnum), null);
			ui.showAndLogMessage(0, String.format("SFT: Boot image Start address 0x%08X.", startaddr), null);
			ui.showAndLogMessage(0, String.format("SFT: Boot image Load address 0x%08X.", loadaddr), null);
			int bytecnt = image.length;
			// Ceiling division: 300 bytes gives (300 + 127) / 128 = 3 blocks.
			int total = (bytecnt + BLOCKSIZE - 1) / BLOCKSIZE;
			ui.showAndLogMessage(0, String.format("SFT: Boot image size %d byte(s).", bytecnt), null);
			
			ui.showAndLogMessage(0, "SFT: Waiting for SENDIMG...", null);
			if (loader.findSequenceFxn("SENDIMG\0", "BOOTUBL\0", 500, null) != 0) {
				ui.showAndLogMessage(-2, "SFT: CPU is not ready.", null);
				return 1;
			}
			ui.showAndLogMessage(0, "SFT: Sending ACK and Image Header...", null);
			loader.writeStringFxn("    ACK\0");
			// The header is four hex-string words, magic number, start address, byte count and
			// load address, followed by "0000".
			loader.writeStringFxn(intToString(magicnum));
			loader.writeStringFxn(intToString(startaddr));
			loader.writeStringFxn(intToString(bytecnt));
			loader.writeStringFxn(intToString(loadaddr));
			loader.writeStringFxn("0000");
			
			ui.showAndLogMessage(0, "SFT: Waiting for BEGIN...", null);
			if (loader.findSequenceFxn("  BEGIN\0", "   FAIL\0", 500, null) != 0) {
				ui.showAndLogMessage(-2, "SFT: CPU is not ready or Image Header is not accepted.", null);
				return 1;
			}
			
			ui.blockTransferStarted("SFT: Sending image...");
			block = 0;
			// Each pass sends a full block or the remainder, and reports progress with the block
			// index and total.
			while (bytecnt > 0) {
				if (bytecnt > BLOCKSIZE) {
					loader.writeFxn(image, block * BLOCKSIZE, BLOCKSIZE);
					bytecnt -= BLOCKSIZE;
				}
				else {
					loader.writeFxn(image, block * BLOCKSIZE, bytecnt);
					bytecnt = 0;
				}
				
				// Notify about block sending
				ui.blockProgrammed(block, total);
				block++;
			}
			ui.blockTransferCompleted("SFT: Sending completed.");
			
			// Wait for "DONE" indication from Loader Core
			ui.blockTransferStarted("SFT: Flashing image to SPI flash...");
			// While the target writes to flash, each SENDING event counts one block; -1 is passed
			// as the total.
			if (loader.findSequenceFxn("   DONE\0", "BOOTUBL\0", 500, new AISEventListener() {
				int block = 0;

				@Override
				public int eventHandler(String event) {
				if (event.indexOf("SENDING") != -1) {
					ui.blockProgrammed(this.block++, -1);
					return 0;
				}
				else
					if (event.indexOf("ERROR") != -1)
						return 1;
				return 0; } }) != 0) {
				ui.blockTransferFailed("SFT: Flashing image to SPI flash failed.", null);
				return 1;
			}
			ui.blockTransferCompleted("SFT: Flashing image to SPI flash completed.");
		}
		catch (AISException ex) {
			ui.blockTransferFailed("SFT: Sending failed.", ex.getMessage());
			return 1;
		}
		ui.showAndLogMessage(0, "SFT: Flashing image to SPI flash completed.", null);

		return 0;
	}

	/**
	 * Performs the same final DONE wait that ends eraseFlash.
	 */
	public int waitForFinalDone() {
		ui.showAndLogMessage(0, "SFT: Waiting for final DONE...", null);
		return loader.findSequenceFxn("   DONE\0", "BOOTUBL\0", 5000, null);
	}

	private boolean testOpcodeAck(int opcode, byte[] recv) {
		// The expected reply is the opcode with bits 24 to 27 replaced by 2: 0x5853590A is
		// answered by 0x5253590A.
		int ack = (opcode & 0xf0ffffff) | 0x02000000;
		// Compares byte by byte in little-endian order; recv must hold at least 4 bytes.
		return (recv[0] & 0xff) == (ack & 0xff) && (recv[1] & 0xff) == ((ack >> 8) & 0xff) &&
			(recv[2] & 0xff) == ((ack >> 16) & 0xff) && (recv[3] & 0xff) == ((ack >> 24) & 0xff);
	}
	
	private int bitsToInt(byte[] bits, int offset) {
    	// Little-endian read: bytes 78 56 34 12 give 0x12345678; reading past the array end throws
    	// ArrayIndexOutOfBoundsException.
    	return (bits[offset] & 0xff) | ((bits[offset + 1] & 0xff) << 8) | ((bits[offset + 2] & 0xff) << 16) |
    		((bits[offset + 3] & 0xff) << 24);
	}
	private byte[] intToBits(int value) {
		// Inverse of bitsToInt, low byte first.
		return new byte[] { (byte)(value & 0xff), (byte)((value & 0xff00) >> 8), (byte)((value & 0xff0000) >> 16),
			(byte)((value & 0xff000000) >> 24)};
	}
	private String intToString(int value) {
		return String.format("%08X", value);
	}
	
    public static byte[] concatImages(byte[] image1, int size1, byte[] image2, int size2, byte pad) {
      	// Lays image1 at 0 and image2 at size1, padding each slot to its size; expects
      	// image1.length <= size1 and image2.length <= size2. With size1 4, size2 4, a 3-byte
      	// image1 and a 2-byte image2: a0 a1 a2 pad b0 b1 pad pad.
      	byte[] image = new byte[size1 + size2];
      	
       	System.arraycopy(image1, 0, image, 0, image1.length);
   	   	for (int i = image1.length; i < size1; i++)
   	   		image[i] = pad;
       	System.arraycopy(image2, 0, image, size1, image2.length);
       	for (int i = size1 + image2.length; i < size1 + size2; i++)
  	   		image[i] = pad;
     	
    	return image;
    }
  
    private int StartWordSync() {
    	// Sends 0x58 and expects 0x52 back; returns 2 when all attempts end in exceptions.
    	int retries = 3;
    	byte[] msb_xmtstartword = new byte[] {(byte)0x58};
    	byte[] msb_rcvstartword = new byte[] {(byte)0x52};

		ui.showAndLogMessage(0, "AISParser: Performaing Start-Word Sync...", null);
		
    	while (retries > 0) {
			try {
				loader.writeFxn(msb_xmtstartword, 0, 1);
				byte[] temp = loader.readFxn(1, TIMEOUT);
				// A reply byte other than 0x52 goes back to the loop check without using up an
				// attempt.
				if (temp[0] != msb_rcvstartword[0])
					continue;
				
				return 0;
			} catch (AISException aisex) {
				// Only a timeout counts as a failed attempt
			}
			
    		retries--;
    	}
    	
		ui.showAndLogMessage(-2, "AISParser: Booting CPU failed.", "Performaing Start-Word Sync failed. Time out.");
		return 2;
    }
    
    private int PingOpcodeSync() {

    	ui.showAndLogMessage(0, "AISParser: Performaing Ping Opcode Sync...", null);
    	
    	try {
	     	// Check PING Opcode ACK
    		loader.writeFxn(intToBits(AISConstants.OPCODE_PING), 0, 4);
    		// The target must answer PING with the opcode's acknowledgement.
    		if (!testOpcodeAck(AISConstants.OPCODE_PING, loader.readFxn(4, TIMEOUT)))
       			return 1;
    		
       		// Check Sync Test Value
    		loader.writeFxn(intToBits(2), 0, 4);
		
			// Sending 2 must be echoed, then the values 1 and 2 are sent and each must come back
			// unchanged; any mismatch returns 1 without a ui message.
			if (bitsToInt(loader.readFxn(4, TIMEOUT), 0) != 2)
	   			return 1;

			// Check all byte swap cases
			for (int i = 1; i <= 2; i++) {
	       		loader.writeFxn(intToBits(i), 0, 4);
				if (bitsToInt(loader.readFxn(4, TIMEOUT), 0) != i)
		   			return 1;
			}
    	} catch (AISException aisex) {
   			ui.showAndLogMessage(-2, "AISParser: Booting CPU failed.", "Performaing Ping Opcode Sync failed. " + aisex.getMessage());
   			return 1;
       	}
       	
		return 0;
    }
    
    private int OpcodeSync(int command) {
    	ui.showAndLogMessage(0, "AISParser: Performaing Opcode Sync...", null);
    	
     	// Up to 10 attempts, each writing the opcode and reading 4 bytes; a wrong reply and an
     	// exception both use up one attempt.
     	int retries = 10;
    	while (retries > 0) {
	    	try {
	    		loader.writeFxn(intToBits(command), 0, 4);
	    		if (testOpcodeAck(command, loader.readFxn(4, TIMEOUT)))
	           		 break;
	   		} catch (AISException e) {
	  				// Retry on failure
	   		}
	   		
	    	retries--;
    	}
    	
    	// retries reaches 0 only when no attempt got a matching acknowledgement, since a match
    	// breaks out first.
    	if (retries == 0) {
   			ui.showAndLogMessage(-2, "AISParser: Booting CPU failed.", "Performaing Opcode Sync failed.");
   			return 1;
    	}
    	
    	return 0;
    }
}
