// Stand-in for the NetBeans MIDP component org.netbeans.microedition.util.Executable: the work
// that a SimpleCancellableTask runs.
package org.netbeans.microedition.util;

public interface Executable {
    void execute() throws Exception;
}
