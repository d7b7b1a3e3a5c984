/*
 * Keeps a tree of named child nodes, where each node also holds properties and methods, all looked
 * up by alias ignoring case. Children, properties and methods live in three lists, each guarded by
 * its own lock object. Attaching a child through addNodeAt detaches it from any previous parent,
 * hands the new parent's event dispatcher to the whole subtree, runs the nodeAdded hook and then
 * fires a created event. Removal clears the parent and dispatcher, runs nodeRemoved and fires a
 * deleted event. Created, deleted, renamed and changed events (the last from Property.setValue)
 * are dispatched only while a dispatcher is set.
 */
package quasalor.protocol.server.lw3.tree;

import java.util.ArrayList;

import quasalor.protocol.server.lw3.access.Access;
import quasalor.protocol.server.lw3.access.AccessID;
import quasalor.protocol.server.lw3.access.Rights;
import quasalor.protocol.server.lw3.event.ChangedEvent;
import quasalor.protocol.server.lw3.event.CreatedEvent;
import quasalor.protocol.server.lw3.event.DeletedEvent;
import quasalor.protocol.server.lw3.event.EventDispatcher;
import quasalor.protocol.server.lw3.event.RenamedEvent;

/**
 * Base generic node.
 *
 */
public class Node {

    /**
     * Reparents in an order that matters: setParent first detaches the node from its old parent,
     * then the whole subtree takes the new parent's dispatcher (or null), and only then do the
     * hooks run. Moving a node from A to B therefore runs nodeRemoved inside A's removal, and A
     * fires its deleted event, before nodeAdded runs here.
     */
    protected static final void setNodeParent(Node node, Node parent) {
        Node oldParent = node.parent;
        node.setParent(parent);
        node.setEventDispatcherDeep(parent == null ? null : parent.eventDispatcher);
        // Node itself does not override equals, so for plain nodes this is an identity check, and
        // setting the same parent again runs no hook.
        if ((parent != null) && (parent.equals(oldParent) == false)) {
            node.nodeAdded();
        }
        else if ((parent == null) && (oldParent != null)) {
            node.nodeRemoved();
        }
    }
    
    /**
     * Properties keep only a back reference and have no hooks or dispatcher to pass on;
     * Property.setValue uses this parent to fire changed events.
     */
    protected static final void setPropertyParent(Property property, Node parent) {
        property.setParent(parent);
    }

    protected String alias;
    protected Node parent;
    /**
     * There is no setter, so publicity is fixed at construction; containsPublic reads it on the
     * ancestors' behalf.
     */
    private boolean isPublic;
    protected String description;
    protected Access access;
    
    /**
     * Shared by the whole subtree through setEventDispatcherDeep; it is null until the node is
     * attached under a node that has one or is set directly, and while it is null every fire
     * method does nothing.
     */
    protected EventDispatcher eventDispatcher;
    /**
     * addNodeAt never adds a second child whose alias matches an existing one ignoring case; it
     * returns the existing child instead.
     */
    protected ArrayList<Node> nodes;
    protected ArrayList<Property> properties;
    protected ArrayList<Method> methods;
    
    /**
     * There is one lock per list, so child, property and method changes don't block each other;
     * the locks are reentrant, which the nested count and get calls inside synchronized blocks
     * rely on.
     */
    protected Object nodesSemaphore = new Object();
    protected Object propertiesSemaphore = new Object();
    protected Object methodsSemaphore = new Object();
    
    
    // creates a non-public node
    public Node(String alias) {
        this(alias, false);
    }
    
    public Node(String alias, boolean isPublic) {
        this.isPublic = isPublic;
        this.alias = alias;
        this.access = new Access(Rights.READ_WRITE);
        
        nodes = new ArrayList<Node>();
        properties = new ArrayList<Property>();
        methods = new ArrayList<Method>();
    }
    
    public boolean isPublic() {
        return this.isPublic;
    }
    
    /**
     * Looks only at descendants and never at this node, searching depth-first and stopping at the
     * first public one found.
     */
    public boolean containsPublic() {
        synchronized (nodesSemaphore) {
            for (int i = 0; i < getNodeCount(); i++) {
                Node node = getNode(i);
                if (node.isPublic() || node.containsPublic()) {
                    return true;
                }
            }
        }
        return false;
    }
    
    public String getAlias() {
        return this.alias;
    }
    
    public void setAlias(String alias) {
        setAlias(alias, true);
    }
    
    /**
     * The renamed event carries the previous alias; passing false renames without any event.
     */
    public void setAlias(String alias, boolean fireEvent) {
        String oldAlias = this.alias;
        this.alias = alias;
        if (fireEvent) {
            fireNodeRenamedEvent(this, oldAlias);
        }
    }
    
    public Node getParent() {
        return this.parent;
    }
    
    /**
     * The old parent looks the child up by alias, so it drops whichever child has this alias and
     * fires its deleted event; when called from removeNode(int) the child is already out of the
     * list, so the lookup finds nothing.
     */
    protected void setParent(Node parent) {
        if (this.parent != null) {
            this.parent.removeNode(this);
        }
        this.parent = parent;
    }
    
    /**
     * A root has an empty path, so its toString is just its alias. For example, with a root
     * aliased "/", child "A" gets path "/" and prints "/A", and its child "B" gets "/A/" and
     * prints "/A/B".
     */
    public String getPath() {
        String parentPath = getParent() == null ? "" : getParent().toString();
        if (parentPath.equals("/") || parentPath.isEmpty()) {
            return parentPath;
        }
        return parentPath + "/";
    }
    
    public Node[] getChildrenDeep() {
        ArrayList<Node> array = new ArrayList<Node>();
        processChildren(this, array);
        Node[] ret = new Node[array.size()];
        for (int i = 0; i < array.size(); i++) {
            ret[i] = array.get(i);
        }
        return ret;
    }
    
    /**
     * Walks depth-first in pre-order. Each node's children are copied under its lock, and the
     * lock is released before the walk descends, so no two node locks are held together.
     */
    protected void processChildren(Node node, ArrayList<Node> array) {
        for (Node item : node.getChildren()) {
            array.add(item);
            processChildren(item, array);
        }
    }
    
    /**
     * Returns a snapshot taken under the lock, so later changes to the list don't affect the
     * returned array.
     */
    public Node[] getChildren() {
        synchronized (nodesSemaphore) {
            Node[] array = new Node[getNodeCount()];
            for (int i = 0; i < array.length; i++) {
                array[i] = getNode(i);
            }
            return array;
        }
    }
    
    public String getDescription() {
        return description;
    }
    
    public void setDescription(String description) {
        this.description = description;
    }
    
    public Rights getAccess(AccessID id) {
        return access.getRights(id);
    }
    
    public void setAccess(AccessID id, Rights rights) {
        access.setRights(id, rights);
    }
    
    @Override
    public String toString() {
        return getPath() + alias;
    }
    
    /**
     * Empty hooks for subclasses; setNodeParent calls nodeAdded and nodeRemoved, while nothing in
     * this class calls nodeOpened or nodeClosed.
     */
    protected void nodeAdded() {
    }
    
    protected void nodeRemoved() {
    }
    
    public void nodeOpened() {
    }
    
    public void nodeClosed() {
    }
    
    /**
     * Sets this node first, then recurses while still holding its lock, so a parent's lock is held
     * while each child's lock is taken.
     */
    public void setEventDispatcherDeep(EventDispatcher eventDispatcher) {
        this.eventDispatcher = eventDispatcher;
        synchronized (nodesSemaphore) {
            for (int i = 0; i < getNodeCount(); i++) {
                getNode(i).setEventDispatcherDeep(eventDispatcher);
            }
        }
    }
    
    /**
     * Each fire method builds its event only when a dispatcher is set, and otherwise drops it.
     */
    protected final void fireNodeCreatedEvent(Node source, Node createdNode) {
        if (eventDispatcher != null) {
            eventDispatcher.dispatchEvent(new CreatedEvent(source, createdNode));
        }
    }
    
    protected final void fireNodeDeletedEvent(Node source, Node deletedNode) {
        if (eventDispatcher != null) {
            eventDispatcher.dispatchEvent(new DeletedEvent(source, deletedNode));
        }
    }
    
    protected final void fireNodeRenamedEvent(Node source, String oldNodeName) {
        if (eventDispatcher != null) {
            eventDispatcher.dispatchEvent(new RenamedEvent(source, oldNodeName));
        }
    }
    
    protected final void fireNodeChangedEvent(Node source, Property property, String oldValue) {
        if (eventDispatcher != null) {
            eventDispatcher.dispatchEvent(new ChangedEvent(source, property, oldValue));
        }
    }
    
    public Node addNode(String alias) {
        return addNodeAt(alias, -1);
    }
    
    public Node addNode(Node node) {
        return addNodeAt(node, -1);
    }
    
    public Node addNodeAt(String alias, int index) {        
        Node node = new Node(alias);
        return addNodeAt(node, index);
    }
    
    public Node addNodeAt(Node node, int index) {
        synchronized (nodesSemaphore) {            
            // circular parent reference prevention
            for (Node ancestor = this; ancestor != null; ancestor = ancestor.getParent()) {
                if (node.equals(ancestor)) {
                    throw new IllegalArgumentException("Circular reference detected!");
                }
            }
            
            // old node has same alias?
            Node oldNode = getNode(getNodeIndex(node));
            // The match is by alias ignoring case, not identity: if "Video" exists, adding a node
            // named "video" returns the existing child and leaves the argument unattached, so
            // callers must use the returned node.
            if (oldNode != null) {
                return oldNode;
            }
            
            // rearrange index
            int count = getNodeCount();
            // A negative or too-large index appends: with 3 children, index -1 or 7 becomes 3.
            if ((index >= count) || (index < 0)) {
                index = count;
            }
            
            // add new node
            nodes.add(index, node);
            // The node is inserted before reparenting; setNodeParent then detaches it from its
            // previous parent and hands down this node's dispatcher, so the created event below
            // reaches the dispatcher the subtree now shares.
            setNodeParent(node, this);
            
            // fire create event
            fireNodeCreatedEvent(this, node);
            
            return node;
        }
    }
    
    /**
     * Removes from the front until the list is empty; each removal runs its own hook and fires its
     * own deleted event.
     */
    public void removeAllNode() {
        synchronized (nodesSemaphore) {
            while (getNodeCount() > 0) {
                removeNode(0);
            }
        }
    }
    
    /**
     * The lookup is by alias, so a different object with the same alias ignoring case is removed
     * too; an unknown node gives index -1, and nothing happens.
     */
    public void removeNode(Node node) {
        if (node == null) {
            return;
        }
        synchronized (nodesSemaphore) {
            removeNode(getNodeIndex(node));
        }
    }
    
    public void removeNode(String alias) {
        synchronized (nodesSemaphore) {
            removeNode(getNodeIndex(alias));
        }
    }
    
    /**
     * An out-of-range index does nothing. Clearing the parent takes the dispatcher off the whole
     * removed subtree, but the deleted event goes through this node's dispatcher, which is
     * unchanged.
     */
    public void removeNode(int index) {
        synchronized (nodesSemaphore) {
            Node removed = getNode(index);
            if (removed != null) {
                if (nodes.remove(index) != null) {
                    setNodeParent(removed, null);
                    fireNodeDeletedEvent(this, removed);
                }
            }
        }
    }
    
    public Node getNode(String alias) {
        synchronized (nodesSemaphore) {
            return getNode(getNodeIndex(alias));
        }
    }
    
    /**
     * Returns null instead of throwing for any out-of-range index, including the -1 from failed
     * lookups; this is what lets the alias-based getters and removers accept unknown names.
     */
    public Node getNode(int index) {
        synchronized (nodesSemaphore) {
            if ((index < 0) || (index > nodes.size() - 1)) {
                return null;
            }
            return nodes.get(index);
        }
    }
    
    public int getNodeIndex(Node node) {
        if (node == null) {
            return -1;
        }
        return getNodeIndex(node.getAlias());
    }
    
    /**
     * Linear scan ignoring case; a null alias matches nothing and gives -1.
     */
    public int getNodeIndex(String alias) {
        synchronized (nodesSemaphore) {
            for (int i = 0; i < getNodeCount(); i++) {
                Node node = getNode(i);
                if (node.getAlias().equalsIgnoreCase(alias)) {
                    return i;
                }
            }
        }
        return -1;
    }
    
    public int getNodeCount() {
        synchronized (nodesSemaphore) {
            return nodes.size();
        }
    }
    
    public Property addProperty(String alias, String value, boolean isReadOnly) {
        return addPropertyAt(alias, value, isReadOnly, -1);
    }
    
    public Property addProperty(Property property) {
        return addPropertyAt(property, -1);
    }
    
    public Property addPropertyAt(String alias, String value, boolean isReadOnly, int index) {
        Property property = new Property(alias, value, isReadOnly);
        return addPropertyAt(property, index);
    }
    
    /**
     * With an existing alias, the old property is kept and only the value is copied through its
     * setValue, which runs the old validator and may reject the value without any error. The new
     * property's validator, access and description are dropped, and it gets no parent.
     */
    public Property addPropertyAt(Property property, int index) {
        synchronized (propertiesSemaphore) {
            
            // old property with same alias already exist?
            Property oldProperty = getProperty(getPropertyIndex(property));
            if (oldProperty != null) {
                oldProperty.setValue(property.getValue());
                return oldProperty;
            }
            
            // rearrange index
            int count = getPropertyCount();
            if ((index >= count) || (index < 0)) {
                index = count;
            }
            
            // add property
            setPropertyParent(property, this);
            // The property already has this node as its parent, so its later value changes fire
            // changed events here; adding a property fires no created event.
            properties.add(index, property);
            
            return property;
        }
    }
    
    public void removeAllProperty() {
        synchronized (propertiesSemaphore) {
            while (getPropertyCount() > 0) {
                removeProperty(0);
            }
        }
    }
    
    public void removeProperty(Property property) {
        if (property == null) {
            return;
        }
        synchronized (propertiesSemaphore) {
            removeProperty(getPropertyIndex(property));
        }
    }
    
    public void removeProperty(String alias) {
        synchronized (propertiesSemaphore) {
            removeProperty(getPropertyIndex(alias));
        }
    }
    
    /**
     * Clearing the parent stops the removed property from firing changed events through this node;
     * no deleted event is sent for properties.
     */
    public void removeProperty(int index) {
        synchronized (propertiesSemaphore) {
            Property prop = getProperty(index);
            if (prop != null) {
                if (properties.remove(index) != null) {
                    setPropertyParent(prop, null);
                }
            }
        }
    }
    
    public Property getProperty(String alias) {
        synchronized (propertiesSemaphore) {
            return getProperty(getPropertyIndex(alias));
        }
    }
    
    public Property getProperty(int index) {
        synchronized (propertiesSemaphore) {
            if ((index < 0) || (index > properties.size() - 1)) {
                return null;
            }
            return properties.get(index);
        }
    }
    
    public int getPropertyIndex(Property property) {
        if (property == null) {
            return -1;
        }
        return getPropertyIndex(property.getAlias());
    }
    
    public int getPropertyIndex(String alias) {
        synchronized (propertiesSemaphore) {
            for (int i = 0; i < getPropertyCount(); i++) {
                Property prop = getProperty(i);
                if (prop.getAlias().equalsIgnoreCase(alias)) {
                    return i;
                }
            }
        }
        return -1;
    }
    
    public int getPropertyCount() {
        synchronized (propertiesSemaphore) {
            return properties.size();
        }
    }
    
    public Method addMethod(Method method) {
        return addMethodAt(method, -1);
    }
    
    /**
     * A method with an existing alias (ignoring case) is replaced, not kept, and the index is
     * clamped against the shortened count. For example, with [a, b, c], adding "B" at index 5
     * removes b, clamps 5 to 2 and gives [a, c, B]. Methods get no parent and fire no events.
     */
    public Method addMethodAt(Method method, int index) {
        synchronized (methodsSemaphore) {
            Method oldMethod = getMethod(getMethodIndex(method));
            if (oldMethod != null) {
                removeMethod(oldMethod);
            }
            
            int count = getMethodCount();
            if ((index >= count) || (index < 0)) {
                index = count;
            }
            
            methods.add(index, method);
        }
        return method;
    }
    
    public void removeAllMethod() {
        synchronized (methodsSemaphore) {
            while (getMethodCount() > 0) {
                removeMethod(0);
            }
        }
    }
    
    public void removeMethod(Method method) {
        if (method == null) {
            return;
        }
        synchronized (methodsSemaphore) {
            removeMethod(getMethodIndex(method));
        }
    }
    
    public void removeMethod(String alias) {
        synchronized (methodsSemaphore) {
            removeMethod(getMethodIndex(alias));
        }
    }        
    
    /**
     * An out-of-range index, such as -1 from a failed lookup, is ignored.
     */
    public void removeMethod(int index) {
        synchronized (methodsSemaphore) {
            Method method = getMethod(index);
            if (method != null) {
                methods.remove(index);
            }
        }
    }
    
    public Method getMethod(String alias) {
        synchronized (methodsSemaphore) {
            return getMethod(getMethodIndex(alias));
        }
    }
    
    public Method getMethod(int index) {
        synchronized (methodsSemaphore) {
            if ((index < 0) || (index > methods.size() - 1)) {
                return null;
            }
            return methods.get(index);
        }
    }
    
    public int getMethodIndex(Method method) {
        if (method == null) {
            return -1;
        }
        return getMethodIndex(method.getAlias());
    }
    
    public int getMethodIndex(String alias) {
        synchronized (methodsSemaphore) {
            for (int i = 0; i < getMethodCount(); i++) {
                Method method = getMethod(i);
                if (method.getAlias().equalsIgnoreCase(alias)) {
                    return i;
                }
            }
        }
        return -1;
    }
    
    public int getMethodCount() {
        synchronized (methodsSemaphore) {
            return methods.size();
        }
    }
}
