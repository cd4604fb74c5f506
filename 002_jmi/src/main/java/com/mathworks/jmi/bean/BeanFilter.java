/*
 * Filename filter that accepts a name only when it ends in .jar; the directory is ignored.
 */
package com.mathworks.jmi.bean;

import java.io.File;
import java.io.FilenameFilter;

class BeanFilter implements FilenameFilter {
    public boolean accept(File dir, String fName) {
	boolean match = false;

	if (fName.endsWith(".jar"))
	    match = true;

	return match;
    }

}
