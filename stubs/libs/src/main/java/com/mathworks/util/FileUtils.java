// Stand-in for the host program's class com.mathworks.util.FileUtils: file name and stream
// helpers.
package com.mathworks.util;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class FileUtils {
    // The path with '/' turned into this platform's separator.
    public static String toJavaPath(String path) {
        return path.replace('/', File.separatorChar);
    }

    public static boolean isPdfFile(String fileName) {
        return fileName.toLowerCase().endsWith(".pdf");
    }

    public static boolean isHtmlFile(String fileName) {
        String name = fileName.toLowerCase();
        return name.endsWith(".htm") || name.endsWith(".html");
    }

    // A Mac application bundle: a folder named *.app, only on the Mac.
    public static boolean isANativeMacPackage(File file) {
        return PlatformInfo.isMacintosh() && file.isDirectory() && file.getName().endsWith(".app");
    }

    public static void copyStream(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) != -1) {
            out.write(buffer, 0, n);
        }
    }
}
