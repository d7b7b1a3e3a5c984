package quasalor.utilities;

import java.io.IOException;
import java.net.InetAddress;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import quasalor.utilities.logger.DebugDetails;
import quasalor.utilities.logger.LwLogger;

@Deprecated
public class Pinger {
	private static String PING_CMD;
	static {
		// Both variants send 5 echo requests. The Windows one also waits at most 500 ms for each
		// reply.
		if (System.getProperty("os.name").contains("Windows")) {
			PING_CMD = "ping -n 5 -w 500 %s";
		}else {
			PING_CMD = "ping -c 5 %s";
		}
	}

    private final static String PING_RSP_FIND = "ttl=";

    private String host;

    public Pinger(String host) {
        this.host = host;
    }

    public Pinger(InetAddress address) {
        host = address.getHostAddress();
    }

    /**
     * ping host
     * Runs the system ping command with 5 requests and counts the reply lines containing "ttl=".
     *
     * @return boolean state representing whether or not the host is alive
     */
    public boolean ping() throws IOException {
        //Verwendet ICMP protokoll
        String ret = null;
        try {
			ret = Process.runCommand(String.format(PING_CMD, host));
		} catch (Process.ProcessErrorException e) {
			LwLogger.logSwDebug(e.getMessage(), DebugDetails.LOW);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}

		// A non-zero exit status or an interruption leaves ret null, which counts as unreachable.
		if(ret == null) {
			return false;
		}
		
		int succeeded = 0;
        // The output is lowercased, so both "TTL=" and "ttl=" reply lines match.
        Matcher matcher = Pattern.compile(PING_RSP_FIND).matcher(ret.toLowerCase());
        while(matcher.find()) {
        	succeeded++;
        }
        
        //We would like at least 3 successful pings out of 5 sent
        return succeeded >= 3;
    }
}
