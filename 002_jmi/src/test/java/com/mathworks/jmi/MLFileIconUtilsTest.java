/*
 * Checks which image getFileIcon picks for an M-file, for another file type and for a folder.
 */
package com.mathworks.jmi;

import static org.junit.Assert.*;

import java.io.File;
import javax.swing.ImageIcon;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class MLFileIconUtilsTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    private static String image(File file, boolean isFolder) {
        // The icon's description ends with the image file's path, which is what the checks
        // compare; the two files in the folder are never created.
        return ((ImageIcon) MLFileIconUtils.getFileIcon(file, isFolder)).getDescription();
    }

    // J12
    @Test
    public void iconsForMFileImageAndFolder() throws Exception {
        File folder = tmp.newFolder("f");
        assertTrue(image(new File(folder, "a.m"), false).endsWith("/filetype_m.gif"));
        assertTrue(image(new File(folder, "x.jpg"), false).endsWith("/filetype_data.gif"));
        assertTrue(image(folder, true).endsWith("/folder_closed.gif"));
    }
}
