/*
 * Implements the loader transport over a gnu.io serial port. connect must run before any read,
 * write or scan, because port stays null until then, and close releases it. Reads poll the input
 * stream's available count with sleeps between checks. findSequenceFxn gathers bytes into lines
 * and matches each line's ending against the expected and error sequences.
 */
package quasalor.am18xx.tiais.loader;

import gnu.io.CommPortIdentifier;
import gnu.io.NoSuchPortException;
import gnu.io.PortInUseException;
import gnu.io.SerialPort;
import gnu.io.UnsupportedCommOperationException;

import java.io.IOException;

import quasalor.am18xx.tiais.AISEventListener;
import quasalor.am18xx.tiais.AISException;

public class AISUARTLoader implements AISLoader
{
	private SerialPort port;
	private String portname;
	private int baudrate;
	
	/**
	 * An interrupt is swallowed here, so it only cuts the current sleep short and does not stop
	 * the caller's polling loop.
	 */
	public static void delay(int millisec)
	{
		try {
			Thread.sleep(millisec);
		} catch (InterruptedException e) {}
	}
	
	public AISUARTLoader(String portname, int baudrate)
	{
		this.portname = portname;
		this.baudrate = baudrate;
	}
	
	public void connect() throws UnsupportedCommOperationException, PortInUseException, NoSuchPortException
	{
		CommPortIdentifier identifier = CommPortIdentifier.getPortIdentifier(portname);
		// open waits up to 2000 ms for ownership of the port; the port is then set to 8 data bits,
		// 1 stop bit, no parity.
		port = (SerialPort)identifier.open(portname, 2000);
		port.setSerialPortParams(baudrate, SerialPort.DATABITS_8, SerialPort.STOPBITS_1, SerialPort.PARITY_NONE);
	}
	
	public void close()
	{
		if(port != null) port.close();
	}
	
	@Override
	public byte[] readFxn(int size, int timeout) throws AISException
	{
		try
		{
			int retries = 3;
			
			// Sleeps timeout ms per failed check and throws on the third, so timeout 100 gives up
			// after about 300 ms without the full size bytes buffered.
			while(port.getInputStream().available() < size)
			{
				delay(timeout);
				retries--;
				if(retries == 0) throw new AISException("readFxn: Time out.");
			}

			byte[] temp = new byte[size];
			port.getInputStream().read(temp, 0,  size);
			return temp;
			
		}
		catch(IOException ex)
		{
			throw new AISException("readFxn: "+ex.getMessage());
		}
	}

	@Override
	public void writeFxn(byte[] buffer, int index, int size) throws AISException
	{
		try
		{
			port.getOutputStream().write(buffer, index, size);
		}
		catch(IOException ex)
		{
			throw new AISException("writeFxn: "+ex.getMessage());
		}
	}

	@Override
	public void writeStringFxn(String str) throws AISException
	{
		writeFxn(str.getBytes(), 0, str.length());
	}

	/**
	 * Returns 0 when a line ends with sequence, 1 on nk_sequence, on a listener result of 1 or on
	 * an IOException, and 2 after timeout + 1 idle 5 ms polls. For example, timeout 200 is about 1
	 * s of silence. The idle budget is reset only after a listener handles a line, so without a
	 * listener it counts across the whole call.
	 */
	@Override
	public int findSequenceFxn(String sequence, String nk_sequence, int timeout, AISEventListener listener) 
	{
		try
		{
			byte recv[] = new byte[256];
			int i = 0;
			int remain = timeout;
	
			while(true)
			{
				if(port.getInputStream().available() == 0)
				{
					delay(5);
					if(remain == 0) return 2;
					remain--;
				}
				else
				{
					// A line ends at a NUL, LF or CR byte; that terminator is part of the text
					// that gets matched.
					recv[i++] = (byte) port.getInputStream().read();

					// A full buffer is handled like a complete line
					if(i >= recv.length || recv[i - 1] == 0 || recv[i - 1] == '\n' || recv[i - 1] == '\r')
					{
						String temp = new String(recv, 0, i);
						if(sequence != null && temp.endsWith(sequence))
							return 0;
						else if(nk_sequence != null && temp.endsWith(nk_sequence))
							return 1;
						
						if(listener != null)
						{
							if(listener.eventHandler(temp) == 1) 
								return 1;
							else 
								remain = timeout;
						}
						// Starts a fresh line buffer after each completed line that was not a
						// match.
						i = 0;
					}
				}
			}
		}
		catch(IOException ex)
		{
			return 1;
		}
	}

}
