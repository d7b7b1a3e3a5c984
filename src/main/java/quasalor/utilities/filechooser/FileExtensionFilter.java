package quasalor.utilities.filechooser;

import java.util.Arrays;
import java.util.List;

import javafx.stage.FileChooser.ExtensionFilter;

/**
 * Container class, which holds and parses a file extension filter.
 *
 */
public class FileExtensionFilter {
	/**
	 * Default filter.
	 */
	protected static final String DEFAULT_FILTER = "*.*";

	/**
	 * Default description.
	 */
	protected static final String DEFAULT_DESCRIPTION = "All files";

	/**
	 * Description of the filter.
	 */
	protected String description;

	/**
	 * Comma separated filter patterns.
	 */
	protected String filter;

	/**
	 * Creates a new instance of FileExtensionFilter with default setting for
	 * filter and description.
	 */
	public static FileExtensionFilter createDefaultFilter() {
		// Pattern "*.*" labelled "All files".
		return new FileExtensionFilter(DEFAULT_FILTER, DEFAULT_DESCRIPTION);
	}

	/**
	 * Constructor.
	 * 
	 * @param filter
	 *            the filter to be saved
	 * @param description
	 *            the description to be saved
	 */
	public FileExtensionFilter(String filter, String description) {
		// Nothing is validated here. The filter must be non-null by the time getExtensionFilter is
		// called, because parseFilter splits it.
		this.filter = filter;
		this.description = description;
	}

	/**
	 * @return the filter
	 */
	public String getFilter() {
		return filter;
	}

	/**
	 * @return the description
	 */
	public String getDescription() {
		return description;
	}

	/**
	 * Returns an extension filter with the given description and a list of
	 * filters parsed from the internal filter. The filter must be used in
	 * combination with a JavaFX FileChooser object.
	 * 
	 * @return the extension filter
	 * 
	 */
	public ExtensionFilter getExtensionFilter() {
		// Builds a new JavaFX filter on every call from the current pattern and description.
		return new ExtensionFilter(description, parseFilter());
	}

	/**
	 * Parses the internal filter property by splitting it at each comma.<br>
	 * Filter example: <b>*.zip,*.xxx</b> <br>
	 * Results in: {"*.zip", "*.xxx"}
	 * 
	 * @return the list of filter patterns
	 */
	private List<String> parseFilter() {
		// Splits on commas only and keeps spaces: "*.zip, *.txt" gives "*.zip" and " *.txt".
		// Trailing empty parts are dropped, so "*.zip," gives one pattern.
		return Arrays.asList(filter.split(","));
	}
}
