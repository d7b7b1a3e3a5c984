/*
 * Holds an application's name, integer version and revision string, set once in the constructor
 * and only read through getters afterwards.
 */
package quasalor.bootloaders;

public class ApplicationInformation {
	private String appName;
	private int appVersion;
	private String appRev;
	
	
	public ApplicationInformation(String appName, int appVersion, String appRev) {
		this.appName = appName;
		this.appVersion = appVersion;
		this.appRev=appRev;
	}

	public String getName() {
		return appName;
	}

	public int getVersion() {
		return appVersion;
	}
	
	public String getRevision(){
		return appRev;
	}
}
