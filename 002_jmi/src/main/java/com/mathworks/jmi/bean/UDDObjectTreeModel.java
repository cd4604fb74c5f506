package com.mathworks.jmi.bean;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.swing.SwingUtilities;
import javax.swing.event.EventListenerList;
import javax.swing.event.TreeModelEvent;
import javax.swing.event.TreeModelListener;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreePath;

/**
 * A TreeModel for MATLAB objects.
 */
public class UDDObjectTreeModel implements TreeModel
{
	/**
	 * fUDDListeners maps each watched node to its UDDListenerAggregate; addAsListener keeps at
	 * most one entry per node. fLeafClasses holds class names as strings.
	 */
	protected UDDObject fRoot = null;
	protected EventListenerList fListenerList = new EventListenerList();
	protected Hashtable fUDDListeners = new Hashtable();
	protected Vector fLeafClasses = new Vector();
	
	/**
	 * Constructs a UDDObjectTreeModel with the given root.
	 * @param root the root of the tree.
	 */
	public UDDObjectTreeModel(UDDObject root)
	{
		if ( root == null )
			throw new IllegalArgumentException("root is null");
		fRoot = root;
		// Only the root is watched at construction; other nodes gain listeners when getChild
		// returns them or when an add event reports them.
		addAsListener(fRoot);
	}
	
	/**
	 * Constructs a UDDObjectTreeModel with the given root and leaf classes.
	 * A leaf class is one whose instances are leaves in the tree
	 * even if they have children. If the class of root's child
	 * or any of its descendants is in this list then it will be
	 * displayed as a leaf in the tree.
	 * @param root the root of the tree
	 * @param leafClasses an array of leaf class names
	 */
	public UDDObjectTreeModel(UDDObject root, String[] leafClasses)
	{
		if ( root == null )
			throw new IllegalArgumentException("root is null");
		fRoot = root;
		// Listeners are attached before leafClasses is read, so a null leafClasses throws
		// NullPointerException after the root is already being watched.
		addAsListener(fRoot);
		// NOTE: assuming that we can store the names and do simple string
		//       comparison here, as opposed to some better scheme based
		//       on actual class type comparison.
		// WARNING: what about class inheritance - don't we also want subclasses
		//          of a leaf class to also be displayed as leaves. Also, having
		//          subclasses may be easier to implement for the predefined
		//          MATLAB types.
		for (int i = 0; i < leafClasses.length; i++)
			fLeafClasses.addElement(leafClasses[i]);
	}

	/**
	 * Extension of UDDListener that invokes nodesWereInserted when 
	 * the ObjectChildAdded event occurs.
	 */
	class NodesInsertedListener extends UDDListener
	{
		private boolean fCreatedFromEventDispatchThread = false;
			
		/**
		 * @see com.mathworks.jmi.bean.UDDListener
		 */
		public NodesInsertedListener(UDDObject container)
		{
			super(container, "ObjectChildAdded");
			// This runs after super() has registered the listener, so an event handled before this
			// line sees false and notifies inline.
			fCreatedFromEventDispatchThread =
				SwingUtilities.isEventDispatchThread();
		}
		
		/**
		 * @see com.mathworks.jmi.bean.UDDListener
		 */
		public void execute(UDDObject container, UDDObject evt)
		{
			final UDDObject parent = (UDDObject)evt.getPropertyValue("Source");
			final UDDObject child = (UDDObject)evt.getPropertyValue("Child");
			
			// Each event reports exactly one child, hence one-element arrays; they are final so
			// the runnable below can capture them.
			final int[] childIndices = new int[1];
			final Object[] insertedChildren = new Object[1];

			// The count and indices are refreshed first so that child.getIndex() gives the child's
			// position after the insertion.
			parent.updateChildCount();
			updateChildIndices(parent);
			childIndices[0] = child.getIndex();
			insertedChildren[0] = child;
			
			// if the model is created in a non-EventDispatchThread
			// it can't be modified by events received in that thread
			addAsListener(child);
			// The child is watched before the tree event fires, so events below the new child are
			// caught too.
			Runnable runnable = new Runnable()
				{
					public void run()
					{
						nodesWereInserted(parent, childIndices,insertedChildren);
					}
				};
			// When the model was built on the Swing event thread, listeners are notified there
			// later; otherwise they are notified inline on the current thread.
			if ( fCreatedFromEventDispatchThread )
				SwingUtilities.invokeLater(runnable);
			else
				runnable.run();
		}
	}

	/**
	 * Calls fireTreeNodesInserted with the getPathToRoot(parent)
	 * as the path.
	 * @param parent new parent of children
	 * @param childIndices indices of new children nodes
	 * @param children objects for the new children
	 */
	protected void nodesWereInserted(UDDObject parent, int[] childIndices,
									 Object[] children)
	{
		fireTreeNodesInserted(this, getPathToRoot(parent),childIndices,children);
	}

	/**
	 * Extension of UDDListener that invokes nodesWereRemoved when
	 * the ObjectChildRemoved event occurs.
	 */
	class NodesRemovedListener extends UDDListener
	{
		private boolean fCreatedFromEventDispatchThread = false;
			
		/**
		 * @see com.mathworks.jmi.bean.UDDListener
		 */
		public NodesRemovedListener(UDDObject container)
		{
			super(container, "ObjectChildRemoved");
			fCreatedFromEventDispatchThread =
				SwingUtilities.isEventDispatchThread();
		}
		
		/**
		 * @see com.mathworks.jmi.bean.UDDListener
		 */
		public void execute(UDDObject container, UDDObject evt)
		{
			final UDDObject parent = (UDDObject)evt.getPropertyValue("Source");
			final UDDObject child = (UDDObject)evt.getPropertyValue("Child");
			
			final int[] childIndices = new int[1];
			final Object[] removedChildren = new Object[1];
			
			// The parent's count and indices are refreshed before childIndices takes the index the
			// child reports.
			parent.updateChildCount();
			updateChildIndices(parent);
			childIndices[0] = child.getIndex();
			removedChildren[0] = child;
			
			// make the parent realize that it has changed so childCount
			// will be updated.
			parent.setDirtyFlag();
			
			// if the model is created in a non-EventDispatchThread
			// it can't be modified by events received in that thread
			removeAsListener(child);
			Runnable runnable = new Runnable()
				{
					public void run()
					{
						nodesWereRemoved(parent, childIndices,removedChildren);
					}
				};
			if ( fCreatedFromEventDispatchThread )
				SwingUtilities.invokeLater(runnable);
			else
				runnable.run();
		}
	}
	
	/**
	 * Calls fireTreeNodesRemoved with the getPathToRoot(parent)
	 * as the path.
	 * @param parent parent of the removed children
	 * @param childIndices indices of removed children nodes
	 * @param children old objects for the removed children
	 */
	protected void nodesWereRemoved(UDDObject parent, int[] childIndices,
									Object[] children)
	{
		fireTreeNodesRemoved(this,getPathToRoot(parent),childIndices,children);
	}
	
	/**
	 * A class that encapsulates a NodesInsertedListener and a
	 * NodesRemovedListener for a given UDDObject.
	 */
	class UDDListenerAggregate
	{
		private NodesInsertedListener nil = null;
		private NodesRemovedListener nrl = null;
			
		UDDListenerAggregate(NodesInsertedListener nil,
							 NodesRemovedListener nrl)
		{
			this.nil = nil;
			this.nrl = nrl;
		}

		NodesInsertedListener getNodesInsertedListener()
		{
			return nil;
		}

		NodesRemovedListener getNodesRemovedListener()
		{
			return nrl;
		}
	}
	
	// Set correct child indices.
	protected void updateChildIndices(UDDObject parent)
	{
		updateChildIndices(parent, 0);
	}

	// Set correct child indices starting at startIndex.
	protected void updateChildIndices(UDDObject parent, int startIndex )
	{
		// Siblings are walked through firstDown and right. Example: children indexed 0, 1, 2 with
		// startIndex 1 call updateIndex on the second and third. The update starts at the first
		// child whose cached index is startIndex or more, so after a removal, when the siblings
		// that followed still hold indices one too high, they are updated too.
		UDDObject child = (UDDObject)parent.firstDown();
		
		// Find the starting child.
		while ( child != null )
		{
			if ( child.getIndex() >= startIndex )
				break;
			child = (UDDObject)child.right();
		}
		// Go down the line and update the indices if there are any children.
		while ( child != null )
		{
			child.updateIndex();
			child = (UDDObject)child.right();
		}
	}
		
	private void addAsListener(UDDObject newNode)
	{
		// getChild calls this on every fetch, so without this guard repeated fetches would stack
		// duplicate listeners on a node.
		if (!fUDDListeners.containsKey(newNode))
		{
			NodesInsertedListener nil = new NodesInsertedListener(newNode);
			NodesRemovedListener rl = new NodesRemovedListener( newNode );
			UDDListenerAggregate nl = new UDDListenerAggregate(nil, rl);
			fUDDListeners.put(newNode, nl);
		}
	}

	private void removeAsListener(UDDObject oldNode)
	{
		if (fUDDListeners.containsKey(oldNode))
		{
			UDDListenerAggregate nl =
				(UDDListenerAggregate)fUDDListeners.get(oldNode);
			// Both listeners are disposed before the entry is dropped, so no listener is left
			// without a map entry that could dispose it.
			nl.getNodesInsertedListener().dispose();
			nl.getNodesRemovedListener().dispose();
			fUDDListeners.remove(oldNode);
			// Watched descendants of a removed node are unwatched as well.
			for (Object c = oldNode.firstDown(); c != null; c = ((UDDObject)c).right())
				removeAsListener((UDDObject)c);
		}
	}

	/**
	 * Builds the parents of node up to and including the root node,
	 * where the original node is the last element in the returned array.
	 * The length of the returned array gives the node's depth in the
	 * tree.
	 * @param aNode the UDDObject to get the path for
	 * @return an array of UDDObjects giving the path, where the first
	 *         element in the path is the root
	 *
	 */
	public UDDObject[] getPathToRoot(UDDObject aNode)
	{
		return getPathToRoot(aNode, 0);
	}


	/**
	 * Builds the parents of node up to and including the root node,
	 * where the original node is the last element in the returned array.
	 * The length of the returned array gives the node's depth in the
	 * tree.
	 * @param aNode the UDDObject to get the path for
	 * @param depth an int giving the number of steps already taken to
	 * reach the child of the node upon where the original node should
	 * be added
 	 * @return an array of UDDObjects giving the path, where the first
	 *         element in the path is the root.
	 */
	protected UDDObject[] getPathToRoot(UDDObject aNode, int depth)
	{
		// Example: root R, child A, grandchild B. getPathToRoot(B, 0) reaches R at depth 3 and
		// allocates three slots; unwinding places R at 0, A at 1 and B at 2. If aNode is not under
		// fRoot, the walk stops at a null parent and the path starts at the topmost ancestor
		// instead. A null node with depth 0 returns null.
		UDDObject[] retNodes;
		// This method recurses, traversing towards the root in order
		// size the array. On the way back, it fills in the nodes,
		// starting from the root and working back to the original node.
		if (aNode == null)
		{
			if (depth == 0)
				return null;
			else
				retNodes = new UDDObject[depth];
		}
		else
		{
			depth++;
			if (aNode == fRoot)
				retNodes = new UDDObject[depth];
			else
				retNodes = getPathToRoot((UDDObject)aNode.up(), depth);
			// Each frame fills the slot length - depth; depth is one smaller in each outer frame,
			// so slots fill from the root end back toward the original node.
			retNodes[retNodes.length - depth] = aNode;
		}
		return retNodes;
	}

	/**
	 * @return a UDDObject which is the parent's childIndex'th child
 	 * @see javax.swing.tree.TreeModel#getChild
	 */
	public Object getChild(Object parent, int index)
	{
		// Listeners are attached lazily, only to children that have been fetched.
		UDDObject obj = ((UDDObject)parent).getChildAt(index);
		// NOTE: this code is for the lazy add method
		//       when isLeaf() is used to check that we have
		//       got the all children
		addAsListener(obj);
		return obj;
	}
	
	/**
	 * @return an int giving the number of children the parent
	 *         UDDObject has.
 	 * @see javax.swing.tree.TreeModel#getChildCount
	 */
	public int getChildCount(Object parent)
	{
		return ((UDDObject)parent).getChildCount();
	}
	
	/**
	 * @return an int giving the index of child in parent; -1 returned
	 *         when either parent or child is null or child does not
	 *         belong to the parent.
 	 * @see javax.swing.tree.TreeModel#getIndexOfChild
	 */
	public int getIndexOfChild(Object parent, Object child)
	{
		if (parent == null || child == null)
			return -1;
		return ((UDDObject)parent).getIndexOfChild((UDDObject)child);
	}
	
	/**
	 * @return the root of the tree.
	 * @see javax.swing.tree.TreeModel#getRoot
	 */
	public Object getRoot()
	{
		return fRoot;
	}
	
	/**
	 * isLeaf returns true if the class name of the node
	 * matches or contains one of the leaf class names.
	 * @return true if node is leaf node.
	 * @see javax.swing.tree.TreeModel#isLeaf
	 */
	public boolean isLeaf(Object node) {
		String claz = ((UDDObject)node).getClassName();
		// NOTE: here we are doing simple string comparison with the
		//       name of the class and the names of the leaf classes
		//       stored in the model. We should really use isA
		//       class comparison...but this might be difficult
		//       to do with fully stubbed out MATLAB classes.
		for (Enumeration e = fLeafClasses.elements(); e.hasMoreElements();)
		{
			String className = (String)e.nextElement();
			// an exact match or a class name containing the leaf class
			// name counts as a leaf
			if (claz.equals(className) || claz.indexOf(className) != -1)
				return true;
		}

		// Use the UDDObject to see if node is a leaf.
		return ((UDDObject)node).isLeaf();
	}
	
	/**
	 * Adds the listener to this TreeModel.
	 * @param tml the listener to add
	 * @see javax.swing.tree.TreeModel#addTreeModelListener
	 */
	public void addTreeModelListener(TreeModelListener tml) {
		fListenerList.add(TreeModelListener.class,tml);
	}

	/**
	 * Removes the listener from this TreeModel.
	 * @param tml the listener to remove
	 * @see javax.swing.tree.TreeModel#removeTreeModelListener
	 */
	public void removeTreeModelListener(TreeModelListener tml) {
		fListenerList.remove(TreeModelListener.class,tml);
	}

	/**
	 * Unimplemented; changes to the model are not made through
	 * this method.
	 * @see javax.swing.tree.TreeModel#valueForPathChanged
	 */
	public void valueForPathChanged(TreePath tree, Object node)
	{
	}

	// treeNodesChanged notification facility
	protected void fireTreeNodesChanged(Object source, Object[] path,
										int[] childIndices,
										Object[] children) {
		// Guaranteed to return a non-null array
		Object[] listeners = fListenerList.getListenerList();
		// Process the listeners last to first, notifying
		// those that are interested in this event
		TreeModelEvent newEvent = null;
		// EventListenerList stores (class, listener) pairs, so the loop steps by two from the last
		// pair and listeners[i + 1] is the listener. Later-added listeners are notified first, and
		// the event is created at most once, only if a TreeModelListener is present.
		for (int i = listeners.length - 2; i >= 0; i -= 2) {
			if (listeners[i] == TreeModelListener.class) {
				// Lazily create the event:
				if (newEvent == null)
					newEvent = new TreeModelEvent(source, path, childIndices,
												  children);
				((TreeModelListener)listeners[i + 1]).treeNodesChanged(newEvent);
			}
		}
	}
	
	// treeNodesInserted notification facility
	protected void fireTreeNodesInserted(Object source, Object[] path,
										int[] childIndices, Object[] children) {
		// Guaranteed to return a non-null array
		Object[] listeners = fListenerList.getListenerList();
		// Process the listeners last to first, notifying
		// those that are interested in this event
		TreeModelEvent newEvent = null;
		// Same pairwise walk, last listener first.
		for (int i = listeners.length - 2; i >= 0; i -= 2) {
			if (listeners[i] == TreeModelListener.class) {
				// Lazily create the event:
				if (newEvent == null)
					newEvent = new TreeModelEvent(source, path, childIndices,
												  children);
				((TreeModelListener)listeners[i + 1]).treeNodesInserted(newEvent);
			}
		}
	}
	
	// treeNodesRemoved notification facility
	protected void fireTreeNodesRemoved(Object source, Object[] path,
										int[] childIndices, Object[] children) {
		// Guaranteed to return a non-null array
		Object[] listeners = fListenerList.getListenerList();
		// Process the listeners last to first, notifying
		// those that are interested in this event
		TreeModelEvent newEvent = null;
		// Same pairwise walk, last listener first.
		for (int i = listeners.length - 2; i >= 0; i -= 2) {
			if (listeners[i] == TreeModelListener.class) {
				// Lazily create the event:
				if (newEvent == null)
					newEvent = new TreeModelEvent(source, path, childIndices,
												  children);
				((TreeModelListener)listeners[i + 1]).treeNodesRemoved(newEvent);
			}
		}
	}

	// treeStructureChanged notification facility
	protected void fireTreeStructureChanged(Object source, Object[] path,
							  int[] childIndices, Object[] children) {
		// Guaranteed to return a non-null array
		Object[] listeners = fListenerList.getListenerList();
		// Process the listeners last to first, notifying
		// those that are interested in this event
		TreeModelEvent newEvent = null;
		// Same pairwise walk, last listener first.
		for (int i = listeners.length - 2; i >= 0; i -= 2) {
			if (listeners[i] == TreeModelListener.class) {
				// Lazily create the event:
				if (newEvent == null)
					newEvent = new TreeModelEvent(source, path, childIndices,
												  children);
				((TreeModelListener)listeners[i + 1]).treeStructureChanged(newEvent);
			}
		}
	}
}
