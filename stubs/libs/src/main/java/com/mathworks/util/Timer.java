// Stand-in for the host program's class com.mathworks.util.Timer: calls its listener on the AWT
// event thread every delay milliseconds once started.
package com.mathworks.util;

import java.awt.event.ActionListener;

public class Timer extends javax.swing.Timer {
    // The two int arguments and the name are not used by the stand-in.
    public Timer(int delayMs, ActionListener listener, int unused1, int unused2, String name) {
        super(delayMs, listener);
    }
}
