package quasalor.protocol.client.lw3;

import java.util.Locale;

/**
 * This class is used for identifying objects, devices, methods or property parts.
 */
public final class Path {

	private final static String SEPARATOR = Separator.NODE;
	private final static String SEPARATOR_PROPERTY = Separator.PROPERTY;
	private final static String SEPARATOR_METHOD = Separator.METHOD;
	private String fullPath;

	/**
	 * Constructs a Path object with the given String - which is supposed to be an absolute path.
	 * 
	 * @param fullPath
	 *            - absolute path to a node, property or method
	 */
	public Path(String fullPath) throws IllegalArgumentException {
		// Only absolute paths are accepted. Trailing separators are stripped but a lone "/" is
		// kept, so "/A/B//" becomes "/A/B".
		if (!fullPath.startsWith(SEPARATOR))
			throw new IllegalArgumentException("Not a valid path: " + fullPath);
		while (fullPath.endsWith(SEPARATOR) && fullPath.length() > 1)
			fullPath = fullPath.substring(0, fullPath.length() - 1);
		this.fullPath = fullPath;
	}

	/**
	 * Returns whether the represented path is the root dir, which is /.
	 * 
	 * @return boolean
	 */
	public boolean isRoot() {
		return this.fullPath.equals(SEPARATOR);
	}

	/**
	 * For the given path, it returns the last section of the path.
	 * 
	 * @return the last section of the path
	 */
	public String getNodeName() {
		if (isRoot())
			return SEPARATOR;
		String[] parts = this.fullPath.split(SEPARATOR);
		return parts[parts.length - 1];
	}

	/**
	 * The given path does not include it's own parent path.
	 * 
	 * @return number of levels to the root node
	 */
	public int getParentCount() {
		if (isRoot())
			return 0;
		// The leading separator yields an empty first element. For "/A/B" the split gives ["",
		// "A", "B"], so the count is 2.
		return this.fullPath.split(SEPARATOR).length - 1;
	}

	/**
	 * Returns the full path of the parent node for the given path.
	 * 
	 * @return full path of the parent node
	 */
	public Path getParent() {
		return getParentAt(1);
	}

	/**
	 * Returns the full path of the parent at the specified level (parentIndex).
	 * 
	 * @param parentIndex
	 *            - a value that's between 1 and getParentCount() inclusive
	 * @return the full path of the parent at the specified level (parentIndex)
	 */
	public Path getParentAt(int parentIndex) {
		if (isRoot())
			return this;
		String[] parts = this.fullPath.split(SEPARATOR);
		StringBuilder sb = new StringBuilder();
		sb.append(SEPARATOR);
		// parts[0] is the empty string before the leading "/". No separator follows it because one
		// is already in the builder. For "/A/B/C" and index 1 the result is "/A/B". Index 3 gives
		// "/".
		for (int i = 0; i < parts.length - parentIndex; i++) {
			sb.append(parts[i]);
			if ((i > 0) && (i < (parts.length - parentIndex - 1)))
				sb.append(SEPARATOR);
		}
		return (sb.length() == 0 ? null : new Path(sb.toString()));
	}

	/**
	 * Constructs another Path, which leads to a child node.
	 * 
	 * @param nodeName
	 *            - name of the child node
	 * @return a Path representation of the child, which not necessarily exists!
	 */
	public Path getChildNode(String nodeName) {
		// Leading separators are removed so the join does not produce "//". Under root no extra
		// separator is added.
		while (nodeName.startsWith(SEPARATOR))
			nodeName = nodeName.substring(1);
		return new Path(this.fullPath + (isRoot() ? "" : SEPARATOR) + nodeName);
	}

	/**
	 * Checks whether this object represents a child of the provided path.
	 * 
	 * @return boolean
	 */
	public boolean isChildOf(Path parent) {
		// The parent prefix has to end at a node boundary
		String prefix = parent.isRoot() ? parent.fullPath : parent.fullPath + SEPARATOR;
		// With the trailing separator, "/AB" is not a child of "/A". Every non-root path is a
		// child of root.
		return (fullPath.startsWith(prefix) && !fullPath.equals(parent.fullPath));
	}

	/**
	 * Returns the internal path with the suffix - the separator - and the property name appended to it.
	 * 
	 * @param propertyName
	 *            - name of a property in the node specified by the current Path instance
	 * @return a String representation of an existent or not existent property
	 */
	public String getPathToProperty(String propertyName) {
		// For "/A/B" and "Name" this returns "/A/B.Name".
		return this.fullPath + SEPARATOR_PROPERTY + propertyName;
	}

	/**
	 * Returns the internal path with the suffix - the separator - and the method name appended to it.
	 * 
	 * @param methodName
	 *            - name of a method in the node specified by the current Path instance
	 * @return a String representation of an existent or not existent method
	 */
	public String getPathToMethod(String methodName) {
		return this.fullPath + SEPARATOR_METHOD + methodName;
	}

	@Override
	public String toString() {
		return this.fullPath;
	}

	@Override
	public boolean equals(Object obj) {
		if ((obj == null) || !(obj instanceof Path))
			return false;
		// Case-insensitive, so "/a" and "/A" are the same HashMap key in the client's
		// subscriptions.
		return fullPath.equalsIgnoreCase(((Path) obj).fullPath);
	}

	@Override
	public int hashCode() {
		// Case-insensitive to stay consistent with equals
		return fullPath.toLowerCase(Locale.ROOT).hashCode();
	}

}
