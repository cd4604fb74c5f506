// Stand-in for the host program's class com.mathworks.util.FactoryUtils: the registry of the
// suppliers MATLAB installs for the host's Java code.
package com.mathworks.util;

public class FactoryUtils {
    private static volatile FactoryUtilSupplier sDirectorySeed;
    private static volatile FactoryUtilSupplier sCSHelpViewer;
    private static volatile FactoryUtilSupplier sRestoreMatlabWindows;
    private static volatile FactoryUtilSupplier sDisableMatlabWindows;
    private static volatile FactoryUtilSupplier sProcessPendingEvents;
    private static volatile FactoryUtilSupplier sProcessExposeEvents;
    private static volatile FactoryUtilSupplier sMatlabWait;
    private static volatile FactoryUtilSupplier sMatlabNotify;
    private static volatile FactoryUtilSupplier sIsMatlabThread;
    private static volatile FactoryUtilSupplier sInvokeAndWait;

    public static void setDirectorySeed(FactoryUtilSupplier s) {
        sDirectorySeed = s;
    }

    public static void setCSHelpViewer(FactoryUtilSupplier s) {
        sCSHelpViewer = s;
    }

    public static void setRestoreMatlabWindows(FactoryUtilSupplier s) {
        sRestoreMatlabWindows = s;
    }

    public static void setDisableMatlabWindows(FactoryUtilSupplier s) {
        sDisableMatlabWindows = s;
    }

    public static void setProcessPendingEvents(FactoryUtilSupplier s) {
        sProcessPendingEvents = s;
    }

    public static void setProcessExposeEvents(FactoryUtilSupplier s) {
        sProcessExposeEvents = s;
    }

    public static void setMatlabWait(FactoryUtilSupplier s) {
        sMatlabWait = s;
    }

    public static void setMatlabNotify(FactoryUtilSupplier s) {
        sMatlabNotify = s;
    }

    public static void setIsMatlabThread(FactoryUtilSupplier s) {
        sIsMatlabThread = s;
    }

    public static void setInvokeAndWait(FactoryUtilSupplier s) {
        sInvokeAndWait = s;
    }
}
