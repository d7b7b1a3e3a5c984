package quasalor.utilities.update;

import java.io.IOException;

import quasalor.utilities.Version;
import quasalor.utilities.logger.DebugDetails;
import quasalor.utilities.logger.LwLogger;

public class VersionCheckHandshake {

	private static final String HSH_EOL = "\r\n";
	private static final String HSH_CLIENT_VER = "ClientVersion:";
	private static final String HSH_CLIENT_ACK = "ClientACK:";
	private static final String HSH_SERVER_VER = "ServerVersion:";
	private static final String HSH_SERVER_ACK = "ServerACK:";
	// success
	private static final String HSH_ACK = "ack";
	private static final int HSH_ACK_INT = -1;
	// version mismatch
	private static final String HSH_UPDATE = "update";
	private static final int HSH_UPDATE_INT = -2;
	// software error
	private static final String HSH_NACK = "nack";
	private static final int HSH_NACK_INT = -3;

	public final static int ACK = 0;
	public final static int UPDATE_CLIENT = 1;
	public final static int UPDATE_SERVER = 2;
	public final static int NACK = 3;

	/**
	 * Performs a client side version check handshake
	 * 
	 * @param handler reference to the callback handler
	 * @return a value indicating the result of the handshake
	 * @throws IOException
	 * @throws InterruptedException
	 */
	public static int doClientHandshake(VersionCheckHandshakeHandler handler)
			throws IOException, InterruptedException {
		String cAck, rsp;
		int cVer, sVer, sAck, ret;
		try {
			// write client version
			cVer = handler.getVersion();
			LwLogger.logSwDebug(
					"VersionCheck handshake - client version: " + Version.convertVersionToString(cVer, false),
					DebugDetails.MED);
			handler.sendMessage(HSH_CLIENT_VER + cVer + HSH_EOL);
			// read server version
			rsp = handler.receiveMessage();
			sVer = parseResponse(rsp, HSH_SERVER_VER);
			LwLogger.logSwDebug(
					"VersionCheck handshake - server version: " + Version.convertVersionToString(sVer, false),
					DebugDetails.MED);
			// read server ACK
			rsp = handler.receiveMessage();
			sAck = parseResponse(rsp, HSH_SERVER_ACK);
			if (sAck < HSH_ACK_INT) {
				if (sAck == HSH_UPDATE_INT) {
					LwLogger.logSwDebug("VersionCheck handshake - server responded: " + HSH_UPDATE,
							DebugDetails.MED);
					handler.updateNeeded(Version.convertVersionToString(sVer, false));
					ret = UPDATE_CLIENT;
				} else {
					LwLogger.logSwDebug("VersionCheck handshake - server responded: " + HSH_NACK,
							DebugDetails.MED);
					ret = NACK;
				}
				LwLogger.logSwDebug("VersionCheck handshake - client responded: " + HSH_NACK, DebugDetails.MED);
				cAck = HSH_CLIENT_ACK + HSH_NACK;
				handler.sendMessage(cAck + HSH_EOL);
			} else {
				LwLogger.logSwDebug("VersionCheck handshake - server responded: " + HSH_ACK, DebugDetails.MED);
				// check partner version
				if (checkPartnerVersion(sVer, handler)) {
					LwLogger.logSwDebug("VersionCheck handshake - client responded: " + HSH_ACK,
							DebugDetails.MED);
					cAck = HSH_CLIENT_ACK + HSH_ACK;
					handler.sendMessage(cAck + HSH_EOL);
					ret = ACK;
				} else {
					LwLogger.logSwDebug("VersionCheck handshake - client responded: " + HSH_UPDATE,
							DebugDetails.MED);
					cAck = HSH_CLIENT_ACK + HSH_UPDATE;
					handler.sendMessage(cAck + HSH_EOL);
					ret = UPDATE_SERVER;
				}
			}
			return ret;
		} catch (VersionCheckException e) {
			LwLogger.logSwError(e.getMessage());
			throw new InterruptedException("Software error occurred. Handshake interrupted.");
		}
	}

	/**
	 * Performs a server side version check handshake
	 * 
	 * @param handler reference to the callback handler
	 * @return a value indicating the result of the handshake
	 * @throws IOException
	 * @throws InterruptedException
	 */
	public static int doServerHandshake(VersionCheckHandshakeHandler handler)
			throws IOException, InterruptedException {
		String rsp, sAck;
		int cVer, sVer, ret;
		try {
			// read client version
			rsp = handler.receiveMessage();
			cVer = parseResponse(rsp, HSH_CLIENT_VER);
			LwLogger.logSwDebug(
					"VersionCheck handshake - client version: " + Version.convertVersionToString(cVer, false),
					DebugDetails.MED);
			// check partner version
			ret = ACK;
			sVer = handler.getVersion();
			if (checkPartnerVersion(cVer, handler)) {
				sAck = HSH_ACK;
			} else {
				sAck = HSH_UPDATE;
				ret = UPDATE_CLIENT;
			}
			// write server version
			LwLogger.logSwDebug(
					"VersionCheck handshake - server version: " + Version.convertVersionToString(sVer, false),
					DebugDetails.MED);
			handler.sendMessage(HSH_SERVER_VER + sVer + HSH_EOL);
			// write server ACK
			LwLogger.logSwDebug("VersionCheck handshake - server responded: " + sAck, DebugDetails.MED);
			handler.sendMessage(HSH_SERVER_ACK + sAck + HSH_EOL);
			// read client ACK
			rsp = handler.receiveMessage();
			int cAckV = parseResponse(rsp, HSH_CLIENT_ACK);
			if (cAckV < HSH_UPDATE_INT) {
				LwLogger.logSwDebug("VersionCheck handshake - client responded: " + HSH_NACK,
						DebugDetails.MED);
				if (ret == ACK) {
					ret = NACK;
				}
			} else if (cAckV == HSH_UPDATE_INT) {
				LwLogger.logSwDebug("VersionCheck handshake - client responded: " + HSH_UPDATE,
						DebugDetails.MED);
				handler.updateNeeded(Version.convertVersionToString(cVer, false));
				ret = UPDATE_SERVER;
			} else {
				LwLogger.logSwDebug("VersionCheck handshake - client responded: " + HSH_ACK, DebugDetails.MED);
				ret = ACK;
			}
			return ret;
		} catch (VersionCheckException e) {
			LwLogger.logSwError(e.getMessage());
			throw new InterruptedException("Software error occurred. Handshake interrupted.");
		}
	}

	/**
	 * Checks the handshake response and returns an integer value depending on the
	 * type of response
	 * 
	 * @param line  handshake response
	 * @param token handshake token
	 * @return an integer value depending on the type of response
	 * @throws VersionCheckException
	 */
	private static int parseResponse(String line, String token) throws VersionCheckException {
		int index;
		String rsp;
		// remove spaces ...
		line = line.trim();
		index = line.indexOf(token);
		if (index < 0) {
			throw new VersionCheckException("Wrong response: \"" + line + "\"");
		}
		// get response ...
		rsp = line.substring(index + token.length());
		if (rsp.equals(HSH_ACK)) {
			return HSH_ACK_INT;
		} else if (rsp.equals(HSH_UPDATE)) {
			return HSH_UPDATE_INT;
		} else if (rsp.equals(HSH_NACK)) {
			return HSH_NACK_INT;
		} else if (rsp.isEmpty()) {
			throw new VersionCheckException("Response parse error: \"" + rsp + "\"");
		}
		// or ...
		try {
			index = Integer.parseInt(rsp);
		} catch (NumberFormatException e) {
			throw new VersionCheckException("Response parse error: \"" + rsp + "\"");
		}
		return index;
	}

	/**
	 * Checks if the given version is compliant with the minimum version of the
	 * application
	 * 
	 * @param partner version number of the partner
	 * @param handler reference to the callback handler
	 * @return true if the given version is compliant with the minimum version of the
	 *         application
	 * @throws VersionCheckException
	 */
	private static boolean checkPartnerVersion(int partner, VersionCheckHandshakeHandler handler)
			throws VersionCheckException {
		int supp;
		if (partner < 0) {
			throw new VersionCheckException("Wrong partner version: " + partner);
		}
		supp = handler.getSupportedVersion();
		LwLogger.logSwDebug(
				"VersionCheck handshake - supported version: " + Version.convertVersionToString(supp, false),
				DebugDetails.MED);
		return partner >= supp;
	}

	private static class VersionCheckException extends Exception {
		public VersionCheckException() {
			super();
		}

		public VersionCheckException(String msg) {
			super(msg);
		}

		public VersionCheckException(Throwable e) {
			super(e);
		}
	}
}
