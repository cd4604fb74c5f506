// Stand-in for the host program's class com.mathworks.util.FactoryUtilAdapter: a
// FactoryUtilSupplier with do-nothing defaults, and a lookup of suppliers by reflection.
package com.mathworks.util;

import java.lang.reflect.Method;

public class FactoryUtilAdapter implements FactoryUtilSupplier {
    public Object getValue() {
        return null;
    }

    public void callVoidMethod(Object aRef) {
    }

    public boolean callBooleanMethod(Object aRef) {
        return false;
    }

    // The supplier returned by className.staticMethod(), or null when it cannot be had.
    protected static FactoryUtilSupplier getSupplier(String className, String staticMethod) {
        try {
            Method method = Class.forName(className).getMethod(staticMethod);
            return (FactoryUtilSupplier) method.invoke(null);
        } catch (Exception e) {
            return null;
        }
    }
}
