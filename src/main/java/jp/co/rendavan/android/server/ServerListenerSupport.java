package jp.co.rendavan.android.server;

import java.net.Socket;

/**
 * Holds the Listener interface: the port to bind, plus the callbacks Server makes while it
 * listens, accepts, fails and closes, for itself and for each Client.
 */
public class ServerListenerSupport
{
    public interface Listener
    {
        public Client accept(Socket socket);
        public int getPort();
        public boolean isAcceptable(Socket socket);
        public void onAccept(Server server, Client client);
        public void onClose(Client client);
        public void onClose(Server server);
        public void onError(Client client);
        public void onError(Server server);
        public void onListen(Server server);
    }
}
