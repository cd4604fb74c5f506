/*
 * Reports which Java level is in use or was requested, and which platform MATLAB runs on, by
 * forwarding to NativeMatlab. Each level query passes one of the JMI_ codes to useJava or
 * wasJavaLevelRequested. The platform queries read three parallel eight-entry tables at an index
 * that is fetched once from native code and then cached.
 */
package com.mathworks.jmi;

/**
* Support functions for determining which level of Java is in use and
* which platform MATLAB is running on.
*/

public class Support {
    /**
     * Passed unchanged to platformIndex and used nowhere else.
     */
    private static final long checksum = 1257339496L;
    /**
     * Level codes 1 to 6. These are the only values this class passes to useJava and
     * wasJavaLevelRequested.
     */
    private static final int  JMI_NONE = 1;
    private static final int  JMI_JVM = 2;
    private static final int  JMI_AWT = 3;
    private static final int  JMI_SWING = 4;
    private static final int  JMI_MWT = 5;
    private static final int  JMI_DESKTOP = 6;
    /**
     * Row indices into Computer, Arch and MexExt. Each table must list its platforms in this
     * order.
     */
    private static final int  JMIP_GLNX86 = 0;
    private static final int  JMIP_GLNXA64 = 1;
    private static final int  JMIP_SOL2 = 2;
    private static final int  JMIP_SOL64 = 3;
    private static final int  JMIP_MAC = 4;
    private static final int  JMIP_PCWIN = 5;
    private static final int  JMIP_PCWIN64 = 6;
    private static final int  JMIP_MACI = 7;

    private Support() {
    }

    /**
     * Each query is synchronized on Support.class, and the native level methods are also
     * synchronized, on NativeMatlab.class.
     */
    public static synchronized boolean useJVM() {
        return NativeMatlab.useJava(JMI_JVM);
    }

    public static synchronized boolean wasLevelRequestedJVM() {
        return NativeMatlab.wasJavaLevelRequested(JMI_JVM);
    }

    public static synchronized boolean useAWT() {
        return NativeMatlab.useJava(JMI_AWT);
    }

    public static synchronized boolean wasLevelRequestedAWT() {
        return NativeMatlab.wasJavaLevelRequested(JMI_AWT);
    }

    public static synchronized boolean useSwing() {
        return NativeMatlab.useJava(JMI_SWING);
    }

    public static synchronized boolean wasLevelRequestedSwing() {
        return NativeMatlab.wasJavaLevelRequested(JMI_SWING);
    }

    public static synchronized boolean useMWT() {
        return NativeMatlab.useJava(JMI_MWT);
    }

    public static synchronized boolean wasLevelRequestedMWT() {
        return NativeMatlab.wasJavaLevelRequested(JMI_MWT);
    }

    public static synchronized boolean useDesktop() {
        return NativeMatlab.useJava(JMI_DESKTOP);
    }

    public static synchronized boolean wasLevelRequestedDesktop() {
        return NativeMatlab.wasJavaLevelRequested(JMI_DESKTOP);
    }

    /**
     * Row i in all three tables describes one platform. For example, index 5 gives "PCWIN",
     * "win32" and ".mexw32".
     */
    private static final String Computer[] = {
        "GLNX86",      // JMIP_GLNX86
        "GLNXA64",     // JMIP_GLNXA64
        "SOL2",        // JMIP_SOL2
        "SOL64",       // JMIP_SOL64
        "MAC",         // JMIP_MAC
        "PCWIN",       // JMIP_PCWIN
        "PCWIN64",     // JMIP_PCWIN64
        "MACI"         // JMIP_MACI
    };

    private static final String Arch[] = {
        "glnx86",      // JMIP_GLNX86
        "glnxa64",     // JMIP_GLNXA64
        "sol2",        // JMIP_SOL2
        "sol64",       // JMIP_SOL64
        "mac",         // JMIP_MAC
        "win32",       // JMIP_PCWIN
        "win64",       // JMIP_PCWIN64
        "maci"         // JMIP_MACI
    };

    private static final String MexExt[] = {
        ".mexglx",     // JMIP_GLNX86
        ".mexa64",     // JMIP_GLNXA64
        ".mexsol",     // JMIP_SOL2
        ".mexs64",     // JMIP_SOL64
        ".mexmac",     // JMIP_MAC
        ".mexw32",     // JMIP_PCWIN
        ".mexw64",     // JMIP_PCWIN64
        ".mexmaci"     // JMIP_MACI
    };

    /**
     * -1 means not fetched yet. The first successful platformIndex call stores the index for every
     * later lookup.
     */
    private static int spIndex = -1;

    /**
     * If the native library is not linked, this returns "Unknown" and leaves spIndex at -1, so the
     * next call tries again.
     */
    private static String indexString(String ss[]) {
        if (spIndex == -1) {
            try {
                spIndex = NativeMatlab.platformIndex(checksum);
            } catch(UnsatisfiedLinkError ex) {
                return "Unknown";
            }
        }
        return ss[spIndex];
    }

    /**
     * Returns the whole table in platform-index order, not only the current platform's entry.
     */
    public static String [] allMexExtensions() {
        return MexExt;
    }

    public static String [] allArches() {
        return Arch;
    }

    public static String [] allComputers() {
        return Computer;
    }

    /**
     * With a native index of 1, this yields "glnxa64".
     */
    public static String arch() {
        return indexString(Arch);
    }

    public static String computer() {
        return indexString(Computer);
    }

    public static String mexExtension() {
        return indexString(MexExt);
    }
}
