// Stand-in for the outside framework's check whether the server is up: whether anything accepts
// a connection on the server's HTTP port (system property jetty.port, else 8080) on this machine.
package com.zoho.net.handshake;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;

public class HandShakeUtil
{
	public static boolean isServerListening()
	{
		try (Socket socket = new Socket())
		{
			socket.connect(new InetSocketAddress("127.0.0.1", Integer.parseInt(System.getProperty("jetty.port", "8080"))), 2000);
			return true;
		}
		catch (IOException e)
		{
			return false;
		}
	}
}
