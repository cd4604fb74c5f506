package com.mathworks.jmi.bean;

/**
 * A host object as the UDD tree model and UDDListener see it; the host hands these in.
 */
public interface UDDObject
{
	Object getPropertyValue(String name);

	void updateChildCount();

	void setDirtyFlag();

	void updateIndex();

	/** The index cached by the last updateIndex. */
	int getIndex();

	Object firstDown();

	Object right();

	Object up();

	UDDObject getChildAt(int index);

	int getChildCount();

	int getIndexOfChild(UDDObject child);

	String getClassName();

	boolean isLeaf();
}
