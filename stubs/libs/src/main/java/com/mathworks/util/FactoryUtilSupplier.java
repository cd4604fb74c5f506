// Stand-in for the host program's interface com.mathworks.util.FactoryUtilSupplier: a hook the
// host calls back for a value, an action or a test.
package com.mathworks.util;

public interface FactoryUtilSupplier {
    Object getValue();

    void callVoidMethod(Object aRef);

    boolean callBooleanMethod(Object aRef);
}
