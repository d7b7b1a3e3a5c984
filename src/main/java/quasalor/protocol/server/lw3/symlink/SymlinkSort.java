package quasalor.protocol.server.lw3.symlink;

/**
 * Maps between the linear indices a SymlinkNode exposes and the aliases in its physical and
 * symlinked lists. Alias lookups return a position in that combined order.
 */
public interface SymlinkSort {
	/**
	 * Get the sorted node alias from the given index
	 * @param index The node index
	 * @return String
	 */
	public String getSortedNodeAlias(int index);

	/**
	 * Get the sorted property alias from the given index
	 * @param index The property index
	 * @return String
	 */
	public String getSortedPropertyAlias(int index);

	/**
	 * Get the sorted method alias from the given index
	 * @param index The method index
	 * @return String
	 */
	public String getSortedMethodAlias(int index);

	/**
	 * Get the sorted node index from the given alias
	 * @param alias The node alias
	 * @return The node index
	 */
	public int getSortedNodeIndex(String alias);

	/**
	 * Get the sorted property index from the given alias
	 * @param alias The property alias
	 * @return The property index
	 */
	public int getSortedPropertyIndex(String alias);

	/**
	 * Get the sorted method index from the given alias
	 * @param alias The method alias
	 * @return The method index
	 */
	public int getSortedMethodIndex(String alias);

}
