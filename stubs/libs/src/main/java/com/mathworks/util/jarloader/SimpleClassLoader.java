// Stand-in for the host program's class com.mathworks.util.jarloader.SimpleClassLoader: a named
// class loader that defines classes from bytes handed to it and loads all others through its parent.
package com.mathworks.util.jarloader;

public class SimpleClassLoader extends ClassLoader {
    private SimpleClassLoader(String name, ClassLoader parent) {
	super(name, parent);
    }

    /** A null parent means the loader of this class, which also sees the jmi library. */
    public static SimpleClassLoader createLoader(String name, ClassLoader parent) {
	return new SimpleClassLoader(name, parent != null ? parent : SimpleClassLoader.class.getClassLoader());
    }

    public Class defineClassFromBytes(String name, byte[] bytes) {
	return defineClass(name, bytes, 0, bytes.length);
    }
}
