// Stand-in for the NetBeans MIDP component org.netbeans.microedition.lcdui.WaitScreen: each time
// it is shown it runs its task off the UI thread, then sends SUCCESS_COMMAND, or FAILURE_COMMAND
// if the task threw, to its listener.
package org.netbeans.microedition.lcdui;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;

import org.netbeans.microedition.util.SimpleCancellableTask;

public class WaitScreen extends Canvas {
    public static final Command SUCCESS_COMMAND = new Command("Success", Command.OK, 0);
    public static final Command FAILURE_COMMAND = new Command("Failure", Command.OK, 0);
    private final Display display;
    private CommandListener listener;
    private String text;
    private SimpleCancellableTask task;

    public WaitScreen(Display display) {
        this.display = display;
    }

    public void setCommandListener(CommandListener listener) {
        this.listener = listener;
    }

    public void setText(String text) {
        this.text = text;
        repaint();
    }

    public void setTask(SimpleCancellableTask task) {
        this.task = task;
    }

    protected void paint(Graphics g) {
        g.setColor(0xFFFFFF);
        g.fillRect(0, 0, getWidth(), getHeight());
        // the device draws no title over a Canvas
        g.setColor(0x000000);
        g.drawString(getTitle(), getWidth() / 2, 0, Graphics.HCENTER | Graphics.TOP);
        if (text != null) {
            g.drawString(text, getWidth() / 2, getHeight() / 2, Graphics.HCENTER | Graphics.BASELINE);
        }
    }

    protected void showNotify() {
        new Thread() {
            public void run() {
                task.run();
                final Command result = task.hasFailed() ? FAILURE_COMMAND : SUCCESS_COMMAND;
                display.callSerially(new Runnable() {
                    public void run() {
                        listener.commandAction(result, WaitScreen.this);
                    }
                });
            }
        }.start();
    }
}
