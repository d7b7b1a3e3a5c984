package quasalor.protocol.client.lw3.response;

import java.util.ArrayList;

import quasalor.protocol.client.lw3.Path;

/**
 * Contains the parsed tree response.
 * 
 * @see Node
 * @see Property
 * @see Method
 */
public class TreeResponse extends Response {
	// ATTRIBUTES---------------------------------------------------------------
	protected ArrayList<Node> nodes;
	protected ArrayList<Property> properties;
	protected ArrayList<Method> methods;

	/**
	 * Shared instance rooted at "/" that starts with no nodes, properties or methods.
	 */
	public static final TreeResponse EMPTY = new TreeResponse(new Path("/"));

	// CONSTRUCTOR--------------------------------------------------------------
	/**
	 * Constructor creating a {@code TreeResponse} object and initializing
	 * {@code Items}.
	 * 
	 * @param path
	 *            is passed to the parent object.
	 */
	TreeResponse(Path path) {
		super(path);
		nodes = new ArrayList<Node>();
		properties = new ArrayList<Property>();
		methods = new ArrayList<Method>();
	}

	// METHODS------------------------------------------------------------------
	void addElement(TreeResponseElement element) {
		// Each element goes into one of three lists by its type, and any other type is ignored.
		// Duplicates by equals() are dropped, so each list keeps first-insertion order with no
		// repeats.
		if (element instanceof Node) {
			if (!nodes.contains(element)) {
				nodes.add((Node) element);
			}
		} else if (element instanceof Property) {
			if (!properties.contains(element)) {
				properties.add((Property) element);
			}
		} else if (element instanceof Method) {
			if (!methods.contains(element)) {
				methods.add((Method) element);
			}
		}
	}

	/**
	 * Returns the {@code Node} object on the given index.
	 * 
	 * @param index
	 *            of the {@code Node} object.
	 * @return {@code Node} object or {@code null}.
	 */
	public Node getNode(int index) {
		// An out-of-range index returns null rather than throwing. On an empty list, every index
		// is out of range.
		if (index < 0 || index >= nodes.size()) {
			return null;
		}
		return nodes.get(index);
	}

	/**
	 * @return the number of {@code Node} objects of the response.
	 */
	public int getNodeCount() {
		return this.nodes.size();
	}

	/**
	 * Returns the {@code Property} object on the given index.
	 * 
	 * @param index
	 *            of the {@code Property} object.
	 * @return {@code Property} object or {@code null}.
	 */
	public Property getProperty(int index) {
		if (index < 0 || index >= properties.size()) {
			return null;
		}
		return properties.get(index);
	}

	/**
	 * Returns the {@code Property} object with the given alias.
	 * 
	 * @param alias
	 *            of the {@code Property}.
	 * @return {@code Property} object or {@code null}.
	 */
	public Property getProperty(String alias) {
		// Linear scan; the first property whose alias equals the argument wins.
		for (Property prop : properties) {
			if (prop.getAlias().equals(alias)) {
				return prop;
			}
		}
		return null;
	}

	/**
	 * @return the number of {@code Property} objects of the response.
	 */
	public int getPropertyCount() {
		return this.properties.size();
	}

	/**
	 * Returns the {@code Method} object on the given index or {@code null} if
	 * the given index is out of bounds.
	 * 
	 * @param index
	 *            of the {@code Method} object.
	 * @return {@code Method} object or {@code null}.
	 */
	public Method getMethod(int index) {
		if (index < 0 || index >= methods.size()) {
			return null;
		}
		return methods.get(index);
	}

	/**
	 * @return the number of {@code Method} objects of the response.
	 */
	public int getMethodCount() {
		return this.methods.size();
	}

	@Override
	/**
	 * Concatenates all parsed elements to Strings regularly used by the device and returns
	 * it in the following order: nodes, properties and methods.
	 * @see java.lang.Object#toString() 
	 * @return the concatenated parsed response.
	 */
	public String toString() {
		// Each element is followed by CRLF: nodes first, then properties, then methods.
		StringBuilder sb = new StringBuilder();
		for (Node node : nodes) {
			sb.append(node.toString() + "\r\n");
		}

		for (Property property : properties) {
			sb.append(property.toString() + "\r\n");
		}

		for (Method method : methods) {
			sb.append(method.toString() + "\r\n");
		}
		
		// trim() drops the final CRLF, so an empty response gives "" and a single node gives just
		// its text.
		return sb.toString().trim();
	}

	/**
	 * Interface for Tree element classification.
	 */
	public interface TreeResponseElement {
		/**
		 * @return the path of the {@code TreeResponseElement} implementation.
		 */
		public Path getPath();
	}
}
