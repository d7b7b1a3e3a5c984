/*
 * Holds one node of an alias-keyed tree, with ordered child nodes, ordered attributes and a parent
 * link. Nodes and attributes are looked up by alias ignoring case, either directly, up the parent
 * chain with getInheritedAttribute, or from the root with a slash path in getAbsoluteAttribute.
 * Each add, remove and rename is reported to this node's NodeChangeListener list. Listeners that
 * are DefaultChangeListener instances are copied onto a child when it is added and taken off when
 * it is removed, so one set on a root reaches nodes attached beneath it later.
 */
package quasalor.firmwarepackage.node;

import java.util.ArrayList;
import java.util.Iterator;

import quasalor.firmwarepackage.DefaultChangeListener;
import quasalor.firmwarepackage.FirmwarePackageException;
import quasalor.firmwarepackage.attribute.FirmwarePackageAttribute;

public class FirmwarePackageNode
{
	public static final String ATTRIBUTE_ID = "_id"; 
	
	/**
	 * Path segment and lookup key; every child and attribute search compares it ignoring case.
	 */
	protected String alias;
	protected FirmwarePackageNode parent;
	protected ArrayList<FirmwarePackageNode> nodes;
	/**
	 * Aliases stay unique ignoring case as long as additions go through addAttribute, which
	 * replaces a match in place.
	 */
	protected ArrayList<FirmwarePackageAttribute> attributes;
	private ArrayList<NodeChangeListener> listeners;
	
	public FirmwarePackageNode(String alias)
	{
		this(alias,null);
	}
	
	/**
	 * Storing a parent here does not list this node among the parent's children; only addNode does
	 * that.
	 */
	public FirmwarePackageNode(String alias, FirmwarePackageNode parent)
	{
		this.alias = alias;
		this.parent = parent;
		nodes = new ArrayList<>();
		attributes = new ArrayList<>();
		listeners = new ArrayList<>();
	}
	
	@Override
	public String toString()
	{
		return alias;
	}
	
	public String getAlias()
	{
		return alias;
	}
	
	public void setAlias(String name)
	{
		String oldName = alias;
		alias = name;
		// The event fires after the change, so listeners read the new alias from the node and the
		// old one from the argument.
		fireNodeRenamed(oldName);
	}
	
	public FirmwarePackageNode getParent()
	{
		return parent;
	}
	
	public String getPath()
	{
		// The root adds no segment, so for root > A > B the result is "/A/B", and a root on its
		// own yields an empty path.
		String path = "";
		FirmwarePackageNode node = this;
		while(node.getParent() != null)
		{
			path = "/" + node.getAlias() + path;
			node = node.getParent();
		}
		return path;
	}
	
	public String getID()
	{
		// When no _id attribute exists, the value comes from the fallback attribute built by
		// getAttributeDefault instead of an exception.
		return getAttributeDefault(ATTRIBUTE_ID,"").getValueAsString();
	}

	public int getAttributeCount()
	{
		return attributes.size();
	}
	
	public FirmwarePackageAttribute addAttribute(FirmwarePackageAttribute attribute)
	{
		// An attribute whose alias matches ignoring case is swapped in at the same index, so the
		// order is kept; this branch fires no attributeAdded event.
		for(int index = 0; index < attributes.size(); index++)
		{
			FirmwarePackageAttribute attr = attributes.get(index);
			if(attr.getAlias().equalsIgnoreCase(attribute.getAlias()))
			{
				attributes.remove(index);
				attributes.add(index,attribute);
				attribute.setParent(this);
				addDefaultListeners(attribute);
				return attribute;
			}
		}
		// New aliases go to the end and are announced only after the default listeners are
		// attached, so a listener reacting to the event sees the attribute already wired.
		attributes.add(attribute);
		attribute.setParent(this);
		addDefaultListeners(attribute);
		fireAttributeAdded(attribute);
		return attribute;
	}

	public FirmwarePackageAttribute addAttribute(String alias, String value) throws FirmwarePackageException
	{
		return addAttribute(FirmwarePackageAttribute.createAttribute(alias,value,this));
	}
	
	public FirmwarePackageAttribute removeAttribute(FirmwarePackageAttribute attribute) throws FirmwarePackageException
	{
		// The argument only supplies the alias, so the stored attribute with that alias is the one
		// detached and returned; a missing alias throws here before anything changes.
		attribute = getAttribute(attribute.getAlias());
		attribute.setParent(null);
		attributes.remove(attribute);
		removeDefaultListeners(attribute);
		fireAttributeRemoved(attribute);
		return attribute;
	}
	
	public FirmwarePackageAttribute getAttribute(int index) throws FirmwarePackageException
	{
		if(index < attributes.size())
			return attributes.get(index);
		throw new FirmwarePackageException(this,"Index out of bounds.");
	}
	
	public FirmwarePackageAttribute getAttribute(String alias) throws FirmwarePackageException
	{
		for(int index = 0; index < getAttributeCount(); index++)
		{
			FirmwarePackageAttribute attribute = getAttribute(index);
			if(attribute.getAlias().equalsIgnoreCase(alias))
				return attribute;
		}
		// The loop returns the first case-insensitive match; the message shows the alias in lower
		// case.
		throw new FirmwarePackageException(this,"Attribute " + alias.toLowerCase() + " is missing.");
	}

	public boolean isAttributeEquals(String alias, String value) throws FirmwarePackageException
	{
		return getAttribute(alias).getValueAsString().equalsIgnoreCase(value);
	}
	
	public FirmwarePackageAttribute getAttributeDefault(String alias,String defaultValue)
	{
		try
		{
			return getAttribute(alias);
		}
		catch(FirmwarePackageException e)
		{
			// Only the missing-attribute case is caught; the fallback is built from the given
			// alias and default, with this node as parent.
			return FirmwarePackageAttribute.createAttributeAnyway(alias,defaultValue,this);
		}		
	}
	
	public int getNodeCount()
	{
		return nodes.size();
	}
	
	public FirmwarePackageNode addNode(FirmwarePackageNode node)
	{
		// The class keeps Object's equals, so adding the same node object again returns it without
		// change or event.
		if(!nodes.contains(node))
		{
			nodes.add(node);
			node.parent = this;
			// Only the added node itself receives this node's default listeners; children it
			// already holds are not touched.
			addDefaultListeners(node);
			fireNodeAdded(node);
		}
		return node;
	}

	public FirmwarePackageNode addNode(String alias)
	{
		return addNode(new FirmwarePackageNode(alias));
	}

	public FirmwarePackageNode removeNode(FirmwarePackageNode node) throws FirmwarePackageException
	{
		// Order of removal: detach the node, drop the default listeners, then notify this node's
		// listeners.
		if(!nodes.contains(node))
			throw new FirmwarePackageException(this,"Node " + node.getAlias().toUpperCase() + " is missing.");
		node.parent = null;
		nodes.remove(node);
		removeDefaultListeners(node);
		fireNodeRemoved(node);
		return node;
	}
	
	public FirmwarePackageNode getNode(int index) throws FirmwarePackageException
	{
		if(index < nodes.size())
			return nodes.get(index);
		throw new FirmwarePackageException(this,"Index out of bounds.");
	}
	
	public FirmwarePackageNode getNode(String alias) throws FirmwarePackageException
	{
		for(int index = 0; index < getNodeCount(); index++)
		{
			FirmwarePackageNode node = getNode(index);
			if(node.getAlias().equalsIgnoreCase(alias))
				return node;
		}
		throw new FirmwarePackageException(this,"Node " + alias.toUpperCase() + " is missing.");
	}
	
	/**
	* Gives back attribute identified by node and attribute alias.
	* Node can be found under this node, attribute can be found under specified node.
	*
	* @param  alias             Alias of the node relative to this (this node has a node with that alias).
	* @param  attribute_alias   Alias of the attribute for the given node by alias.
	* @return                   Attribute.
	* @exception FirmwarePackageException  Missing node or attribute (acc. to parameters).
	*/
	public FirmwarePackageAttribute getNodeAttribute(String alias, String attribute_alias) throws FirmwarePackageException
	{
		return getNode(alias).getAttribute(attribute_alias);
	}
	
	/**
	* Gives back attribute by alias searching this node first, then its parents up to the root.
	* The alias is matched as a case-insensitive regular expression.
	*
	* @param  alias             Alias of the attribute.
	* @return                   Attribute.
	* @exception FirmwarePackageException  Missing attribute.
	*/
	public FirmwarePackageAttribute getInheritedAttribute(String alias) throws FirmwarePackageException
	{
		FirmwarePackageNode node = this;
		while(node != null)
		{
			for(int i=0;i<node.getAttributeCount();i++)
			{
				// Both sides are lowercased and the alias acts as a regular expression, so "ver.*"
				// matches "VERSION"; the nearest node wins, then the first attribute in list
				// order.
				if(node.getAttribute(i).getAlias().toLowerCase().matches(alias.toLowerCase()))
					return node.getAttribute(i);
			}
			node = node.getParent();
		}
		throw new FirmwarePackageException(this,"Inherited Attribute " + alias.toUpperCase() + " is missing.");
	}

	/**
	* Gives back pointed attribute identified by path (/node[/node]*.attribute)
	*
	* @param  path    The path that points to the attribute from the root of the tree.
	* @return         Attribute.
	* @exception FirmwarePackageException  Malformed path or missing node or attribute (acc. to parameters).
	*/
	public FirmwarePackageAttribute getAbsoluteAttribute(String path) throws FirmwarePackageException
	{
		// Collects the ancestors below the root, root-most first: for root > A > C the list is [A,
		// C], and node ends at the root.
		ArrayList<FirmwarePackageNode> nodes = new ArrayList<FirmwarePackageNode>();
		FirmwarePackageNode node = this;
		while(node.getParent() != null)
		{
			nodes.add(0,node);
			node = node.getParent();
		}
		int i = -1;
		int j = 0;
		// Each pass strips the leading slash and cuts the segment at the next slash, or at the dot
		// if no slash remains, so a dot before a later slash stays in the node alias.
		while(path.charAt(0) == '/')
		{
			path = path.substring(1);
			i = path.indexOf("/");
			if(i == -1)
			{
				i = path.indexOf(".");
				if(i == -1)
					throw new FirmwarePackageException("Malformed path provided: " + path);
			}
			// Segments that match the collected chain take their nodes from it; the first mismatch
			// searches the current node's children and sets j to -1 to stop using the chain. From
			// C, "/A/B.x" takes A from the chain, finds B under A and returns x.
			if(j >= 0 && j < nodes.size() && nodes.get(j).getAlias().equalsIgnoreCase(path.substring(0,i)))
				node = nodes.get(j++);
			else
			{
				node = node.getNode(path.substring(0,i));
				j = -1;
			}
			path = path.substring(i);
			if(path.charAt(0) == '.')
				return node.getAttribute(path.substring(1));
		}
		// Reached only when the path does not start with a slash, because each cut leaves a
		// remainder that starts with a slash or a dot.
		throw new FirmwarePackageException("Malformed path provided: " + path);
	}

	/**
	* Resets value of all attributes under the node and child nodes.
	*
	* @exception FirmwarePackageException  For list change problems.
	*/
	public void resetAttributes() throws FirmwarePackageException
	{
		resetChildAttributes(this);
	}
	/**
	 * Depth first: clears this node's attribute values, then each child subtree in order.
	 */
	private void resetChildAttributes(FirmwarePackageNode node) throws FirmwarePackageException
	{
		int i;
		for(i=0; i<node.getAttributeCount();i++)
			node.getAttribute(i).clearValue();

		for(i=0; i<node.getNodeCount();i++)
			resetChildAttributes(node.getNode(i));
	}

	/*
	 * Methods for NodeChangeListener functions
	 */
	
	public void addChangeListener(NodeChangeListener listener)
	{
		if(!listeners.contains(listener))
			listeners.add(listener);
	}
	
	public void removeChangeListener(NodeChangeListener listener)
	{
		listeners.remove(listener);
	}
	
	/**
	 * Drops every listener except DefaultChangeListener instances, which stay so that propagation
	 * to new children continues.
	 */
	public void removeAllChangeListener()
	{
		Iterator<NodeChangeListener> i = listeners.iterator();
		while(i.hasNext())
		{
			NodeChangeListener listener = i.next();
			if(!(listener instanceof DefaultChangeListener))
				i.remove();
		}
	}
	
	protected void fireNodeAdded(FirmwarePackageNode newNode)
	{
		for(NodeChangeListener listener:listeners)
			listener.nodeAdded(this, newNode);
	}
	
	protected void fireNodeRemoved(FirmwarePackageNode oldNode)
	{
		for(NodeChangeListener listener:listeners)
			listener.nodeRemoved(this, oldNode);
	}
	
	protected void fireAttributeAdded(FirmwarePackageAttribute newAttribute)
	{
		for(NodeChangeListener listener:listeners)
			listener.attributeAdded(this, newAttribute);
	}

	protected void fireAttributeRemoved(FirmwarePackageAttribute oldAttribute)
	{
		for(NodeChangeListener listener:listeners)
			listener.attributeRemoved(this, oldAttribute);
	}

	protected void fireNodeRenamed(String oldName)
	{
		for(NodeChangeListener listener:listeners)
			listener.nodeRenamed(this, oldName);
	}
	
	/*
	 * Methods for DefaultChangeListener management
	 */

	private ArrayList<DefaultChangeListener> getDefaultListeners()
	{
		ArrayList<DefaultChangeListener> ret = new ArrayList<DefaultChangeListener>();
		for(NodeChangeListener listener:listeners)
		{
			if(listener instanceof DefaultChangeListener)
				ret.add((DefaultChangeListener)listener);
		}
		return ret;
	}
	private void addDefaultListeners(FirmwarePackageNode node)
	{
		for(DefaultChangeListener listener:getDefaultListeners())
			node.addChangeListener(listener);
	}
	private void addDefaultListeners(FirmwarePackageAttribute attribute)
	{
		for(DefaultChangeListener listener:getDefaultListeners())
			attribute.addChangeListener(listener);
	}
	private void removeDefaultListeners(FirmwarePackageNode node)
	{
		for(DefaultChangeListener listener:getDefaultListeners())
			node.removeChangeListener(listener);
	}
	private void removeDefaultListeners(FirmwarePackageAttribute attribute)
	{
		for(DefaultChangeListener listener:getDefaultListeners())
			attribute.removeChangeListener(listener);
	}

}
