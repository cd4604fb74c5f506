/*
 * Shows the server window and keeps seven Machine objects as a cache of the host's signals.
 * monitor fills the cache from the host, getData and servControl carry four on/off digits into the
 * cache and then onto the host, and makeAllXML refreshes the cache and writes it out as XML. Start
 * copies the port, login name and password into static fields of ServerCom, then starts one
 * ServerCom and hands it this window. Every array uses the same index for a signal: 0 and 1 are
 * pumps, 2 and 3 are valves, and 4 to 6 are tanks. Log lines and label texts are written on the
 * Swing event thread, whichever thread calls.
 */
package server1;

import client.Machine;
import com.mathworks.jmi.Matlab;

import java.awt.BorderLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.PrintWriter;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

// The server's window: port, login name and password, Start, the log and the seven signals of
// the three-tank system, read and written through the host.
public class ServerGui extends JPanel {

    // the host's variables, in the order of machines and labels
    static final String[] SIGNALS = {"pump1", "pump2", "valve1", "valve2", "tank1", "tank2", "tank3"};
    private static final String[] NAMES = {"Pump 1", "Pump 2", "Valve 1", "Valve 2",
        "Tank 1 (left)", "Tank 2 (right)", "Tank 3 (middle)"};
    // the order of the client's getDataXML: pump 1, pump 2, tank 3, tank 1, tank 2, valve 1, valve 2
    private static final int[] XML_ORDER = {0, 1, 6, 4, 5, 2, 3};
    /**
     * Each Machine is made in the constructor's loop just before its label text is computed from
     * it.
     */
    private final Machine[] machines = new Machine[7];
    /**
     * Package-private so the test in this package can read them.
     */
    final JLabel[] labels = new JLabel[7];
    final JTextField portField = new JTextField("10000", 6);
    final JTextField nameField = new JTextField(10);
    final JPasswordField passField = new JPasswordField(10);
    final JButton startButton = new JButton("Start");
    final JTextArea logArea = new JTextArea(12, 40);
    /**
     * monitor and servControl share this one object and only call eval on it.
     */
    private final Matlab matlab = new Matlab();

    public ServerGui() {
        super(new BorderLayout());
        JPanel top = new JPanel();
        top.add(new JLabel("Port:"));
        top.add(portField);
        top.add(new JLabel("Login name:"));
        top.add(nameField);
        top.add(new JLabel("Password:"));
        top.add(passField);
        top.add(startButton);
        JPanel signals = new JPanel(new GridLayout(7, 2, 10, 0));
        for (int i = 0; i < 7; i++) {
            machines[i] = new Machine();
            labels[i] = new JLabel(text(i));
            signals.add(new JLabel(NAMES[i]));
            signals.add(labels[i]);
        }
        logArea.setEditable(false);
        add(top, BorderLayout.NORTH);
        add(signals, BorderLayout.WEST);
        add(new JScrollPane(logArea), BorderLayout.CENTER);
        startButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                // parseInt throws on a port that is not a number, before any field is set or a
                // thread starts, and the button then stays enabled.
                ServerCom.PORT = Integer.parseInt(portField.getText().trim());
                ServerCom.jmeno = nameField.getText();
                ServerCom.heslo = new String(passField.getPassword());
                // The static fields are set before start so the new ServerCom sees them; disabling
                // the button stops a second Start from this window.
                new ServerCom(ServerGui.this).start();
                startButton.setEnabled(false);
            }
        });
    }

    // the label text of a signal: pumps Running or Stopped, valves Open or Close, tanks in %
    private String text(int i) {
        // For example, machines[2] with run true gives Open, and machines[5] with value 42 gives
        // "42 %".
        if (i < 2) {
            return machines[i].getRun() ? "Running" : "Stopped";
        } else if (i < 4) {
            return machines[i].getRun() ? "Open" : "Close";
        }
        return machines[i].getValue() + " %";
    }

    /**
     * The append is posted to the event thread, so the log lines appear in the order they were
     * posted.
     */
    public void addText(final String text) {
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                logArea.append(text + "\n");
            }
        });
    }

    // reads the seven signals from the host; on a failure the old values stay
    public void monitor() {
        // All seven values are read into locals first, and the Machines change only after every
        // read has parsed, so a failure part way through leaves all the old values.
        String[] read = new String[7];
        double[] numbers = new double[7];
        try {
            for (int i = 0; i < 7; i++) {
                read[i] = matlab.eval("disp(" + SIGNALS[i] + ")");
                // output that is no number counts as a failure
                numbers[i] = Double.parseDouble(read[i]);
            }
        } catch (Exception e) {
            addText("Monitor failure: " + e.getMessage());
            return;
        }
        for (int i = 0; i < 7; i++) {
            if (i < 4) {
                // Any non-zero number counts as on, so 2 or -1 shows Running. Tanks keep the
                // host's text as it came, not the parsed number.
                machines[i].setRun(numbers[i] != 0);
            } else {
                machines[i].setValue(read[i]);
            }
        }
        // The texts are built here and only the finished array goes to the event thread, so the
        // posted task reads no Machine.
        final String[] texts = new String[7];
        for (int i = 0; i < 7; i++) {
            texts[i] = text(i);
        }
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                for (int i = 0; i < 7; i++) {
                    labels[i].setText(texts[i]);
                }
            }
        });
    }

    // the four digits of setAllData: pump 1, pump 2, valve 1, valve 2, 1 for on
    public void getData(String digits) {
        // Only the first four characters are read, and a shorter string throws. Any character
        // other than '1' means off, so "1001" turns pump 1 and valve 2 on.
        for (int i = 0; i < 4; i++) {
            machines[i].setRun(digits.charAt(i) == '1');
        }
    }

    // writes the four run flags to the host
    public void servControl() {
        // All four flags go to the host in one eval, for example "pump1 = 1; pump2 = 0; valve1 =
        // 0; valve2 = 1; ". Because it writes the cached flags, getData must come first for new
        // values to be sent.
        String command = "";
        for (int i = 0; i < 4; i++) {
            command += SIGNALS[i] + " = " + (machines[i].getRun() ? "1" : "0") + "; ";
        }
        try {
            matlab.eval(command);
        } catch (Exception e) {
            addText("Control failure: " + e.getMessage());
        }
    }

    public void makeAllXML(PrintWriter out) {
        // If this refresh fails, the XML still goes out with the last known values.
        monitor();
        out.println("<?xml version=\"1.0\"?>");
        out.println("<system>");
        // The Machines are walked in XML_ORDER, so the third element is tank 3 (index 6). Run
        // flags print as true or false.
        for (int i : XML_ORDER) {
            if (i < 4) {
                out.println("<run>" + machines[i].getRun() + "</run>");
            } else {
                out.println("<value>" + machines[i].getValue() + "</value>");
            }
        }
        out.println("</system>");
    }

    /**
     * Builds the window on the event thread; closing it disposes only the frame.
     */
    public static void main(String[] args) {
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                JFrame frame = new JFrame("Server");
                frame.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
                frame.add(new ServerGui());
                frame.pack();
                frame.setVisible(true);
            }
        });
    }
}
