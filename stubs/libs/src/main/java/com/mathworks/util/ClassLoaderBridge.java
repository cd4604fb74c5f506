// Stand-in for the host program's class com.mathworks.util.ClassLoaderBridge: holds the supplier
// that the host's class lookups go to.
package com.mathworks.util;

public class ClassLoaderBridge {
    private static volatile ClassLoaderSupplier sSupplier;

    public static void setSupplier(ClassLoaderSupplier supplier) {
        sSupplier = supplier;
    }
}
