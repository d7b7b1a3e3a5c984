package quasalor.utilities.licenses;

/**
 * Interface to provide the license information to the LicensesPanel.
 */
public interface LicensesHandler
{
	/**
	 * Returns the licenses of the application and the libraries it uses.
	 * 
	 * @return the license text, as plain text
	 */
	String getLicenses();
}
