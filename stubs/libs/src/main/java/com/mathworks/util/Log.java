// Stand-in for the host program's class com.mathworks.util.Log: exception and debug logging to
// standard output.
package com.mathworks.util;

public class Log {
    private static volatile boolean sLogging = false;

    public static void logException(Throwable t) {
        t.printStackTrace();
    }

    public static boolean isLogging() {
        return sLogging;
    }

    public static void setLogging(boolean logging) {
        sLogging = logging;
    }

    public static void printLn(String s) {
        if (sLogging) {
            System.out.println(s);
        }
    }

    public static void log(String s) {
        if (sLogging) {
            System.out.print(s);
        }
    }
}
