/*
 * Implements the version 2 framing on top of a QuasalorDevice. send wraps the payload in { and },
 * and receive reads until it has a response enclosed in ( and ) and returns the bytes between
 * them.
 */
package quasalor.upbscript.protocol.client.lw2;

import quasalor.upbscript.protocol.client.QuasalorDevice;
import quasalor.upbscript.protocol.client.QuasalorProtocol;

public class QuasalorProtocol2 extends QuasalorProtocol {

	public QuasalorProtocol2(QuasalorDevice device) {
		super(device);
	}
	
	@Override
	public boolean send(byte[] data) {
		byte[] temp = new byte[data.length + 2];
		temp[0] = 0x7B; // command start character, '{'
		System.arraycopy(data, 0, temp, 1, data.length);
		temp[temp.length - 1] = 0x7D; // command end character, '}'
		
		return super.send(temp);
	}

	@Override
	public byte[] receive() {
		StringBuilder sb = new StringBuilder();
		byte[] buffer = new byte[1500];
		boolean start = false, end = false;
		
		// Within one read, a later ( discards the text gathered so far, so (old)(ok) yields ok. A
		// read of zero or -1 stops the loop, and an unfinished frame gives an empty array.
		while(!start || !end) {
			
			int length = device.receive(buffer);
			
			for(int i = 0; i < length; i++) {
				switch(buffer[i]) {
				case '(': 
					start = true;
					end = false;
					sb.setLength(0); // start again if old response given
					break;
				case ')':
					end = true;
					break;
				default:
					if(start && !end)
						sb.append((char) buffer[i]);
				}
			}
			
			if(length <= 0) {
				break;
			}
		}
		
		return (start && end) ? sb.toString().getBytes() : new byte[0];
	}

	@Override
	public String getVersion() {
		return "Quasalor Protcol v2";
	}

	@Override
	public String getImplementationVersion() {
		return "v1.0.0b0";
	}

}
