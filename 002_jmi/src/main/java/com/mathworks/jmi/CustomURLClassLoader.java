package com.mathworks.jmi;

import java.io.File;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * URL-based counterpart of CustomClassLoader, used for the dynamic class path. The inherited
 * loadClass asks the parent first; findClass fails once the loader is invalid, and findLibrary
 * locks the loader against reloading once it has resolved a native library.
 */
public class CustomURLClassLoader extends URLClassLoader {
    private boolean fIsValid = true;
    private int fDebuggingID;
    private int fVerbose;
    private boolean fDoRecordClassCache;
    // Maps class name to the Class defined here, filled while recording is on.
    private Hashtable fClassCache = new Hashtable();
    private boolean fIsLocked = false;

    private Vector fNativeLibraryPath = null;
    private Hashtable fNativeLibraryCache = new Hashtable();

    public CustomURLClassLoader(ClassLoader parent, URL[] urls, Vector nativeLibPath, int debugID,
                                boolean recordClassCache, int verbose) {
        super(new URL[0], parent);
        // Entries createURL could not build are null; they are skipped.
        for (int i = 0; i < urls.length; i++) {
            if (urls[i] != null) {
                addURL(urls[i]);
            }
        }
        fNativeLibraryPath = nativeLibPath;
        fDebuggingID = debugID;
        fDoRecordClassCache = recordClassCache;
        fVerbose = verbose;
    }

    public void setValid(boolean valid) {
        fIsValid = valid;
    }

    public boolean isLocked() {
        return fIsLocked;
    }

    public void setVerbose(int verbose) {
        fVerbose = verbose;
    }

    public void debugSetDoRecordClassCache(boolean doRecordClassCache) {
        fDoRecordClassCache = doRecordClassCache;
    }

    public Hashtable debugGetClassCache() {
        return fClassCache;
    }

    protected Class findClass(String name) throws ClassNotFoundException {
        if (fVerbose >= ClassLoaderManager.VERBOSE_2) {
            System.out.println("Searching for class in URL class path: " + name);
        }
        if (!fIsValid) {
            throw new ClassNotFoundException(name);
        }
        Class c = super.findClass(name);
        if (fVerbose >= ClassLoaderManager.VERBOSE_1) {
            System.out.println("Loaded " + name + " (class loader ID: " + fDebuggingID + ")");
        }
        if (fDoRecordClassCache) {
            fClassCache.put(name, c);
        }
        return c;
    }

    /**
     * As in CustomClassLoader: the mapped name is looked up in each directory of the native
     * library path, the first regular file wins and locks the loader. Null leaves the lookup to
     * the runtime's default library path.
     */
    protected String findLibrary(String libName) {
        libName = System.mapLibraryName(libName);
        String libFileName = (String) fNativeLibraryCache.get(libName);
        if (libFileName == null) {
            for (Enumeration e = fNativeLibraryPath.elements(); e.hasMoreElements(); ) {
                File file = new File((String) e.nextElement(), libName);
                if (file.isFile()) {
                    libFileName = file.getAbsolutePath();
                    if (fVerbose >= ClassLoaderManager.VERBOSE_1) {
                        System.out.println("Loaded native library: " + libName + " from " + libFileName);
                    }
                    fIsLocked = true;
                    fNativeLibraryCache.put(libName, libFileName);
                    break;
                }
            }
        }
        return libFileName;
    }

    /**
     * Lists one cached library path per line, each prefixed with "*"; null when none was resolved.
     */
    public String getLoadedNativeLibrariesString() {
        StringBuffer buf = null;
        Enumeration nativeLibraries = fNativeLibraryCache.elements();
        while (nativeLibraries.hasMoreElements()) {
            if (buf == null) {
                buf = new StringBuffer();
            }
            buf.append("*" + nativeLibraries.nextElement() + "\n");
        }
        return (buf != null) ? buf.toString() : null;
    }
}
