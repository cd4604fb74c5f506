// Stand-in for the NetBeans MIDP component org.netbeans.microedition.lcdui.SplashScreen: shows
// an image; a key press or a few seconds dismiss it, which sends DISMISS_COMMAND to its listener.
package org.netbeans.microedition.lcdui;

import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class SplashScreen extends Canvas {
    public static final Command DISMISS_COMMAND = new Command("Dismiss", Command.OK, 0);
    private static final long TIMEOUT = 3000;
    private final Display display;
    private CommandListener listener;
    private Image image;

    public SplashScreen(Display display) {
        this.display = display;
    }

    public void setCommandListener(CommandListener listener) {
        this.listener = listener;
    }

    public void setImage(Image image) {
        this.image = image;
        repaint();
    }

    protected void paint(Graphics g) {
        g.setColor(0xFFFFFF);
        g.fillRect(0, 0, getWidth(), getHeight());
        // the device draws no title over a Canvas
        g.setColor(0x000000);
        g.drawString(getTitle(), getWidth() / 2, 0, Graphics.HCENTER | Graphics.TOP);
        if (image != null) {
            g.drawImage(image, getWidth() / 2, getHeight() / 2, Graphics.HCENTER | Graphics.VCENTER);
        }
    }

    protected void showNotify() {
        new Timer(true).schedule(new TimerTask() {
            public void run() {
                display.callSerially(new Runnable() {
                    public void run() {
                        dismiss();
                    }
                });
            }
        }, TIMEOUT);
    }

    protected void keyPressed(int keyCode) {
        dismiss();
    }

    // only once per showing: a later key press or the timer find the splash screen gone
    private void dismiss() {
        if (isShown()) {
            listener.commandAction(DISMISS_COMMAND, this);
        }
    }
}
