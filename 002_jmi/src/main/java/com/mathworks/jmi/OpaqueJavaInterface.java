package com.mathworks.jmi;

import java.util.Vector;

/**
 * Keeps the class loaders whose classes are reached by name from the host.
 */
public class OpaqueJavaInterface {
    private static Vector sClassLoaders = new Vector();

    public static void registerClassLoader(ClassLoader loader) {
	sClassLoaders.addElement(loader);
    }
}
