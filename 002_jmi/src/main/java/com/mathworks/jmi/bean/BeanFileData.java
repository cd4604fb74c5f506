package com.mathworks.jmi.bean;

import java.beans.BeanInfo;
import java.beans.Introspector;

/**
 * A bean class found by BeanManager; the class is null when the lookup failed.
 */
public class BeanFileData {
    private Class fBeanClass;

    BeanFileData(Class beanClass) {
	fBeanClass = beanClass;
    }

    /** Null when there is no class or introspection fails. */
    public BeanInfo getBeanInfo() {
	try {
	    return Introspector.getBeanInfo(fBeanClass);
	} catch (Exception e) {
	    return null;
	}
    }

    public Object getInstance() {
	try {
	    return fBeanClass.getDeclaredConstructor().newInstance();
	} catch (Exception e) {
	    e.printStackTrace();
	    return null;
	}
    }
}
