/*
 * Loads classes, resources and native libraries from its own list of directories and zip or jar
 * archives, on top of a parent loader. findClass reads class bytes from the first path entry that
 * holds them, defines the class and caches it by name. getResourceAsStream tries system resources
 * before this loader's path, while findResource tries this loader's path first. findLibrary
 * resolves native libraries against its own directory list, caches them and locks the loader.
 * Setting the loader invalid makes findClass refuse every name, including ones already cached.
 */
package com.mathworks.jmi;

import com.mathworks.util.FileUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class CustomClassLoader extends ClassLoader {
    private boolean fIsValid = true;
    private int fDebuggingID;
    /**
     * Maps a dotted class name to the Class this loader defined for it; only
     * loadClassFromClassPath fills it.
     */
    private Hashtable fClassCache = new Hashtable(200);
    private String[] fClassPath = null;
    /**
     * Becomes true the first time findLibrary resolves a library; no shown code sets it back to
     * false.
     */
    private boolean fIsLocked = false;

    private Vector fNativeLibraryPath = null;
    /**
     * Maps a platform library file name to its absolute path, for example "libfoo.so" to
     * "/opt/lib/libfoo.so" on Linux.
     */
    private Hashtable fNativeLibraryCache = new Hashtable();

    public void setValid(boolean valid) {
        fIsValid = valid;
    }
    public boolean isValid() {
        return fIsValid;
    }
    public boolean isLocked() {
        return fIsLocked;
    }
    
    public CustomClassLoader(ClassLoader parent, String[] classPath, Vector nativeLib, int IdNbr){
        super(parent);
        fClassPath = classPath;
        fNativeLibraryPath = nativeLib;
        fDebuggingID = IdNbr;
    }

    /**
     * Returns the cached class so that defineClass never runs twice for one name, which would
     * throw LinkageError. When the loader is invalid it throws without a message, even for names
     * already in the cache.
     */
    public Class findClass(String name) throws ClassNotFoundException{
        if (ClassLoaderManager.getCurrentVerboseLevel() >= ClassLoaderManager.VERBOSE_2) {
            System.out.println("Searching for class in file system: " + name);
        }
        Class c = null;
        if (fIsValid) {
            if((c = (Class) fClassCache.get(name)) == null) { 
                c = loadClassFromClassPath(name);
            }
        } else {
            throw new ClassNotFoundException();
        }
        return c;
    }

    protected Class loadClassFromClassPath(String name) throws ClassNotFoundException {
        Class loadedClass = null;
        byte[] bytes = null;
        File file = null;

        // Entries are tried in order and the first one that yields bytes wins. An entry that is
        // neither a directory nor a regular file, such as a missing path, is skipped.
        for (int i = 0; i < fClassPath.length; i++) {
            //Look for the class in this class path entry (directory or compressed archive).
            bytes = null;
            String classFile = fClassPath[i];

            file = new File(classFile);
            try {
                if (file.isDirectory()) {
                    bytes = loadBytesFromDirectory(file, name);
                } else if (file.isFile()) {
                    bytes = loadBytesFromZipfile(file, name);
                }
            } catch (Exception e) {} //Do nothing; error handled below.
            if (bytes != null) {
                break;
            }
        }
        // After the loop, file still names the entry where the bytes were found. An empty path
        // array leaves bytes null, so the name is reported as not found.
        if (bytes == null) {
            throw new ClassNotFoundException(name);
        } else {
            if (ClassLoaderManager.getCurrentVerboseLevel() >= ClassLoaderManager.VERBOSE_1) {
                System.out.println("Found " + name + " in: " + file.getAbsolutePath());
                System.out.println("Loaded " + name + " from: " + file.getAbsolutePath() + " [" + bytes.length + " bytes]");
            } 
            // Errors from defineClass, such as ClassFormatError, propagate, and the class is
            // cached only after it is defined successfully.
            loadedClass = defineClass(name, bytes, 0, bytes.length);
            fClassCache.put(name, loadedClass);
        }
        return loadedClass;
    }
    
    protected static byte[] loadBytesFromDirectory(File classDir, String name) 
            throws Exception {
    	// Assume class names come in as dot separated strings:  foo.bar.src.Myclass
        String classFile = name.replace('.',File.separatorChar) + ".class";
        // For "foo.bar.Myclass" under "/lib" this resolves to "/lib/foo/bar/Myclass.class" on
        // Unix.
        File file = new File(classDir, classFile);
        
        // Load the class file
        if (file.exists()) {
            FileInputStream is = new FileInputStream(file);
            try {
                return loadBytesFromStream(is);
            } finally {
                // Closes the stream even when reading fails; a read failure itself comes back as
                // null.
                is.close();
            }
        }
        return null;
    }

    protected static byte[] loadBytesFromZipfile(File zipFileName, String name) throws Exception {
        if (ClassLoaderManager.getCurrentVerboseLevel() >= ClassLoaderManager.VERBOSE_2) {
            System.out.println("Loading Bytes From Compressed archive: " + zipFileName +" " + name);
        }

    	// Assume class names come in as dot separated strings:  foo.bar.src.Myclass
        String classFile = name.replace('.','/') + ".class";
        ZipEntry entry;
        // Opening a file that is not a zip archive throws here, and the caller catches that as a
        // miss.
        ZipFile zipFile  = new ZipFile(zipFileName);

        try {
            // Zip entry names always use '/', so "foo.bar.Myclass" looks up
            // "foo/bar/Myclass.class" on every platform.
            entry = zipFile.getEntry(classFile);

            if (entry == null) {
                return null;
            }

            /* the .getInputStream() file throws ZipException if the compressed archive
             * is corrupt.
             */
            InputStream is = zipFile.getInputStream(entry);
            return loadBytesFromStream(is);
        } finally {
            // The entry stream is read to the end before the archive is closed here.
            zipFile.close();
        }
    }

    /**
     * Buffers the whole stream in memory. Any copy error returns null, which callers treat as not
     * found. The stream is left open for the caller to close.
     */
    protected static byte[] loadBytesFromStream(InputStream is)
    {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        try {
            FileUtils.copyStream(is, baos);
            return baos.toByteArray();
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * The JVM calls this with the bare name given to System.loadLibrary. Returning null lets the
     * runtime search its default library path.
     */
    protected String findLibrary(String libName) {
        String fileSep = System.getProperty("file.separator");
        String  libFileName =  new String(); /* either a full path to the library or null. */
        File file = null;
        libName = System.mapLibraryName(libName);
        libFileName = (String) fNativeLibraryCache.get(libName);
        // A cache hit returns the stored path at once, skipping the directory scan and the log
        // line.
        if (libFileName == null) {
            if (ClassLoaderManager.getCurrentVerboseLevel() >= ClassLoaderManager.VERBOSE_1){
                System.out.println("FileSystem:findLibrary: " + libName);
            }
            for (Enumeration elementEnum = fNativeLibraryPath.elements(); elementEnum.hasMoreElements(); ) {

                String libraryDir = (String) elementEnum.nextElement();

                // For a directory "/opt/lib" and name "foo" on Linux this checks
                // "/opt/lib/libfoo.so".
                file = new File(libraryDir + fileSep + libName);
                if (file.isFile()) {
                    libFileName =  file.getAbsolutePath();
                    if (ClassLoaderManager.getCurrentVerboseLevel() >= ClassLoaderManager.VERBOSE_1) {
                        System.out.println("Loaded native library: " +
                                libName + " from " + libFileName);
                    }
                    // A resolved native library ties this loader to that library, so it is marked
                    // locked before the path is cached.
                    fIsLocked = true;
                    fNativeLibraryCache.put(libName,libFileName);
                    break;
                }
            }
        }
        return libFileName;

    }

    /**
     * A resource on the system class path shadows one of the same name in this loader's path;
     * findResource uses the reverse order.
     */
    public java.io.InputStream getResourceAsStream(String name) {

        if (ClassLoaderManager.getCurrentVerboseLevel() >= ClassLoaderManager.VERBOSE_2) {
            System.out.println("getResourceAsStream: " + name);
        }
        InputStream is = null;
        java.io.File resourceDir = null;

        /*
         * Before looking in the add'l directories; look in the system resources.
         */
        is = getSystemResourceAsStream(name);
        if (is == null) {
            for (int i = 0; i < fClassPath.length; i++) {
                String classFile = fClassPath[i];
                resourceDir = new java.io.File(classFile);
                // Any entry that is not a directory is treated as an archive. If it does not
                // exist, ZipFile fails and loadResourceFromZipfile returns null.
                if (resourceDir.isDirectory()) {
                    is = loadResourceFromDirectory(resourceDir, name);
                } else {
                    is = loadResourceFromZipfile(resourceDir, name);
                }
                if (is != null) {
                    return is;
                }
            }
        }
        return is;
    }

    /**
     * The returned FileInputStream belongs to the caller, who must close it.
     */
    private static InputStream loadResourceFromDirectory(File resourceDir, String name) {
    	// Assume resource names come in as slash separated strings:  /foo/bar/src/myResource.txt
        String resourceFile = name.replace('/',File.separatorChar);
        File file = new File(resourceDir,resourceFile);
        
        // Load the resource file
        if (file.exists()) {
            InputStream is;
            try {
                is = new FileInputStream(file);
            } catch (java.io.FileNotFoundException fnf) {
                is = null;
            }
            return is;
        }
        return null;
    }

    /**
     * The name is used unchanged as the entry name, so it must be a relative path with '/'
     * separators.
     */
    private static InputStream loadResourceFromZipfile(File classDirFile, String name) {

    	// Assume resource names come in as slash separated strings:  foo/bar/src/myResource.txt
        String resourceFile = name;
        ZipEntry entry;
        InputStream is = null;
        // The entry is read into memory so the archive can be closed before returning.
        try (ZipFile zipFile = new ZipFile(classDirFile)) {
            entry = zipFile.getEntry(resourceFile);
            if (entry == null) {
                return null;
            }
            byte[] bytes = loadBytesFromStream(zipFile.getInputStream(entry));
            is = (bytes != null) ? new java.io.ByteArrayInputStream(bytes) : null;
        } catch (java.io.IOException ioe) {
            return null;
        }
        return is;
    }

    /**
     * Searches this loader's path first and falls back to the system class path only when no entry
     * holds the name.
     */
    protected URL findResource(String name) {
        if (ClassLoaderManager.getCurrentVerboseLevel() >= ClassLoaderManager.VERBOSE_2) {
            System.out.println("findResource: " + name);
        }

        URL url = null;
        String classFile = null;
        java.io.File resourceDir = null;

        for (int i = 0; i < fClassPath.length; i++) {
            classFile = fClassPath[i];
            resourceDir = new java.io.File(classFile);
            if (resourceDir.isDirectory()) {
                url = createURLFromDirectory(resourceDir, name);
            } else {
                url = createURLFromZipFile(resourceDir, name);
            }
            if (url != null) {
                return url;
            }

        }
        return getSystemResource(name);

    }

    private static URL createURLFromDirectory (File resourceDir, String name){
        URL url = null;
        // Assume file names come in as slash separated strings:  /foo/bar/src/myResource.txt
        String resourceFile = name.replace('/',File.separatorChar);
        File file = new File(resourceDir,resourceFile);

        // Load the resource file
        if (file.exists()) {
            // For "/res/img/x.gif" this gives the URL "file:/res/img/x.gif".
            String urlString = "file:" + file.getAbsolutePath();
            try {
                url = new URL(urlString);
            } catch (MalformedURLException e) {
                System.out.println(e);
            }
        }
        return url;

    }

    private static URL createURLFromZipFile (File f, String name) {
        ZipEntry entry = null;
        URL url = null;
        // Assume file names come in as slash separated strings:  foo/bar/src/myResource.txt
        try {
            // The archive is opened only to check that the entry exists and is closed again. Any
            // failure leaves entry null, so the method returns null.
            ZipFile zipfile = new ZipFile(f.getAbsolutePath());
            entry = zipfile.getEntry(name);
            zipfile.close();
        } catch (Exception e) {}

        // Build the URL of the resource inside the archive
        if (entry != null) {
            // For archive "/lib/a.jar" and name "img/x.gif" this builds
            // "jar:file:/lib/a.jar!/img/x.gif".
            String urlString = "jar:file:" + f.getAbsolutePath() + "!/" + name;
            try {
                url = new URL(urlString);
            } catch (MalformedURLException e) {
                System.out.println(e);
            }
        }
        return url;
    }

    /**
     * Only logs the loader's ID when it is collected; it releases nothing.
     */
    protected void finalize() throws Throwable {
        if (ClassLoaderManager.getCurrentVerboseLevel() >= ClassLoaderManager.VERBOSE_2) {
            System.out.println("Garbage collected ClassLoader. ID: " + fDebuggingID);
        }
    }
    
    public String getLoadedNativeLibrariesString() {
        StringBuffer buf = null;
        String fileName;

        Enumeration nativeLibraries = fNativeLibraryCache.elements();
        while (nativeLibraries.hasMoreElements()) {
            fileName = (String)nativeLibraries.nextElement();
            if (buf == null) {
                buf = new StringBuffer();
            }
            buf.append("*" + fileName + "\n");
        }
        if (buf != null) {
            return buf.toString();
        }
        return null;
    }   
}
