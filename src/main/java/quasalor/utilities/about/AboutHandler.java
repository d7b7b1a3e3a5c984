package quasalor.utilities.about;

import java.awt.Image;

/**
 * The AboutHandler interface allows applications to provide application
 * information to the AboutPanel.
 */
public interface AboutHandler
{
	/**
	 * Return the current application version.
	 * 
	 * @return The current encoded application version.
	 */
	public int getVersion();
	
	/**
	 * Return the application name.
	 * 
	 * @return The application name.
	 */
	public String getApplicationName();
	
	/**
	 * Return the application image (thumbnail).
	 * 
	 * @return The application image.
	 */
	public Image getApplicationImage();
	
	/**
	 * Return the application credits.
	 * 
	 * @return The application credits.
	 */
	public String getCredits();

	/**
	 * Return the name of the company.
	 * 
	 * @return The name of the company.
	 */
	public String getCompanyName();
	
	/**
	 * Return the company web page.
	 * 
	 * @return The company web page.
	 */
	public String getCompanyWebPage();
	
	/**
	 * This method can be used to provide additional building information. The
	 * default implementation returns an empty string.
	 * 
	 * @return The build information.
	 */
	public default String getBuildInformation()
	{
		// AboutPanel treats an empty or null result the same way and then shows no build line, so
		// implementations without build details can keep this default.
		return "";
	}
}
