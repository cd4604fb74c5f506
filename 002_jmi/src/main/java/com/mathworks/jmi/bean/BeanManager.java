package com.mathworks.jmi.bean;

import com.mathworks.util.jarloader.SimpleClassLoader;

import java.io.File;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.Hashtable;

/**
 * Finds bean classes in the jar files of a folder, or else on the class path. Each folder keeps
 * one loader, so that a class of its jars is loaded once.
 */
public class BeanManager {
    private static final Hashtable sFolderLoaders = new Hashtable();

    public static synchronized BeanFileData lookupBean(String dir, String className) {
	Class beanClass = null;
	try {
	    ClassLoader loader = (ClassLoader) sFolderLoaders.get(dir);
	    if (loader == null) {
		// A folder that does not exist lists nothing, leaving the class path alone.
		String[] jars = new File(dir).list(new BeanFilter());
		URL[] urls = new URL[jars == null ? 0 : jars.length];
		for (int i = 0; i < urls.length; i++)
		    urls[i] = new File(dir, jars[i]).toURI().toURL();
		loader = SimpleClassLoader.createLoader(dir,
			new URLClassLoader(urls, BeanManager.class.getClassLoader()));
		sFolderLoaders.put(dir, loader);
	    }
	    beanClass = Class.forName(className, true, loader);
	} catch (Exception e) {
	    e.printStackTrace();
	}
	return new BeanFileData(beanClass);
    }
}
