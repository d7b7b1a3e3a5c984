package quasalor.protocol.server.lw3.symlink;

import quasalor.protocol.server.lw3.tree.Node;

class SymlinkVirtualNode extends Node {
	/** The symlinked path */
	private String path;

	/**
	 * Create a virtual node
	 * @param path The path to the node
	 */
	public SymlinkVirtualNode(String path) {
		// The alias is the text after the last "/", or the whole path when there is none.
		super(path.substring(path.lastIndexOf("/") + 1));
		this.path = path;
	}
	
	@Override
	public String toString() {
		return path;
	}

}
