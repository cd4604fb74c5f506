/*
 * Runs ServerGui in this JVM with Start clicked on a free loopback port, after Host.startInProcess
 * starts the host in process. It then talks to the server over plain sockets with newline-ended
 * command lines. Each test sets host variables through its own Matlab object, sends a command, and
 * checks the XML reply, the host's variables or the window's labels. All tests share one server
 * and one host, and each test sets the variables whose values it checks.
 */
package server1;

import static org.junit.Assert.assertEquals;

import java.io.DataInputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import javax.swing.SwingUtilities;

import org.junit.BeforeClass;
import org.junit.Test;

import com.mathworks.jmi.Matlab;

import standin.Host;

// The server started from its window, with the host stand-in in this JVM, driven over a socket
// on 127.0.0.1 as the phone drives it.
public class ServerGuiTest {
    private static ServerGui gui;
    private static int port;
    private static final Matlab matlab = new Matlab();

    @BeforeClass
    public static void start() throws Exception {
        Host.startInProcess();
        // Binding port 0 and closing the socket finds a free port for the server to use.
        try (ServerSocket free = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            port = free.getLocalPort();
        }
        SwingUtilities.invokeAndWait(new Runnable() {
            public void run() {
                gui = new ServerGui();
                gui.portField.setText(String.valueOf(port));
                // doClick runs the Start listener on the event thread after the port text is set.
                // The server thread it starts may not be listening yet when this returns.
                gui.startButton.doClick();
            }
        });
    }

    // sends one command; returns the length-prefixed reply, or null when none is asked for
    private static String send(String command, boolean reply) throws Exception {
        // A refused connection is retried every 100 ms for five seconds. Any other failure, such
        // as a read that times out after 10 s, ends the test at once.
        long end = System.currentTimeMillis() + 5000;
        for (;;) {
            try (Socket s = new Socket(InetAddress.getByName("127.0.0.1"), port)) {
                s.setSoTimeout(10000);
                OutputStream out = s.getOutputStream();
                out.write((command + "\n").getBytes("UTF-8"));
                out.flush();
                DataInputStream in = new DataInputStream(s.getInputStream());
                if (!reply) {
                    // When no reply is expected, one read blocks until the server sends data or
                    // closes, so the next command does not go out while this connection is still
                    // open.
                    in.read();
                    return null;
                }
                // The reply is a big-endian int length followed by that many bytes of XML.
                byte[] data = new byte[in.readInt()];
                in.readFully(data);
                return new String(data, "UTF-8");
            } catch (java.net.ConnectException e) {
                // the server thread may not listen yet
                if (System.currentTimeMillis() > end) {
                    throw e;
                }
                Thread.sleep(100);
            }
        }
    }

    /**
     * The label is read on the event thread, where ServerGui sets it, and invokeAndWait blocks
     * until the value is in the array.
     */
    private static String label(final int i) throws Exception {
        final String[] text = new String[1];
        SwingUtilities.invokeAndWait(new Runnable() {
            public void run() {
                text[0] = gui.labels[i].getText();
            }
        });
        return text[0];
    }

    @Test(timeout = 30000)
    public void getAllDataSendsTheHostsValuesInTheClientsOrder() throws Exception {
        // Values come back in the client's order, so tank3's 5 comes before 42 and 17. Each line
        // ends with the platform separator that println writes.
        matlab.eval("pump1 = 1; pump2 = 0; valve1 = 0; valve2 = 1; tank1 = 42; tank2 = 17; tank3 = 5;");
        String nl = System.lineSeparator();
        assertEquals("<?xml version=\"1.0\"?>" + nl + "<system>" + nl + "<run>true</run>" + nl + "<run>false</run>" + nl
                + "<value>5</value>" + nl + "<value>42</value>" + nl + "<value>17</value>" + nl
                + "<run>false</run>" + nl + "<run>true</run>" + nl + "</system>" + nl,
                send("<COMMAND>getAllData</COMMAND>", true));
    }

    @Test(timeout = 30000)
    public void shortOrMissingLinesLeaveTheServerServing() throws Exception {
        // A command cut short, a connection closed with no line, and a line without its closing
        // tag are sent first. The last request must still get a full reply whose second line is
        // <system>.
        send("<COMMAND>", false);
        new Socket(InetAddress.getByName("127.0.0.1"), port).close();
        send("<COMMAND>getAllData", true);
        assertEquals("<system>", send("<COMMAND>getAllData</COMMAND>", true).split("\\R")[1]);
    }

    @Test(timeout = 30000)
    public void setAllDataSetsTheFourFlagsOnTheHost() throws Exception {
        matlab.eval("pump1 = 0; pump2 = 1; valve1 = 1; valve2 = 0;");
        // The starting flags are the inverse of 1001, so every flag must change. They are polled
        // for up to 10 s, and the whitespace in the disp output is collapsed to single spaces.
        send("<COMMAND>setAllData1001</COMMAND>", false);
        String flags = "";
        long end = System.currentTimeMillis() + 10000;
        while (!flags.equals("1 0 0 1") && System.currentTimeMillis() < end) {
            Thread.sleep(100);
            flags = matlab.eval("disp(pump1); disp(pump2); disp(valve1); disp(valve2);").replaceAll("\\s+", " ");
        }
        assertEquals("1 0 0 1", flags);
    }

    @Test(timeout = 30000)
    public void monitorShowsTheSignalsOnTheLabels() throws Exception {
        // The values differ from the other tests so stale labels cannot pass. The labels are set
        // later through invokeLater, so they are polled.
        matlab.eval("pump1 = 0; pump2 = 1; valve1 = 1; valve2 = 0; tank1 = 61; tank2 = 8; tank3 = 33;");
        send("<COMMAND>getAllData</COMMAND>", true);
        String labels = "";
        long end = System.currentTimeMillis() + 10000;
        while (!labels.equals("Stopped Running Open Close 61 % 8 % 33 %") && System.currentTimeMillis() < end) {
            Thread.sleep(100);
            labels = label(0);
            for (int i = 1; i < 7; i++) {
                labels += " " + label(i);
            }
        }
        assertEquals("Stopped Running Open Close 61 % 8 % 33 %", labels);
    }
}
