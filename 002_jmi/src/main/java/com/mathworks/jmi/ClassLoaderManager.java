package com.mathworks.jmi;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * Driver class to load and reload java classes.  It manages the custom class loaders
 * used for the dynamic java class path.
 */
public class ClassLoaderManager
{
    /**
     * Verbosity levels. VERBOSE_1 and above print the class path on each reload.
     */
    public static final int VERBOSE_0 = 0;
    public static final int VERBOSE_1 = 1;
    public static final int VERBOSE_2 = 2;

    // Current verbosity level
    private static int sCurrentVerboseLevel = VERBOSE_0;

    // Static instance of ClassLoaderManager
    private static ClassLoaderManager sThis = null;

    // File system paths for the custom file system class loader (old approach).
    private String[] fFileSystemClassPath = null;

    // URL paths for the class loaders.
    private URL[] fURLClassPath = null;
    /**
     * The array exactly as passed to setClassPath, in URL mode. getClassPath returns this same
     * reference.
     */
    private String[] fStringClassPath = null;

    // The following are paths for loading native libraries
    private Vector fNativeLibraryPath = null;

    // The current file system class loader (old approach).
    private CustomClassLoader fCurrentFileSystemClassLoader = null;
    
    // The current internet class loader, whose parent is the file system class loader (old approach).
    private InternetClassLoader fCurrentInternetClassLoader = null;

    // The current URL class loader (new approach).
    private CustomURLClassLoader fCurrentURLClassLoader = null;
    
    // Enabled flag
    private boolean fIsEnabled = false;

    // To keep track of how many times we've reloaded: useful for debugging.
    private int fDebuggingID = 0;

    // Set to "true" to use the URL class loader.
    private boolean fUseURLClassLoader = true;
    
    // Tells the Custom URL class loader to keep cache of all classes loaded for debugging
    private boolean fDoRecordClassCache = false;
    
    /**
     * Private constructor
     */
    private ClassLoaderManager()
    {
        // Initialize path as the java.library.path
        fNativeLibraryPath = pathString2Vector(System.getProperty("java.library.path"));
    }
    
    /**
     * True if enabled
     */ 
    public boolean isEnabled() 
    {
	     return fIsEnabled;
    }
    
    /**
     * Sets the enabled flag
     * @param enabled flag
     */
    public void setEnabled(boolean enabled) 
    {
	     fIsEnabled = enabled;
    }

    /**
     * Gets the current custom class loader
     */
    public ClassLoader getCustomClassLoader() { return fCurrentFileSystemClassLoader; }
    
    /**
     * Gets the current URL class loader
     */
    public ClassLoader getCurrentClassLoader() { return fCurrentURLClassLoader; }
    
    /**
     * Add a directory to the native library path (loaded by the java.library.path initial property)
     */
    public void addDirToNativeLibraryPath(String libDir)
    { fNativeLibraryPath.add(libDir); }

    /**
     * Gets static instance of class loader
     */
    public static ClassLoaderManager getClassLoaderManager() 
    {
	    // The first call creates the instance and builds the first loader. With no class path set
	    // yet, URL mode leaves no loader, and loadClass falls back to Class.forName.
	    if (sThis == null) 
        {
	        sThis = new ClassLoaderManager();
            sThis.loadClassPath();
	    }
	    return sThis;
    }
    
    /**
     * Convenience method to look for the ClassLoader used in finding the provided Class object.  
     * @param theClass The Class object being tested
     * @return true if the Class can be reloaded from Matlab
     */
    public static boolean isReloadable(Class theClass)
    {
        boolean returnValue = false;
        
        // A null class gives false.
        ClassLoader objectClassloader = theClass != null ? theClass.getClassLoader() : null;
        
        if(theClass != null && objectClassloader != null &&
                (objectClassloader instanceof CustomURLClassLoader ||
                objectClassloader instanceof CustomClassLoader ||
                objectClassloader instanceof InternetClassLoader)) 
        {
            returnValue = true;
        }
        
        return returnValue;
    }
    
    /**
     * Convenience method to reload the class path
     */ 
    public static String load()
    {
        String returnString = null;
        ClassLoaderManager dummy = getClassLoaderManager();
        // Returns null on success, or a message when the reload is refused. Classes already loaded
        // keep their old loader.
        returnString = dummy.loadClassPath();
        return returnString;
    }
    
    /**
     * Routing method to determine which approach we will use to reload
     */
    private String loadClassPath() 
    {
        if(fUseURLClassLoader)
        {
            return loadClassPathNew();
        }
        else
        {
            return loadClassPathOld();
        }
    }

    /**
     * Load the class paths. Called whenever reloading.
     */
    private String loadClassPathNew()
    {   
        String returnString = null;
        
        // A loader holding native libraries is locked. The JVM binds a native library to only one
        // class loader, so the reload is refused and the old loader stays current.
        if(fCurrentURLClassLoader != null)
        {
            if (fCurrentURLClassLoader.isLocked()) 
            {
                return "One or more java native libraries are loaded. Clearing java not permitted.\n" +
                    "Please move any packages on the dynamic java path that use:\n" +
                    fCurrentURLClassLoader.getLoadedNativeLibrariesString() + "\nonto the static java path";
            }
            else
            {
                // Invalidate the current class loader(s)
                fCurrentURLClassLoader.setValid(false);
                fCurrentURLClassLoader = null;
            }
        }
        
       // Increments even when no class path is set. The new loader receives this value.
       fDebuggingID++;
       
        // Rebuild a new class loader for the class path
        if (fURLClassPath != null) // not null only if class path has been set
        {   
            if (sCurrentVerboseLevel >= VERBOSE_1) 
            {
                System.out.println("Loading following class path(s) from local file system:");
                for (int i = 0; i < fURLClassPath.length; i++) 
                {
                    System.out.println("* " + fURLClassPath[i]);
                }
            }
            // Built with the current record-cache flag and verbosity. Entries of fURLClassPath
            // that createURL could not build are null and are passed as they are.
            fCurrentURLClassLoader = new CustomURLClassLoader(
                this.getClass().getClassLoader(),
                fURLClassPath,
                fNativeLibraryPath,
                fDebuggingID,
                fDoRecordClassCache,
                sCurrentVerboseLevel);
        }
        
        return returnString;
    }
    
    /**
     * Load the class paths. Called whenever reloading.
     */
    private String loadClassPathOld() {
        
        String returnString = null;
        if (fCurrentFileSystemClassLoader != null) 
        {
            if (fCurrentFileSystemClassLoader.isLocked()) 
            {
                return "One or more java native libraries are loaded. Clearing java not permitted.\n" +
                    "Please move any packages on the dynamic java path that use:\n" +
                    fCurrentFileSystemClassLoader.getLoadedNativeLibrariesString() + "\nonto the static java path";
            }
            else
            {
                // Invalidate the current class loader(s)
                fCurrentFileSystemClassLoader.setValid(false);
                fCurrentFileSystemClassLoader = null;
            }
        }
        
        // increase debugging ID
        fDebuggingID++;
        
        // Rebuild a new class loader for File System class path
        if (fFileSystemClassPath != null) // not null only if class path has been set
        {   
            if (sCurrentVerboseLevel >= VERBOSE_1) 
            {
                System.out.println("Loading following class path(s) from local file system:");
                for (int i = 0; i < fFileSystemClassPath.length; i++) 
                {
                    System.out.println("* " + fFileSystemClassPath[i]);
                }
            }

            fCurrentFileSystemClassLoader = new CustomClassLoader(
                    this.getClass().getClassLoader(), 
                    fFileSystemClassPath, 
                    fNativeLibraryPath, 
                    fDebuggingID);
        }
        else
        {
            // Create an empty class loader, so the URL class loader has
            // a parent!
            String[] nullPaths = new String[0];
            
            fCurrentFileSystemClassLoader = new CustomClassLoader(
                    this.getClass().getClassLoader(), 
                    nullPaths, 
                    fNativeLibraryPath, 
                    fDebuggingID);
        }

        // Create a new class loader for URL paths       		
        if (fURLClassPath != null) { // not null only if class path has been set
            if (sCurrentVerboseLevel >= VERBOSE_1) {
                System.out.println("Loading following class path(s) from Internet:");
                for (int i = 0; i < fURLClassPath.length; i++) {
                    System.out.println("* " + fURLClassPath[i]);
                }
            }
	    // The internet loader's parent is the file-system loader, so loadClassOld asks it first
	    // and reaches both.
	    fCurrentInternetClassLoader = new InternetClassLoader(
                    fURLClassPath, 
                    fCurrentFileSystemClassLoader, 
                    fDebuggingID);           
        }
        else
        {
	    // No URL paths, so no internet class loader
	    fCurrentInternetClassLoader = null;
        }
        return returnString;
    }

    /**
     * Set the class path.
     * @arg fileAndURLPaths is an array of pathnames.
     * if an entry starts "http:" or "ftp:"  we assume it's a URL.
     */
    public void setClassPath(String[] fileAndURLPaths){
        if(fUseURLClassLoader){
            setClassPathNew(fileAndURLPaths);
        }else{
            setClassPathOld(fileAndURLPaths);
        }
    }

    /**
     * Text that does not parse as a URL is treated as a file path, so "lib/a.jar" has no protocol
     * and becomes a file: URL. Returns null when both forms fail.
     */
    private URL createURL(String inString){
        URL outURL;
        try{
            outURL = new URL(inString);
        }catch(Exception e) {
            File file = new File(inString);
            try {
                outURL = file.toURL();
            } catch(Exception fE) {
                if (sCurrentVerboseLevel >= VERBOSE_1) {
                    System.out.println(fE);
                }  
                outURL = null;              
            } 
        }
        return outURL;
    }

    private void setClassPathNew(String[] fileAndURLPaths){
        fStringClassPath = fileAndURLPaths;

        // Store these in an array
        if (fileAndURLPaths != null)
        {
            // One slot per input, so indexes match fStringClassPath, and a failed entry stays
            // null. An empty input gives an empty array, not null.
            fURLClassPath = new URL[fileAndURLPaths.length];            
            for (int i = 0; i < fileAndURLPaths.length; i++) {
                fURLClassPath[i] = createURL(fileAndURLPaths[i]);
            }
        } else {
            fURLClassPath = null;
        }       
    }

    /**
     * Entries starting with "http:" or "ftp:" become URLs and the rest file paths, each list
     * keeping input order. Both arrays stay null when the input is null.
     */
    private void setClassPathOld(String[] fileAndURLPaths){
        // Erase the old class paths.
        // new ones will be built from scratch. 
        fFileSystemClassPath = null;
        fURLClassPath = null;
        
        // if inValue is null there is nothing more to do
        if (fileAndURLPaths == null) {
            return;
        }        
        
        // URL's are easy to identify as they will start with "http:" or "ftp:"
        // keep count of how many are files and how many are URL
        int numOfFilePath = 0;
        // The first pass only counts, so each array is sized exactly. For example, two file
        // entries and one URL entry give arrays of length 2 and 1. An array stays null when its
        // count is zero.
        int numOfURLPath = 0;
        for (int i = 0; i < fileAndURLPaths.length; i++) {
            if (fileAndURLPaths[i].startsWith("http:") || fileAndURLPaths[i].startsWith("ftp:")) {
                ++numOfURLPath;                
            } else {
                ++numOfFilePath;
            }
        }

        // separate file system path from URL path
        if (numOfFilePath > 0) {
            fFileSystemClassPath = new String[numOfFilePath];
        }
        if (numOfURLPath > 0) {
            fURLClassPath = new URL[numOfURLPath];
        }

        int URLIndex = 0;
        int fileSysIndex = 0;
        for (int i = 0; i < fileAndURLPaths.length; i++) {
            if (fileAndURLPaths[i].startsWith("http:") || fileAndURLPaths[i].startsWith("ftp:")) {
                try {
                    fURLClassPath[URLIndex] = new URL(fileAndURLPaths[i]);
                    ++URLIndex;
                } catch (MalformedURLException e) {
                    System.out.println(fileAndURLPaths[i] + " is not a valid URL");    
                    fURLClassPath = java.util.Arrays.copyOf(fURLClassPath, fURLClassPath.length - 1);
                }
            } else {
                fFileSystemClassPath[fileSysIndex] = fileAndURLPaths[i];
                ++fileSysIndex;
            }
        }       
    }    
    
    /**
     * Does the reverse of "setClassPath".
     */
    public String[] getClassPath() {

            if(fUseURLClassLoader){
                return getClassPathNew();
            }else{
                return getClassPathOld();
            }
    }

    private String[] getClassPathNew(){
        return fStringClassPath;
    }

    /**
     * File entries come first and URLs after, so the input's interleaving is not restored. Returns
     * null when both lists are empty.
     */
    private String[] getClassPathOld() {	    	    
            int numOfFilePath = 0;
            int numOfURLPath = 0;
            if (fFileSystemClassPath != null) {
                numOfFilePath = fFileSystemClassPath.length;
            }
            if (fURLClassPath != null) {
                numOfURLPath = fURLClassPath.length;
            }        
            if ((numOfFilePath + numOfURLPath) == 0) {
                return null;
            }
            
            String[] returnValue = new String[numOfFilePath + numOfURLPath];
            for (int i = 0; i < numOfFilePath; i++) {
                returnValue[i] = fFileSystemClassPath[i];
            }
            for (int i = 0; i < numOfURLPath; i++) {
                returnValue[i + numOfFilePath] = fURLClassPath[i].toString();
            }
            return returnValue;
    }

    /**
     * The normal starting point in loading a class in the ClassLoaderManager.
     * Delegates to the loadClass method of the static instance.
     */
    public static Class findClass(String inCanonicalJavaClassName) throws ClassNotFoundException 
    {
	     Class returnClass = null;
    	
	     ClassLoaderManager dummy = getClassLoaderManager();
    	
	     if (dummy != null) 
        {
	         returnClass = dummy.loadClass(inCanonicalJavaClassName);
	     }
	     else 
        {
	         throw new ClassNotFoundException(inCanonicalJavaClassName);
	     }
	     return returnClass;
    }
    
    /**
     * Framework call for a ClassLoaderManager to find the appropriate loading tool.
     */
    public Class loadClass(String inCanonicalJavaClassName) throws ClassNotFoundException 
    {
        if(fUseURLClassLoader)
        {
            // In URL mode with no loader, because no class path was set, Class.forName resolves
            // through this class's own loader.
            if(fCurrentURLClassLoader != null)
            {
                return fCurrentURLClassLoader.loadClass(inCanonicalJavaClassName);
            }
            else
            {
                return Class.forName(inCanonicalJavaClassName);
            }
        }
        else
        {
            return loadClassOld(inCanonicalJavaClassName);
        }
    }

    /**
     * Framework call for a ClassLoaderManager to find the appropriate loading tool (old approach).
     */
    private Class loadClassOld(String inCanonicalJavaClassName) throws ClassNotFoundException {
        // does it exist in the internet classloader
        if (fCurrentInternetClassLoader != null)
        {
            return fCurrentInternetClassLoader.loadClass(inCanonicalJavaClassName);
        }
        // if not maybe it exists in custom classloader
        else if (fCurrentFileSystemClassLoader != null)
        {
	            return fCurrentFileSystemClassLoader.loadClass(inCanonicalJavaClassName);
        }
        // something's not right to be here
        else
        {
	            throw new ClassNotFoundException();
	    }
    }

    /**
     * Splits a path string at the path separator into a vector of trimmed, non-empty entries
     */
    private static Vector pathString2Vector(String str) 
    {
	     // Only the first character of path.separator is used. str must not be null.
	     String separator = System.getProperty("path.separator");
	     int prev = 0;
	     int cur = 0;
	     Vector vec = new Vector();
	     char p = separator.charAt(0);
	
        // Blank and empty entries are dropped. With ':' as separator, " a : :b" gives ["a", "b"].
        while ((cur = str.indexOf(p, prev)) != -1) 
        {
	         String buf = str.substring(prev, cur).trim();
	      
            if (buf.length() > 0 && buf != null) 
            {
	             vec.addElement(buf);
	         }
	         prev = cur;
	         prev++;
	     }
        
        String buf = str.substring(prev).trim();
	     if (buf.length() > 0 && buf != null) 
        {
	         vec.addElement(buf);
	     }
        
	     return vec;
     }
    
    /**
     * Method to set the level of verbosity
     * @param verboseLevel Turns on the level of verbosity (1 for a little, and 2 for a lot)
     */
    public void setVerbose(int verboseLevel)
    {
       	// One static level shared by every instance, and read by loaders built later. An existing
       	// loader is updated only in URL mode.
       	sCurrentVerboseLevel = verboseLevel;
        
        // Set the verbosity of the custom class loader (if possible)
        if(fUseURLClassLoader && fCurrentURLClassLoader != null)
        {
            fCurrentURLClassLoader.setVerbose(verboseLevel);
        }
    }
    
    /**
     * Accessor for the current global value
     * @return The current global verbose level
     */
    public static int getCurrentVerboseLevel()
    {
        return sCurrentVerboseLevel;
    }
    
    /**
     * Sets whether to record loaded classes.
     * Method call is delegated to the Custom URL class loaders.  
     * Classes are recorded at classload time.
     */
    public void debugSetDoRecordClassCache(boolean doRecordClassCache)
    {
        // Stored so each later reload passes it to the new URL loader.
        fDoRecordClassCache = doRecordClassCache;
        if(fUseURLClassLoader && fCurrentURLClassLoader != null)
        {
            fCurrentURLClassLoader.debugSetDoRecordClassCache(fDoRecordClassCache);
        }
    }
    
    /**
     * Gets whether loaded classes are recorded.
     */
    public boolean debugGetDoRecordClassCache()
    {
        return fDoRecordClassCache;
    }

    /**
     * Turns on use of CustomURLClassLoader
     */
    public void debugSetDoUseURLClassLoader(boolean doUseURLClassLoader)
    {
        // Switching mode rebuilds nothing. setClassPath and load must run again so the fields of
        // the chosen mode are filled.
        fUseURLClassLoader = doUseURLClassLoader;
    }
        
    /**
     * Gets if the CustomURLClassLoader is being used
     * @return True if the CustomURLClassLoader is on
     */
    public boolean debugGetDoUseURLClassLoader()
    {
        return fUseURLClassLoader;
    }
    
    /**
     * Print the current class path
     */ 
    public void debugPrintClassPath() 
    {
        // getClassPath gives null until a class path is set, and then nothing is printed.
        String[] classPath = getClassPath();
        for (int i = 0; classPath != null && i < classPath.length; i++) 
        {
	        System.out.println(classPath[i]);
	    }
    }

    /**
     * Print the native library path
     */ 
    public void debugPrintNativeLibraryPath() 
    {
	    for (Enumeration e = fNativeLibraryPath.elements() ; e.hasMoreElements() ;) 
        {
	        System.out.println((String)e.nextElement());
	    }
    }
    
    /**
     * Delegates a request to get the current contents of the class cache
     * for the CustomURLClassLoader.
     */ 
    public Hashtable debugGetClassCache()
    {
        Hashtable classes = null;
        if(fCurrentURLClassLoader != null)
        {
            classes = fCurrentURLClassLoader.debugGetClassCache();
        }
        return classes;
    }

    /**
     * A standalone URLClassLoader with its own native library path
     */
    static class StandaloneURLClassLoader extends URLClassLoader
    {
        /**
         * Not managed by reload. Its class and library paths are fixed when it is built.
         */
        private Vector vecLibPath = new Vector();

        public StandaloneURLClassLoader(String classPath, String libPath, ClassLoader parent)
        {
            // A null parent means the system class loader, not the bootstrap loader.
            super(new URL[0],(parent != null ? parent : getSystemClassLoader()));
            addToClassPath(classPath);
            addToLibPath(libPath);
        }

        public StandaloneURLClassLoader(String[] classPath, String[] libPath, ClassLoader parent)
        {
            super(new URL[0],(parent != null ? parent : getSystemClassLoader()));
            addToClassPath(classPath);
            addToLibPath(libPath);
        }

        private void addToClassPath(String classPath)
        {
            if( classPath == null )
                return;

            // StringTokenizer skips empty entries. Tokens are not trimmed.
            StringTokenizer sToken = new StringTokenizer(classPath,File.pathSeparator);
            while(sToken.hasMoreTokens())
            {
                addElementToClassPath(sToken.nextToken());
            }
        }

        private void addToClassPath(String[] classPath)
        {
            if( classPath == null )
                return;

            for(int i=0; i<classPath.length; i++)
            {
                addElementToClassPath(classPath[i]);
            }
        }

        private void addToLibPath(String libPath)
        {
            if( libPath == null )
                return;

            StringTokenizer sToken = new StringTokenizer(libPath,File.pathSeparator);
            while(sToken.hasMoreTokens())
            {
                addElementToLibPath(sToken.nextToken());
            }
        }

        private void addToLibPath(String[] libPath)
        {
            if( libPath == null )
                return;

            for(int i=0; i<libPath.length; i++)
            {
                addElementToLibPath(libPath[i]);
            }
        }

        private void addElementToClassPath(String classPath)
        {
            if( classPath == null )
                return;

            File file = new File(classPath);
            // Only paths that exist at construction are added. Missing ones are skipped without
            // notice.
            if( file.exists() )
            {
                try
                {
                    addURL(file.toURL());
                }
                catch(MalformedURLException e)
                {}
            }
        }

        private void addElementToLibPath(String libPath)
        {
            if( libPath == null )
                return;

            File file = new File(libPath);
            if( file.exists() )
            {
                vecLibPath.add(libPath);
            }
        }

        /**
         * The JVM calls this when a class from this loader loads a native library. The first
         * directory holding the mapped name wins, for example "foo" mapped to "libfoo.so" on
         * Linux. Returning null leaves the lookup to java.library.path.
         */
        protected String findLibrary(String lib_name)
        {
            for(String dirName : (Vector<String>)vecLibPath)
            {
                String fileName = dirName + File.separator + System.mapLibraryName(lib_name);
                File file = new File(fileName);
                if( file.exists() )
                {
                    try
                    {
                        return file.getCanonicalPath();
                    }
                    catch(IOException ioe)
                    {
                        // A failed canonical lookup returns null at once, without trying the later
                        // directories.
                        return null;
                    }
                }
            }
            return null;
        }
    }

    /**
     * Each call returns a new loader, so classes from two loaders are distinct even for the same
     * path.
     */
    public static ClassLoader getStandaloneClassLoader(String classPath, String libPath, ClassLoader parent)
    {
        return new StandaloneURLClassLoader(classPath,libPath,parent);
    }

    public static ClassLoader getStandaloneClassLoader(String[] classPath, String[] libPath, ClassLoader parent)
    {
        return new StandaloneURLClassLoader(classPath,libPath,parent);
    }
}
