/*
 * Implements the version 3 framing on top of a QuasalorDevice, tagging each request with a
 * four-digit signature and accepting only a response that echoes it. send must come before
 * receive, because receive checks against the signature of the latest send.
 */
package quasalor.upbscript.protocol.client.lw3;

import quasalor.upbscript.protocol.client.QuasalorDevice;
import quasalor.upbscript.protocol.client.QuasalorProtocol;

public class QuasalorProtocol3 extends QuasalorProtocol {
	
	/**
	 * The default TCP port number for LW3 protocol.
	 */
	public static final int LW3_DEFAULT_TCPPORT = 6107;
	
	private static final int SIGNATURE_BASE = 1000;
	private static final int SIGNATURE_LIMIT = SIGNATURE_BASE * 10 - 1; // 9999;
	
	/**
	 * Runs from 1000 to 9999 and is incremented before each send, so the first request carries
	 * 1001 and 9999 wraps to 1000.
	 */
	private int signature = SIGNATURE_BASE;
	
	public QuasalorProtocol3(QuasalorDevice device) {
		super(device);
	}
	
	private void incrementSignature() {
		if(++signature > SIGNATURE_LIMIT) {
			signature = SIGNATURE_BASE;
		}
	}
	
	private int parseSignature(String input) {
		try {
			return Integer.parseInt(input);
		}catch(NumberFormatException e) {
			return -1 /*UNDEFINED*/;
		}
	}

	@Override
	public boolean send(byte[] data) {
		/* Add signature before data and protocol termination sequence after data */
		byte[] temp = new byte[data.length + 7 /*signature + terminator sequence*/];
		// The frame is 1001# followed by the data and then CR LF; five signature bytes plus two
		// terminator bytes give the extra 7.
		incrementSignature();
		String sign = String.format("%04d#", signature);
		System.arraycopy(sign.getBytes(), 0, temp, 0, sign.length());
		System.arraycopy(data, 0, temp, sign.length(), data.length);
		temp[temp.length - 2] = 0xD;
		temp[temp.length - 1] = 0xA;
		
		return super.send(temp);
	}

	@Override
	public byte[] receive() {
		StringBuilder sb = new StringBuilder();
		byte[] buffer = new byte[1500];
		boolean start = false, end = false;
		
		while(!start || !end) {
			
			int length = device.receive(buffer);
			
			for(int i = 0; i < length; i++) {
				switch(buffer[i]) {
				case '{': 
					start = true;
					end = false;
					sb.setLength(0); // start again if old response given
					break;
				case '}':
					end = true;
					break;
				default:
					if(start && !end) {
						sb.append((char) buffer[i]);
						/* Verifying that the received message has the right signature */
						if(sb.length() == 4) {
							// A mismatched signature sets length to -1, which ends both the byte
							// loop and the read loop, so receive returns an empty array.
							if(parseSignature(sb.toString()) != signature) {
								length = -1;
							}
						}
					}
				}
			}
			
			if(length <= 0) {
				break;
			}
		}
		
		// Example: {1001 OK} with signature 1001 collects 1001 OK, drops the four digits and trims
		// the rest to OK.
		return (start && end && sb.length() >= 4) ? sb.substring(4 /*skip signature*/).trim().getBytes() : new byte[0];
	}

	@Override
	public String getVersion() {
		return "Quasalor Protcol v3";
	}

	@Override
	public String getImplementationVersion() {
		return "v1.0.0b0";
	}

}
