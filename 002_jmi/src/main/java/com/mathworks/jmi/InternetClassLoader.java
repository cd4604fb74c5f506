package com.mathworks.jmi;

import java.net.URL;
import java.net.URLClassLoader;

/**
 * Loader for the http: and ftp: entries of the class path in the old mode. Its parent is the
 * file-system loader of the same generation.
 */
public class InternetClassLoader extends URLClassLoader {
    private int fDebuggingID;

    public InternetClassLoader(URL[] urls, ClassLoader parent, int debugID) {
        super(urls, parent);
        fDebuggingID = debugID;
    }

    protected void finalize() throws Throwable {
        if (ClassLoaderManager.getCurrentVerboseLevel() >= ClassLoaderManager.VERBOSE_2) {
            System.out.println("Garbage collected ClassLoader. ID: " + fDebuggingID);
        }
    }
}
