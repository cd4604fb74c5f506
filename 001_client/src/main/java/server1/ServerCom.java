/*
 * Runs a socket server on its own thread and handles each accepted connection in turn. The
 * ClientThread constructor does the whole exchange before returning. It reads one UTF-8 line into
 * the static command field. For getAllData it writes Data.xml through the GUI and sends it with a
 * four-byte length prefix. It then closes the connection. Back in the accept loop, run reads that
 * same static command and, for setAllData, passes its four-character argument to the GUI. The two
 * sides share state only through command.
 */
package server1;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ServerCom extends Thread {

    public static Boolean runServer;
    /**
     * Read once, when run opens the server socket, so it must be set before the thread starts.
     */
    public static int PORT;
    public static String jmeno;
    public static String heslo;
    public static String command;
    public ServerSocket server;
    private ClientThread client;
    private ServerGui gui = null;
    PrintWriter outFile = null;

    public ServerCom(ServerGui odkaz) {
        gui = odkaz;
    }

    @Override
    public void run() {
        try {
            server = new ServerSocket(PORT);
            gui.addText("Server is running and waiting ...");


            while (true) {
                // Blocks until a client arrives. Because the constructor below finishes the whole
                // exchange first, clients are served one after another.
                Socket klSock = server.accept();

                try {
                    // A failure while reading or answering is logged and the client is skipped.
                    // That includes a line shorter than 19 characters, which makes substring
                    // throw.
                    client = new ClientThread(klSock);
                } catch (Exception ex) {
                    Logger.getLogger(ServerCom.class.getName()).log(Level.SEVERE, null, ex);
                    continue;
                }
                gui.monitor();
                client.start();
                gui.addText("Command: " + command);
                // a line too short for a command name and its four digits asks for nothing more
                if (command.length() < 23) {
                    continue;
                }
                // command name at positions 9-19, its argument at 19-23
                String commandName = command.substring(9, 19);
                String commandArgument = command.substring(19, 23);
                // For example, a 23-character line with "setAllData" at positions 9-19 and "0042"
                // at 19-23 hands "0042" to gui.getData.
                if (commandName.equals("setAllData")) {

                    gui.getData(commandArgument);
                    gui.servControl();
                    try {
                        sleep(400);
                    } catch (InterruptedException ex) {
                        Logger.getLogger(ServerCom.class.getName()).log(Level.SEVERE, null, ex);
                    }
                    gui.addText(commandArgument);
                }
                gui.monitor();

                try {
                    sleep(400);
                } catch (InterruptedException ex) {
                    Logger.getLogger(ServerCom.class.getName()).log(Level.SEVERE, null, ex);
                }
            }
        } catch (IOException e) {
            e.printStackTrace(System.err);
        } finally {
            // Closes the last client and the listening socket. The stop message is shown only if
            // the server socket closes without error.
            if (server != null) {
                if (client != null) {
                    client.close();
                }
                try {
                    server.close();
                    gui.addText("Server error. Server stoped");
                } catch (IOException e) {
                }
            }
        }
    }

    private class ClientThread extends Thread {

        Socket socket;
        private BufferedReader input = null;
        private DataOutputStream out = null;

        public ClientThread(Socket socket) throws Exception {
            this.socket = socket;
            gui.addText("Client connected");


            try {

                input = new BufferedReader(new InputStreamReader(socket.getInputStream(), "UTF-8"));
                out = new DataOutputStream(socket.getOutputStream());
                command = input.readLine();
                String pomc = command.substring(9, 19);
                if (pomc.equals("getAllData")) {
                    // The file name is relative to the working directory. The old file is deleted
                    // and a new one created, so each request gets freshly generated content.
                    File f = new File("Data.xml");
                    if (f.exists()) {
                        f.delete();
                    }
                    f.createNewFile();
                    FileWriter fw = new FileWriter(f);
                    outFile = new PrintWriter(fw);
                    gui.addText("Making file data.xml ...");
                    gui.makeAllXML(outFile);
                    outFile.close();
                    outFile = null;
                    gui.addText("File data.xml is complete");
                    send(f);
                }
            } catch (IOException e) {
                e.printStackTrace(System.err);
                gui.addText("Communication failure");
                close();
                throw e;
            } finally {

                // Runs on every path, so the socket is closed by the time the constructor returns,
                // whether it succeeded or failed.
                close();
            }
        }

        // sends the file length first, then its contents
        public void send(File file) throws Exception {
            try {
                FileInputStream fiStr = new FileInputStream(file);

                long fileLength = file.length();
                // The whole file is held in memory in a single array sized from its length, which
                // is cast to int.
                byte[] bArray = new byte[(int) fileLength];
                fiStr.read(bArray);
                fiStr.close();

                int arrLength = bArray.length;

                if (fileLength != arrLength) {
                    throw new Exception();
                }

                // The four-byte big-endian count is written and flushed first, then the bytes
                // follow after a 400 ms pause. ClientCom.accept reads exactly this
                // count-then-bytes layout.
                out.writeInt(arrLength);
                out.flush();
                sleep(400);
                out.write(bArray, 0, bArray.length);
                out.flush();
                gui.addText("File data.xml was sent.");
            } catch (FileNotFoundException ex) {
                gui.addText("File not found");
                System.err.println(ex);
            } catch (IOException ex) {
                System.err.println(ex);
            }
        }

        /**
         * Closes in this order: output, input, socket. An IOException from any of them skips the
         * remaining closes and the "Client out" message.
         */
        public void close() {
            try {
                out.close();
                input.close();
                socket.close();
                gui.addText("Client out");
            } catch (IOException e) {
            }
        }
    }
}
