// Stand-in for the NetBeans MIDP component org.netbeans.microedition.util.SimpleCancellableTask:
// runs its Executable and remembers whether that run threw.
package org.netbeans.microedition.util;

public class SimpleCancellableTask implements Runnable {
    private Executable executable;
    private boolean failed;

    public void setExecutable(Executable executable) {
        this.executable = executable;
    }

    public void run() {
        failed = false;
        try {
            executable.execute();
        } catch (Throwable e) {
            failed = true;
        }
    }

    public boolean hasFailed() {
        return failed;
    }
}
