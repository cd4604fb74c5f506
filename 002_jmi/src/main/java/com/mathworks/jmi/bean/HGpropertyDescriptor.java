package com.mathworks.jmi.bean;

import java.beans.IntrospectionException;
import java.beans.PropertyDescriptor;
import java.lang.reflect.Method;

/**
 * A property descriptor with the host's access flags and property type; MatlabBeanInterface sets
 * access 995 (gettable and settable) or 513 (gettable only), and type 5 for a hidden property.
 */
public class HGpropertyDescriptor extends PropertyDescriptor {
    private int fAccess;
    private int fType;

    public HGpropertyDescriptor(String name, Method readMethod, Method writeMethod)
	throws IntrospectionException {
	super(name, readMethod, writeMethod);
    }

    public void setAccess(int access) {
	fAccess = access;
    }

    public void setType(int type) {
	fType = type;
    }
}
