// Stand-in for the host program's interface com.mathworks.util.ClassLoaderSupplier: finds classes
// for the host's Java code.
package com.mathworks.util;

public interface ClassLoaderSupplier {
    Class findClass(String name) throws ClassNotFoundException;
}
