/*
 * Connects to a server over a J2ME socket connection, sends it UTF-8 command strings and reads
 * back length-prefixed byte blocks. IP and Port must be set before connect, because getURL builds
 * the address from them. Connect must succeed before send or accept is called, since both use the
 * streams it opens. disConnect releases the streams and the socket and clears isConnect.
 */
package client;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;

import javax.microedition.io.Connector;
import javax.microedition.io.SocketConnection;

public class ClientCom 
{
    private String IP;
    private String Port;
    private String Name;
    private String Pass;
    private String URL = null;
    boolean isConnect = false;

    
    private SocketConnection socket = null;
    private OutputStream outStr = null;
    private DataInputStream diStr=null;

    public ClientCom() 
    {

    }
    
    public void connect() throws IOException
    {
        // The address comes from getURL, so unset IP or Port values end up as the text "null"
        // inside the URL.
        socket = (SocketConnection) Connector.open(getURL(), Connector.READ_WRITE);
        outStr = socket.openOutputStream();
        diStr = socket.openDataInputStream();
        isConnect = true;
    }
    
    
    /**
     * Each stream and the socket is set to null after closing, so a repeated call skips them. Any
     * failure is reported as a new Exception with no message.
     */
    public void disConnect() throws Exception
    {
        // a failed close of the output stream still lets the input stream and the socket close
        IOException failure = null;
        try
        {
            if(outStr != null) 
            {
                try
                {
                    outStr.close();
                }
                catch (IOException e)
                {
                    failure = e;
                }
                outStr = null;
            }
            if(diStr != null)
            {
                diStr.close();
                diStr = null;
            }
            if(socket != null)
            {
                socket.close();
                socket = null;
            }
            isConnect = false;
        }
        catch (Exception e)
        {
            throw new Exception();
        }
        if (failure != null) throw new Exception();
    }
    
    public void send(String pomCommand)throws UnsupportedEncodingException, IOException 
    {
        // No length or terminator is added. The server reads one line with readLine, so the caller
        // must end the command with a line break.
        byte byteArr[] = pomCommand.getBytes("UTF-8");
        outStr.write(byteArr);
        outStr.flush();
    }
   
    // reads a length-prefixed block of bytes sent by the server
    public byte[] accept() throws Exception
	{
		int arrLength;

		// readInt takes four big-endian bytes, matching the writeInt count sent by
		// ServerCom.ClientThread.send.
		arrLength = diStr.readInt();
		if (arrLength < 0) throw new Exception();
		// The buffer's starting size is capped at 8192, so a large announced length is not
		// allocated up front. For example, 20000 bytes arrive as reads of at most 8192, 8192 and
		// 3616.
		ByteArrayOutputStream buffer = new ByteArrayOutputStream(Math.min(arrLength, 8192));
		byte[] chunk = new byte[8192];
        int count = 0;
        while (count < arrLength)
        {
            int n = diStr.read(chunk, 0, Math.min(chunk.length, arrLength - count));
            // End of stream stops the loop early, and the count check below turns that short read
            // into an exception.
            if (n < 0) break;
            buffer.write(chunk, 0, n);
            count += n;
        }

	    if(count != arrLength) throw new Exception();
		
		return buffer.toByteArray();
	}

    public String getURL()
    {
        return new StringBuffer().append("socket://").append(getIP()).append(":").append(getPort()).toString();
    }

    public String getIP()
    {
        return IP;
    }

    public void setIP(String IP)
    {
        this.IP = IP;
    }

    public String getPort()
    {
        return Port;
    }

    public void setPort(String Port)
    {
        this.Port = Port;
    }

    public String getName()
    {
        return Name;
    }

    public void setName(String Name)
    {
        this.Name = Name;
    }

    public String getPass()
    {
        return Pass;
    }

    public void setPass(String Pass)
    {
        this.Pass = Pass;
    }


}
