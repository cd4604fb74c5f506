/*
 * Starts the ClientUI MIDlet once on MicroEmulator's headless device and drives it the way a user
 * would: it picks menu entries, fills the setup form, fires commands on the event thread and waits
 * for the screen each step should bring up. Tests that talk to a server open a ServerSocket on a
 * free loopback port and let serve answer one connection with a length-prefixed reply. They then
 * check the command line the client sent, the screens it shows and the record store it leaves. All
 * tests share one MIDlet, so each begins with setup from the menu.
 */
package client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

// Drives the MIDlet's own screens on MicroEmulator's headless device, against a socket server
// on 127.0.0.1.
public class ClientUITest {
    /**
     * Set once in start and shared by every test.
     */
    private static ClientUI midlet;
    private static Display display;

    @BeforeClass
    public static void start() throws Exception {
        // Headless.main launches the device with the MIDlet, and getCurrentMIDlet then returns the
        // instance it made, whose getters give the tests every screen.
        Headless.main(new String[] { "--usesystemclassloader", "client.ClientUI" });
        midlet = (ClientUI) MIDletBridge.getCurrentMIDlet();
        display = midlet.getDisplay();
        // the splash screen dismisses itself and opens the menu
        waitFor(midlet.getList(), 10);
        // made here, before any task runs, so the event thread does not make a second one of each
        midlet.getAlert();
        midlet.getAlert1();
        midlet.getAlert2();
        midlet.getAlert4();
    }

    /**
     * Polls every 50 ms until the expected screen is current or time runs out, then asserts by
     * identity. If an Alert is showing instead, its text becomes the failure message, for example
     * "Error loading data".
     */
    private static void waitFor(Displayable expected, int seconds) throws InterruptedException {
        long end = System.currentTimeMillis() + seconds * 1000L;
        while (display.getCurrent() != expected && System.currentTimeMillis() < end) {
            Thread.sleep(50);
        }
        Displayable current = display.getCurrent();
        assertSame(current instanceof Alert ? ((Alert) current).getString() : null, expected, current);
    }

    // a command as the device delivers it: on the event thread
    private static void command(final Command c, final Displayable d) {
        // callSerially returns at once, so callers wait on the screen rather than on this call.
        display.callSerially(new Runnable() {
            public void run() {
                midlet.commandAction(c, d);
            }
        });
    }

    private static void menu(String entry) throws InterruptedException {
        // Returns to the menu first, because earlier steps may leave a form or alert showing. An
        // entry that is not in the list selects nothing, and the previous selection is used.
        display.setCurrent(midlet.getList());
        waitFor(midlet.getList(), 5);
        for (int i = 0; i < midlet.getList().size(); i++) {
            if (midlet.getList().getString(i).equals(entry)) {
                midlet.getList().setSelectedIndex(i, true);
            }
        }
        command(javax.microedition.lcdui.List.SELECT_COMMAND, midlet.getList());
        // the event thread builds the form; the test asks for it once it is shown
        long end = System.currentTimeMillis() + 5000;
        while (display.getCurrent() == midlet.getList() && System.currentTimeMillis() < end) {
            Thread.sleep(50);
        }
    }

    /**
     * Every test calls this first, so the client always points at the port the test is listening
     * on. It returns only after getAlert1 shows.
     */
    private static void setup(String ip, int port) throws InterruptedException {
        menu("Application setup");
        waitFor(midlet.getForm1(), 5);
        midlet.getTextField().setString(ip);
        midlet.getTextField1().setString(String.valueOf(port));
        midlet.getTextField2().setString("user");
        midlet.getTextField3().setString("secret");
        command(midlet.getOkCommand2(), midlet.getForm1());
        waitFor(midlet.getAlert1(), 5);
    }

    // serves one connection: records the command line, answers with the given reply
    private static BlockingQueue<String> serve(final ServerSocket server, final byte[] reply) {
        // The capacity is one because a single connection is served. A failure puts the exception
        // text in the queue in place of the line, so the assertion shows it.
        final BlockingQueue<String> received = new ArrayBlockingQueue<String>(1);
        Thread t = new Thread() {
            public void run() {
                try (Socket s = server.accept()) {
                    // Reads up to the first line break, which is the command the client sends, for
                    // example <COMMAND>getAllData</COMMAND>.
                    received.add(new BufferedReader(new InputStreamReader(s.getInputStream(), "UTF-8")).readLine());
                    if (reply != null) {
                        DataOutputStream out = new DataOutputStream(s.getOutputStream());
                        // The reply is a four-byte big-endian length followed by the bytes.
                        out.writeInt(reply.length);
                        out.write(reply);
                        out.flush();
                    }
                    // Keeps the socket open until the client closes it or sends more, so the
                    // client can read the whole reply first.
                    s.getInputStream().read();
                } catch (Exception e) {
                    received.add(e.toString());
                }
            }
        };
        // A daemon thread, so one still waiting in accept does not keep the JVM alive.
        t.setDaemon(true);
        t.start();
        return received;
    }

    private static ServerSocket server() throws Exception {
        // Port 0 picks a free port; the backlog is 1 and the socket is bound to loopback only.
        return new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
    }

    @Test(timeout = 30000)
    public void setupStoresFourValuesAndHandsThemToClientCom() throws Exception {
        setup("127.0.0.1", 10001);
        // Record 1 of "servconf" holds four UTF strings: address, port, name, password.
        RecordStore rs = RecordStore.openRecordStore("servconf", false);
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(rs.getRecord(1)));
        rs.closeRecordStore();
        assertEquals("127.0.0.1 10001 user secret", in.readUTF() + " " + in.readUTF() + " " + in.readUTF() + " " + in.readUTF());
        midlet.getServerConf();
        Field f = ClientUI.class.getDeclaredField("connect");
        f.setAccessible(true);
        ClientCom com = (ClientCom) f.get(midlet);
        assertEquals("socket://127.0.0.1:10001 user secret", com.getURL() + " " + com.getName() + " " + com.getPass());
    }

    @Test(timeout = 30000)
    public void monitoringShowsTheServersValues() throws Exception {
        try (ServerSocket server = server()) {
            setup("127.0.0.1", server.getLocalPort());
            // Seven elements in the order pump 1, pump 2, tank 3, tank 1, tank 2, valve 1, valve
            // 2. So 42 and 58 are tanks 1 and 2, and the tank 3 value of 7 goes unchecked.
            String xml = "<?xml version=\"1.0\"?><data><run>true</run><run>false</run><value>7</value>"
                    + "<value>42</value><value>58</value><run>false</run><run>true</run></data>";
            BlockingQueue<String> received = serve(server, xml.getBytes("UTF-8"));
            menu("Monitoring");
            waitFor(midlet.getForm2(), 5);
            command(midlet.getScreenCommand1(), midlet.getForm2());
            // serve records the line as soon as it arrives, so it is checked before the alert is
            // awaited.
            assertEquals("<COMMAND>getAllData</COMMAND>", received.poll(10, TimeUnit.SECONDS));
            waitFor(midlet.getAlert2(), 10);
            assertEquals("42 % 58 % Running Stopped Close Open", midlet.getStringItem3().getText() + " "
                    + midlet.getStringItem4().getText() + " " + midlet.getStringItem5().getText() + " "
                    + midlet.getStringItem6().getText() + " " + midlet.getStringItem7().getText() + " "
                    + midlet.getStringItem8().getText());
        }
    }

    @Test(timeout = 30000)
    public void controlsSendOneDigitPerBox() throws Exception {
        try (ServerSocket server = server()) {
            setup("127.0.0.1", server.getLocalPort());
            // A null reply means the client is only expected to send the command and then show
            // getAlert4.
            BlockingQueue<String> received = serve(server, null);
            menu("Controls");
            waitFor(midlet.getForm3(), 5);
            // The flags are in box order, and each box gives one digit with true as 1, which
            // yields setAllData1001.
            midlet.getChoiceGroup().setSelectedFlags(new boolean[] { true, false, false, true });
            command(midlet.getScreenCommand2(), midlet.getForm3());
            assertEquals("<COMMAND>setAllData1001</COMMAND>", received.poll(10, TimeUnit.SECONDS));
            waitFor(midlet.getAlert4(), 10);
        }
    }

    @Test(timeout = 30000)
    public void shortOrTruncatedRepliesShowTheErrorAlert() throws Exception {
        try (ServerSocket server = server()) {
            setup("127.0.0.1", server.getLocalPort());
            // A complete document with only two elements, then one cut off mid-tag; both must end
            // on getAlert. Each round serves a new connection on the same server socket.
            for (String xml : new String[] { "<data><run>true</run><run>false</run></data>", "<data><run>true</run><run>fa" }) {
                serve(server, xml.getBytes("UTF-8"));
                menu("Monitoring");
                waitFor(midlet.getForm2(), 5);
                command(midlet.getScreenCommand1(), midlet.getForm2());
                waitFor(midlet.getAlert(), 10);
            }
        }
    }

    @Test(timeout = 30000)
    public void refusedConnectionShowsTheErrorAlert() throws Exception {
        int port;
        // Binding and then closing the socket gives a port with no listener, so the connection is
        // refused.
        try (ServerSocket server = server()) {
            port = server.getLocalPort();
        }
        setup("127.0.0.1", port);
        menu("Monitoring");
        waitFor(midlet.getForm2(), 5);
        command(midlet.getScreenCommand1(), midlet.getForm2());
        waitFor(midlet.getAlert(), 10);
        assertEquals("Error loading data", midlet.getAlert().getString());
    }
}
