/*
 * Interactive console check of FtdiManager. It opens the default device and sets bit mask 0xFF
 * with mode 0, then reads keystrokes until 'q' or end of input. It writes keys '0' to '3' as byte
 * values and prints the pin byte in hex on 'r'.
 */
package quasalor.ftdi.wrapper;

import java.io.IOException;

import quasalor.ftdi.wrapper.exceptions.FtdiException;

public class FtdiTest {

	public static void main(String[] args) {
		System.out.println("Test..");
		
		FtdiManager ftMan = FtdiManager.getInstance();
		
		int ch = 0;
		byte pinValue = 0;
		try {
			ftMan.openDevice( FtdiManager.DEFAULT_VENDOR_ID, FtdiManager.DEFAULT_PRODUCT_ID );			
			try {
			ftMan.setBitBangMode( (byte)0xFF, (byte)0x00 ); // bitmask & mode
			
			while((ch = System.in.read()) != 'q' && ch != -1)
			{
				// For example, '2' minus '0' writes byte 2; other keys are ignored.
				if(ch >= '0' && ch < '4')
					ftMan.write( (byte)(ch-'0'));				
							
				else if(ch == 'r')
					System.out.printf("Pin value %h\n", ftMan.getPinsValue());		
			}
			} finally {
				// Runs once opening has succeeded, even if setting the mode, a read or a write
				// throws.
				ftMan.closeDevice();
			}
		}
		
		catch (FtdiException e) {
			System.out.println("Error code: "+ e.getErrorCode());
			e.printStackTrace();			
		} catch (IOException e) {

			e.printStackTrace();
		}
		
		System.out.println("Close");
	}
}
