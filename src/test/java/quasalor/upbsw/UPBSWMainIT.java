/*
 * Runs the program as a separate process with each argument set and checks its console output and
 * exit codes.
 */
package quasalor.upbsw;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import quasalor.TestSupport;
import quasalor.TestSupport.Result;

/**
 * UPBSWMain's start: help, version and an unknown mode.
 */
class UPBSWMainIT
{
	@Test
	void helpVersionAndUnknownMode() throws Exception
	{
		final Result help = TestSupport.run("--help");
		assertEquals(0, help.exitCode, help.output);
		assertTrue(help.output.contains("tcp_server     Start UPBSW in remote server mode."), help.output);
		
		final Result modeHelp = TestSupport.run("stm32upb", "--help");
		assertTrue(modeHelp.output.contains("--package [package file]"), modeHelp.output);
		// Each mode prints its own option list after "--help", so the mode name must come before
		// the flag.
		assertTrue(TestSupport.run("remote", "--help").output.contains("--portid [portID]"));
		
		final Result version = TestSupport.run("--version");
		// trim() drops the line break that ends the printed version.
		assertEquals("v1.0.0 build 0 r0", version.output.trim());
		
		final Result unknown = TestSupport.run("upb");
		assertTrue(unknown.output.contains("ERROR: Bootloader not supported."), unknown.output);
		// A process exit status keeps only its low byte, so an exit of -999 (0xFFFFFC19) arrives
		// as 0x19, which is 25.
		assertEquals(-999 & 0xFF, unknown.exitCode);
	}
}
