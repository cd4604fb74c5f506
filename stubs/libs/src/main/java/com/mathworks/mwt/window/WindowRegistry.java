// Stand-in for the host program's class com.mathworks.mwt.window.WindowRegistry: closes the
// program's Java windows when it quits.
package com.mathworks.mwt.window;

import java.awt.Window;

public class WindowRegistry {
    private static final WindowRegistry sRegistry = new WindowRegistry();

    public static WindowRegistry getRegistry() {
        return sRegistry;
    }

    // Disposes every open window; 0 means all were closed.
    public int closeAllJavaWindows() {
        for (Window window : Window.getWindows()) {
            window.dispose();
        }
        return 0;
    }
}
