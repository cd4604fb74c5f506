package com.mathworks.jmi;

import com.mathworks.util.Timer;

import java.awt.Button;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

/**
 * Sends short UDP status lines to a log server. A periodic timer is used to report a stalled AWT
 * thread. Sends are silently skipped when the client is disabled or the socket could not be set
 * up.
 */
public class RemoteLogClient implements Runnable, ActionListener {
    private static final String DEFAULT_HOST = "logserver.example";
    private static final String DEFAULT_HOST_IP = "203.0.113.21";
    private static String sUserInfo = null;
    private static String sMachineDetails = null;
    private static RemoteLogClient sThis = null;

    private static final int AWT_PING_SEC = 10;
    private static final int AWT_TOLERANCE = 1;
    private static final String sAliveString = "OK";

    private static final String LONGEST_STRING = "LOGGING_DISABLED";
    /**
     * Status words are padded to this length, which is 16 from "LOGGING_DISABLED", so the first
     * field always has the same width.
     */
    private static final int NORMALIZED_LENGTH = LONGEST_STRING.length();

    private static InetAddress sServerAddress;
    private static DatagramSocket sds;
    private static Timer sTimer;
    private static int sPort;
    private static long sAWTTime = 0;
    private static int sAliveCounter = 0;
    private static boolean sDesktopNotificationPending = false;

    public static final int DEFAULT_PORT = 2122;
    public static final String TIME_TOKEN = "_TIME_";

    //
    // PRIVATE CONSTRUCTOR
    //

    private RemoteLogClient(String renderer, int port) {
        prepareClient(renderer, port);
    }

    //
    // PUBLIC METHODS
    //

    // These are start methods -- one time starts with default parms
    public static void startClient() {
        startClient(DEFAULT_HOST);
    }

    public static void startClient(String renderer) {
        startClient(renderer, DEFAULT_PORT);
    }

    // This does the real start, for when the port is not the default
    public static void startClient(String renderer, int port) {
        // Starts at most once. It does nothing while an instance exists or when AWT is not in use,
        // and gives up if the local host address cannot be read.
        if (!isCurrentlyEnabled() && Support.useAWT()) {
            String ip = null;

            try {
                ip = java.net.InetAddress.getLocalHost().getHostAddress();
            } catch (Throwable t) {}

            if (ip != null) {
                sThis = new RemoteLogClient(renderer, port);
            }
        }
    }

    private static boolean isCurrentlyEnabled() {
        return sThis != null;
    }

    /**
     * If the client has not started yet, the notice is remembered and sent after the startup
     * message.
     */
    public static void desktopStarted() {
        if (isCurrentlyEnabled()) {
            sendDesktopStartMessage();
        } else {
            sDesktopNotificationPending = true;
        }
    }

    private static void sendDesktopStartMessage() {
        sendMessage("DESKTOP_START");
        sDesktopNotificationPending = false;
    }

    private static void setHost(String host) {
        try {
            sServerAddress = java.net.InetAddress.getByName(host);
        } catch (Throwable t) {
            //do nothing
        }
    }

    private void prepareClient(String renderer, int port) {
        sPort = port;

        // Try to create the DatagramSocket
        try {
            // Failures here are ignored, so sServerAddress or sds may stay null. Later sends then
            // fail inside dispatchMessage's catch.
            // The host given is used; the default address only when it does not resolve.
            setHost(renderer);
            if (sServerAddress == null) {
                sServerAddress = java.net.InetAddress.getByName(DEFAULT_HOST_IP);
            }
            sds = new DatagramSocket();
        } catch (Throwable t) {
        }

        // The startup message and the timer are started from a low-priority thread, so the caller
        // is not kept waiting. The client counts as enabled before that thread sends anything.
        sThis = this;
        Thread t = new Thread(this, "MATLAB Listener Client");
        t.setPriority(Thread.MIN_PRIORITY);
        t.start();
    }

    private static String getMachineDetails() {
        if (sMachineDetails == null) {
            StringBuffer details = new StringBuffer("(");
            details.append(System.getProperty("os.name"));
            details.append(' ');
            details.append(System.getProperty("os.version"));
            details.append(", ");
            details.append(System.getProperty("java.vendor"));
            details.append(' ');
            details.append(System.getProperty("java.version"));
            details.append(')');
            sMachineDetails = details.toString();
        }

        return sMachineDetails;
    }
    
    private static String getUserInfo() {
        if (sUserInfo == null) {
            sUserInfo = "Unknown_user@unknown_machine";
            // Try to get user info that's a bit more reasonable
            try {
                String user    = System.getProperty("user.name");
                String machine = java.net.InetAddress.getLocalHost().getHostName();
                sUserInfo = user + '@' + machine;
            } catch (Throwable t) {}
        }

        return sUserInfo;    
    }

    private static void sendStartupMessage(String status) {
        dispatchMessage(constructMessageString(status, getMachineDetails()));

        // If the desktop has already started, report it now, because (from
        // the server's point of view) it probably won't happen again
        if (sDesktopNotificationPending) {
            sendDesktopStartMessage();
        }
    }

    public static void sendMessage(String message) {
        sendMessage(message, null);
    }

    public static void sendMessage(String message, String details) {
        dispatchMessage(constructMessageString(message, details));
    }

    public static String constructMessageString(String message, String details) {
        // Example: "OK" becomes "OK" plus 14 spaces, followed by ", user@machine, _TIME_".
        // TIME_TOKEN is sent literally because this class never replaces it.
        String toSend = normalize(message) + ", " + getUserInfo() + ", " + TIME_TOKEN;
        if (details != null) {
            toSend += ", " + details;
        }

        return toSend;
    }

    public static String constructMessageString(String message) {
        return constructMessageString(message, null);
    }
    
    private static String normalize(String message) {
        int currentLength = message.length();
        // Messages of 16 or more characters are kept whole, not truncated.
        if (currentLength < NORMALIZED_LENGTH) {
            StringBuffer returnBuff = new StringBuffer(message);
            for (int i = 0 ; i < (NORMALIZED_LENGTH - currentLength) ; i++) {
                returnBuff.append(" ");
            }
            return returnBuff.toString();
        } else {
            return message;
        }
    }

    public static void dispatchMessage(String message) {
        if (isCurrentlyEnabled()) {
            try {
                // Uses the platform default charset. All exceptions, including one from a null
                // socket, are swallowed so logging never fails the caller.
                byte[] b = message.getBytes();
                DatagramPacket dp = new DatagramPacket(b, b.length, sServerAddress, sPort);
                sds.send(dp);
            } catch (Throwable t) {}
        }
    }

    public static void disable() {
        // Sent before sThis is cleared, because dispatchMessage drops everything once the client
        // is disabled.
        sendMessage("LOGGING_DISABLED");
        sThis = null;
        // The socket and the timer are released; a later start makes new ones.
        if (sds != null) {
            sds.close();
        }
        if (sTimer != null) {
            sTimer.stop();
        }
    }

    public static void desktopExit() {
        sendMessage("DESKTOP_EXIT");
        disable();
    }

    // this is for testing only
    public static void makeHangButton() {
        if (isCurrentlyEnabled()) {
            Frame f = new Frame("Hang AWT Thread");
            Button b = new Button("Stall");
            b.addActionListener(sThis);
            f.add("Center", b);
            f.setLocation(100, 100);
            f.setSize(300, 100);
            f.setVisible(true);
        }
    }

    //
    // RUNNABLE METHODS
    //

    public void run() {
        sendStartupMessage("LOGGING_ENABLED");

        Timer t = new Timer(AWT_PING_SEC * 1000, this,
                            1, 10, "Remote Log Client");
        sTimer = t;
        // Baseline for measuring the gap before the first timer tick.
        sAWTTime = System.currentTimeMillis();
        t.start();
    }

    //
    // ACTION LISTENER METHODS
    //

    public void actionPerformed(ActionEvent e) {

        // CONSIDER THE SOURCE
        if ("Stall".equals(e.getActionCommand())) {
            // We've been called by someone who wants us to hang
            sThis.pause(100000);

        }
        else {
            // We've been called by the timer -- means the AWT is alive 
            long thisTime = System.currentTimeMillis();

            // Check to make sure this is happening often enough and the AWT isn't hung
            if ((thisTime - sAWTTime) > ((AWT_TOLERANCE + AWT_PING_SEC) * 1000) ){
                // A gap over (1 + 10) * 1000 = 11000 ms between ticks means delivery ran more than
                // the 1-second tolerance late.
                sendMessage("AWT_HANG");
            }

            sAliveCounter++;
            // The count is 60 * AWT_TOLERANCE ticks of 10 s each. Because it is tied to
            // AWT_TOLERANCE, changing the tolerance also changes this interval.
            if (sAliveCounter >= (60 * AWT_TOLERANCE)) { //tell it we're still alive every 10 minutes
                sendMessage(sAliveString);
                sAliveCounter = 0;
            }

            // Taken after any send, so time spent in sendMessage does not count toward the next
            // gap.
            sAWTTime = System.currentTimeMillis();
        }
    }

    private void pause(int millis) {
        try {
            // An interruption ends the pause early without reporting an error.
            Thread.currentThread().sleep(millis);
        } catch (Throwable t) {}
    }
}
