package com.mathworks.jmi;

import com.mathworks.util.FileUtils;
import com.mathworks.util.PlatformInfo;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.Hashtable;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JFileChooser;
import javax.swing.filechooser.FileSystemView;

import sun.awt.shell.ShellFolder;

/** Class encapsulating the system icons for files
 * We work somewhat hard to ensure we get a solid icon back on every platform
 * even if we have to cheat a little.
 */
final public class MLFileIconUtils {
    //If we are running on batserve, don't attempt to use native file icons.
    private static final boolean IS_BATSERVE = "batserve".equals(System.getProperties().getProperty("user.name"));
    /**
     * Only Macintosh uses a JFileChooser for native icons; elsewhere this is null and
     * FileSystemView is used.
     */
    private static final JFileChooser sChooser = PlatformInfo.isMacintosh() ? new JFileChooser() : null;
    
    /**
     * Indexed by the *_PIC constants; the array is sized MATLAB_PIC+1, so MATLAB_PIC must stay the
     * highest index.
     */
    private static ImageIcon[] sFilePic;
    /**
     * Keys are upper-cased extensions from getFileExtension. Only extensions listed in
     * sCachedFileExtensions are stored, and never for folders.
     */
    private static Hashtable sFileIconTable = new Hashtable();
    // Extensions whose native icons are cached; compared ignoring case
    private static final String[] sCachedFileExtensions =  {
        "bak",
        // Files without an extension
        ""
    };
    
    /**
     * Consecutive indices 0 to 11 into sFilePic.
     */
    private static final int FOLDER_PIC = 0;
    private static final int M_PIC = FOLDER_PIC + 1;
    private static final int MAT_PIC = M_PIC + 1;
    private static final int P_PIC = MAT_PIC + 1;
    private static final int MDL_PIC = P_PIC + 1;
    private static final int RTW_PIC = MDL_PIC + 1;
    private static final int HTML_PIC = RTW_PIC + 1;
    private static final int MEX_PIC = HTML_PIC + 1;
    private static final int PDF_PIC = MEX_PIC + 1;
    private static final int DATA_PIC = PDF_PIC + 1;
    private static final int DOC_PIC = DATA_PIC + 1;
    private static final int MATLAB_PIC = DOC_PIC + 1;

    static {
        String baseDir = "/com/mathworks/mwswing/resources/";
        // The leading "/" in baseDir makes getResource resolve from the class path root rather
        // than this package.
        Class cls = new MLFileIconUtils().getClass();
        
        sFilePic = new ImageIcon[MATLAB_PIC+1];
        sFilePic[FOLDER_PIC] = new ImageIcon(cls.getResource(baseDir+"folder_closed.gif"));
        sFilePic[M_PIC] = new ImageIcon(cls.getResource(baseDir+"filetype_m.gif"));
        sFilePic[MAT_PIC] = new ImageIcon(cls.getResource(baseDir+"filetype_mat.gif"));
        sFilePic[P_PIC] = new ImageIcon(cls.getResource(baseDir+"filetype_p.gif"));
        sFilePic[MDL_PIC] = new ImageIcon(cls.getResource(baseDir+"filetype_mdl.gif"));
        // Real-time files reuse the model image.
        sFilePic[RTW_PIC] = new ImageIcon(cls.getResource(baseDir+"filetype_mdl.gif"));
        sFilePic[HTML_PIC] = new ImageIcon(cls.getResource(baseDir+"filetype_html.gif"));
        sFilePic[MEX_PIC] = new ImageIcon(cls.getResource(baseDir+"filetype_generic.gif"));
        sFilePic[PDF_PIC] = new ImageIcon(cls.getResource(baseDir+"filetype_pdf.gif"));
        sFilePic[DATA_PIC] = new ImageIcon(cls.getResource(baseDir+"filetype_data.gif"));
        sFilePic[DOC_PIC] = new ImageIcon(cls.getResource(baseDir+"filetype_document.gif"));
        sFilePic[MATLAB_PIC] = new ImageIcon(cls.getResource(baseDir+"filetype_fig.gif"));
    }
    
    // Private constructor; only used internally to obtain the class for resource lookup.
    private MLFileIconUtils() {
    }
    
    /**
     * Get the icon for the file.  
     * 
     * @param file given file we want to get the icon for
     * @param isFolder flag indicating whether the file is a directory (true) or not (false)
     * 
     * @return the Icon object we look up from the File object
     */
    public static Icon getFileIcon(File file, boolean isFolder) {
        /* If we are folders on X just use a folder Icon
        *  instead of looking up the folder icon.
        */
        if (isFolder && PlatformInfo.isXWindows()) {
            // On X Windows, folders skip the native lookup entirely.
            return getGenericFolderIcon();
        }

        // Lookup order: MATLAB file types for non-folders, then native icon, then the static
        // fallback, which never returns null.
        Icon icon = null;
        String fileName = file.getName();
        
        // Only certain file types supported by matlab should be searched 
        if (!isFolder) {
            icon = getMatlabFileIcon(fileName);
        }
        if (icon == null) {
            icon = getNativeFileIcon(file, isFolder);
        }
        if (icon == null) {
            icon = getNonMatlabFileIcon(fileName, isFolder); 
        }
        
        return icon;
    }

    /**
     * Returns the standard folder icon.
     *
     * @return the generic folder icon
     */
    private static Icon getGenericFolderIcon() {
        return sFilePic[FOLDER_PIC];
    }
    
     /**
      * Returns an icon for a matlab registered file type given the fileName.
      *
      * @param fileName the file name we are going to get the icon for, never null
      *
      * @return the matlab registered icon if one is found, 
      *         null if no file icon is found and a Generic icon should be used
      */
    private static Icon getMatlabFileIcon(String fileName) {
        // The first matching test wins, so the order of these checks decides the icon. PDF gets a
        // static icon only on X Windows; elsewhere the native lookup handles it.
        ImageIcon retIcon = null;
        if (MLFileUtils.isMFile(fileName) || MLFileUtils.isReportGenFile(fileName)) {
            retIcon = sFilePic[M_PIC];                                                         
        } else if (MLFileUtils.isMatFile(fileName)) {
            retIcon = sFilePic[MAT_PIC];                                                                     
        } else if (MLFileUtils.isPFile(fileName)) {
            retIcon = sFilePic[P_PIC];                                   
        } else if (MLFileUtils.isMdlFile(fileName)) {
            retIcon = sFilePic[MDL_PIC];                                
        } else if (MLFileUtils.isRealtimeMatlabFile(fileName)) {
            retIcon = sFilePic[RTW_PIC];
        } else if (MLFileUtils.isFigFile(fileName)) {
            retIcon = sFilePic[MATLAB_PIC];                                                                     
        } else if (MLFileUtils.isMexFile(fileName)) {
            retIcon = sFilePic[MEX_PIC];                               
        } else if (FileUtils.isHtmlFile(fileName)) {
            retIcon = sFilePic[HTML_PIC];                                                         
        } else if (PlatformInfo.isXWindows() && FileUtils.isPdfFile(fileName)) {
            //add pdf file support        
            retIcon = sFilePic[PDF_PIC];        
        }         
        
        return retIcon;
    }

    /**
     * Returns a native icon for an arbitrary file given the File object
     *
     * @param file the file we are going to get the icon for, never null
     * @param isFolder flag indicating whether the file is a directory (true) or not (false)
     *
     * @return the native icon for the file if one is found, 
     *         null if no file icon is found and a Generic icon should be used
     */
    private static Icon getNativeFileIcon(File file, boolean isFolder) {
        Icon fileIcon = null;  // stays null if no native icon is found
        String fileExtension = "";  
       
        // Native icons are skipped on X Windows, under the batserve user, and for files that do
        // not exist.
        if (!PlatformInfo.isXWindows() && !IS_BATSERVE && file.exists()) {
            // Retrieve the icon for this file.
            fileExtension = getFileExtension(file.getName());                
            
            // The extension is upper case while the list is compared ignoring case, so "x.bak"
            // matches "bak". Names with no dot, or ending in a dot, give "" and match the ""
            // entry.
            if (!isFolder && inCachedList(fileExtension)) {
                fileIcon = (Icon)sFileIconTable.get(fileExtension);
            }

            if (fileIcon == null) {
                try {
                    // check if we can find the file's icon.  If a FileNotFoundException is
                    // thrown, we can skip the call to getIcon()
                    ShellFolder.getShellFolder(file);

                    try {
                        if (sChooser != null) {
                            fileIcon = sChooser.getIcon(file);
                        } else {
                            fileIcon = javax.swing.filechooser.FileSystemView.getFileSystemView().getSystemIcon(file);
                        }

                        // Should not be cached for folders
                        if (!isFolder && inCachedList(fileExtension)) {
                            sFileIconTable.put(fileExtension, fileIcon);
                        } 
                    } catch (Exception e) {
                    }
                } catch (FileNotFoundException fnfe) {
                }
            }		
        } 
        
        return fileIcon;  
    }

    
    /**
     * Determine if the passed in extension is in our cached list of File types.
     * Here is where we determine how much caching we want to do vs the size of 
     * resources, etc.
     *
     * @param extension - never null
     * @return true if it is 'cached' otherwise false
     */
    private static boolean inCachedList(String extension) {
        for (int i = 0; i < sCachedFileExtensions.length; i++) {
            if (sCachedFileExtensions[i].compareToIgnoreCase(extension) == 0) {
                return true;
            }
        }   
        return false;
    }
    
    /**
     * Return all the chars after the last . (dot) excluding the . or empty string if none
     *
     * @param fileName - never null
     * @return the extension, or the empty string if no extension found
     */
    private static String getFileExtension(String fileName) {
        String extension= "";
        
        // For example, "data.bak" gives "BAK", "a.tar.gz" gives "GZ" and "README" gives "".
        int last = fileName.lastIndexOf('.');
        if (last != -1 && last < fileName.length()) {
            // return all the chars after the last . (dot) excluding the . or empty string
            extension = fileName.substring(last+1).toUpperCase();
        } 
        
        return extension; 
    }
    
    /**
     * Returns a static File icon based on the type of file name, generic file type otherwise.
     *
     * @param fileName the file name we are going to get the icon for, never null
     * @param isFolder flag indicating whether the file is a directory (true) or not (false)
     *
     * @return the icon for the file, never null
     */
    private static Icon getNonMatlabFileIcon(String fileName, boolean isFolder) {
        // Never returns null. Only on Windows is the name lower-cased, so elsewhere "PIC.JPG" gets
        // DOC_PIC rather than DATA_PIC.
        Icon iconToReturn = null;
        
        if (isFolder) {
            iconToReturn = getGenericFolderIcon();  
        } else {
            if (PlatformInfo.isWindows()) {
                fileName = fileName.toLowerCase();
            }
            
            // Only a certain set of files should get the data pic 
            if (fileName.endsWith(".gif") ||
                fileName.endsWith(".cur") ||
                fileName.endsWith(".hdf") ||
                fileName.endsWith(".ico") ||
                fileName.endsWith(".jpg") ||
                fileName.endsWith(".jpeg")||
                fileName.endsWith(".mat") ||
                fileName.endsWith(".avi") ||
                fileName.endsWith(".png") ||
                fileName.endsWith(".au") ||
                fileName.endsWith(".snd") ||
                fileName.endsWith(".wav") ||
                fileName.endsWith(".csv") ||
                fileName.endsWith(".xls") ||
                fileName.endsWith(".wk1")||
                fileName.endsWith(".tif") ||
                fileName.endsWith(".tiff")||
                fileName.endsWith(".txt") ||
                fileName.endsWith(".dat") ||
                fileName.endsWith(".dlm") ||
                fileName.endsWith(".tab") ||
                fileName.endsWith(".bmp") ||
                fileName.endsWith(".pcx")) {
                    iconToReturn = sFilePic[DATA_PIC];
            } else {
                iconToReturn = sFilePic[DOC_PIC];
            }
        }
        
        return iconToReturn;
    }    
}
