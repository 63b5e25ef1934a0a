/*
 * Returns the IP address of the socket's remote peer as text.
 */
package jp.co.rendavan.android.socket;

import java.net.Socket;

public class SocketUtil
{
    public static String getRemoteHostAddress(Socket socket)
    {
        return socket.getInetAddress().getHostAddress();
    }
}
