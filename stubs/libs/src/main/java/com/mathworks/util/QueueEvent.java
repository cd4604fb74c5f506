// Stand-in for the host program's class com.mathworks.util.QueueEvent: work dispatched later on
// the AWT event thread.
package com.mathworks.util;

import java.awt.EventQueue;

public abstract class QueueEvent {
    public abstract void dispatch();

    public static void postQueueEvent(final QueueEvent event) {
        EventQueue.invokeLater(new Runnable() {
            public void run() {
                event.dispatch();
            }
        });
    }
}
