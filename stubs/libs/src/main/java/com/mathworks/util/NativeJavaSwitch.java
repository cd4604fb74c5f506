// Stand-in for the host program's class com.mathworks.util.NativeJavaSwitch: whether native
// libraries may be loaded. The stand-in host always allows it.
package com.mathworks.util;

public class NativeJavaSwitch {
    public static boolean isLoadingEnabled() {
        return true;
    }
}
