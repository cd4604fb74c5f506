// J9: the remote log client on the host stand-in, sending to a UDP socket on this machine.
package standin;

import static org.junit.Assert.*;

import com.mathworks.jmi.RemoteLogClient;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

import org.junit.Test;

public class RemoteLogClientTest {
    @Test(timeout = 10000)
    public void startupLineGoesToTheGivenHost() throws Exception {
        Host.startInProcess();
        try (DatagramSocket server = new DatagramSocket(0, InetAddress.getByName("127.0.0.1"))) {
            server.setSoTimeout(5000);
            RemoteLogClient.startClient("127.0.0.1", server.getLocalPort());
            try {
                DatagramPacket packet = new DatagramPacket(new byte[1024], 1024);
                server.receive(packet);
                String line = new String(packet.getData(), 0, packet.getLength());
                assertTrue(line, line.startsWith("LOGGING_ENABLED , "));
            } finally {
                RemoteLogClient.disable();
            }
        }
    }
}
