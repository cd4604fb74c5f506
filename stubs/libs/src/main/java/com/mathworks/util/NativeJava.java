// Stand-in for the host program's class com.mathworks.util.NativeJava: the hooks of the host's
// native Java support library, which the stand-in does not have.
package com.mathworks.util;

public class NativeJava {
    public static boolean nativeLibraryExists() {
        return false;
    }

    // Tells the native library that MATLAB is initialized; there is no library to tell.
    public static void MatlabInitialized() {
    }
}
