// Stand-in for the host program's class com.mathworks.util.jarloader.SimpleClassLoader: a named
// class loader that defines classes from bytes handed to it and loads all others through its parent.
// All these loaders share one class space: a class that a loader's parent lacks is looked up
// through the parents of the other loaders, so that classes generated in one loader can use the
// classes of a jar that another loader's parent reads.
package com.mathworks.util.jarloader;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class SimpleClassLoader extends ClassLoader {
    private static final List<SimpleClassLoader> sLoaders = new CopyOnWriteArrayList<>();
    /** Set while a thread looks through the other loaders, so that a search never starts another. */
    private static final ThreadLocal<Boolean> sSearching = new ThreadLocal<>();

    private SimpleClassLoader(String name, ClassLoader parent) {
	super(name.isEmpty() ? null : name, parent); // Java allows no empty loader name
    }

    /** A null parent means the loader of this class, which also sees the jmi library. */
    public static SimpleClassLoader createLoader(String name, ClassLoader parent) {
	SimpleClassLoader loader = new SimpleClassLoader(name, parent != null ? parent : SimpleClassLoader.class.getClassLoader());
	sLoaders.add(loader);
	return loader;
    }

    public Class defineClassFromBytes(String name, byte[] bytes) {
	return defineClass(name, bytes, 0, bytes.length);
    }

    protected Class findClass(String name) throws ClassNotFoundException {
	if (sSearching.get() != null)
	    throw new ClassNotFoundException(name);
	sSearching.set(Boolean.TRUE);
	try {
	    for (SimpleClassLoader other : sLoaders) {
		try {
		    if (other != this)
			return other.getParent().loadClass(name);
		} catch (ClassNotFoundException e) {
		    // not there; try the next one
		}
	    }
	} finally {
	    sSearching.remove();
	}
	throw new ClassNotFoundException(name);
    }
}
