package quasalor.utilities;

import java.io.File;
import java.net.URLDecoder;

import quasalor.utilities.logger.LwLogger;

public class JARPath {
	/**
	 * Both values are computed on first use and then cached, so later changes to the system
	 * properties have no effect.
	 */
	private static String jarPath = null;
	private static String jarDir = null;

	/**
	 * Helper method for determining path to running JAR file.
	 * @return Absolute path to running JAR file
	 */
	public static String getJARPath() {
		if(jarPath == null) {
			try {
				String isDevelopment = System.getProperty("isDevelopment");
				String resourceDir = System.getProperty("devResourceDir");
				
				// devResourceDir takes precedence over isDevelopment. Either one makes the path a
				// directory rather than a JAR file.
				if(resourceDir != null) {
					jarPath = resourceDir;

				} else if(isDevelopment != null) {
					jarPath = System.getProperty("user.dir");

				} else {
					// Plus signs are escaped first so that URLDecoder keeps them instead of
					// turning them into spaces.
					String path = URLDecoder.decode(JARPath.class.getProtectionDomain().getCodeSource().getLocation().getPath().replaceAll("\\+", "%2b"), "UTF-8");
					jarPath = new File(path).getAbsolutePath();
				}
			} catch (Exception e) {
				LwLogger.logException(e);
				jarPath = System.getProperty("user.dir");
			}
		}
		return jarPath;
	}
	
	/**
	 * Helper method for determining directory of running JAR file.
	 * @return Absolute directory to running JAR file
	 */
	public static String getJARDir() {
		//In development, and in resource dir mode, do not return File's parent directory
		if(jarDir == null) {
			String isDevelopment = System.getProperty("isDevelopment");
			String resourceDir = System.getProperty("devResourceDir");
			
			// Only a real JAR path names a file whose parent is the directory. The other modes
			// already point at a directory.
			if(resourceDir == null && isDevelopment == null) {
				jarDir = new File(getJARPath()).getParentFile().getAbsolutePath();
			}else {
				jarDir = getJARPath();
			}
		}
		
		return jarDir;
	}
	/**
	 * gets path of file if relative to JAR's dir
	 */
	public static String getPathRelativeToJARDir(String path) {
	
		return getJARDir()+File.separator+path;
	}

	
	
	
}
