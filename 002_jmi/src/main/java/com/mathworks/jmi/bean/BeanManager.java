package com.mathworks.jmi.bean;

import java.io.File;
import java.net.URL;
import java.net.URLClassLoader;

/**
 * Finds bean classes in the jar files of a folder, or else on the class path.
 */
public class BeanManager {
    public static BeanFileData lookupBean(String dir, String className) {
	Class beanClass = null;
	try {
	    // A folder that does not exist lists nothing, leaving the class path alone.
	    String[] jars = new File(dir).list(new BeanFilter());
	    URL[] urls = new URL[jars == null ? 0 : jars.length];
	    for (int i = 0; i < urls.length; i++)
		urls[i] = new File(dir, jars[i]).toURI().toURL();
	    beanClass = Class.forName(className, true,
				      new URLClassLoader(urls, BeanManager.class.getClassLoader()));
	} catch (Exception e) {
	    e.printStackTrace();
	}
	return new BeanFileData(beanClass);
    }
}
