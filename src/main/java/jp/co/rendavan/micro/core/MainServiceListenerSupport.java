/*
 * Base for the main HTTP service, supplying the server and HTTP listener callbacks. It listens on
 * a fixed port, accepts connections only from the loopback address and hands every accepted
 * request to a new IdSyncServlet. Most lifecycle hooks are empty. The server error hook waits up
 * to ten seconds before returning and stops early once the inherited server field is null.
 * Subclasses provide the rest of the service.
 */
package jp.co.rendavan.micro.core;

import java.net.Socket;

import jp.co.rendavan.android.Logger;
import jp.co.rendavan.android.StringUtil;
import jp.co.rendavan.android.Util;
import jp.co.rendavan.android.server.Client;
import jp.co.rendavan.android.server.Server;
import jp.co.rendavan.android.server.ServerListenerSupport;
import jp.co.rendavan.android.service.HTTPService;
import jp.co.rendavan.android.service.HTTPServiceListenerSupport;
import jp.co.rendavan.android.servlet.Request;
import jp.co.rendavan.android.servlet.Response;
import jp.co.rendavan.android.socket.SocketUtil;
import jp.co.rendavan.micro.http.idsync.IdSyncServlet;

public abstract class MainServiceListenerSupport extends HTTPService implements ServerListenerSupport.Listener, HTTPServiceListenerSupport.Listener
{
    @Override
    public Client accept(Socket socket)
    {
        return new Client(socket);
    }
    @Override
    public int getPort()
    {
        // Fixed port that local clients must connect to on 127.0.0.1.
        return 10318;
    }
    @Override
    public boolean isAcceptable(Socket socket)
    {
        String remote = SocketUtil.getRemoteHostAddress(socket);
        Logger.trace(this, "isAcceptable", "remote is '%s'.", remote);
        if(!StringUtil.equals("127.0.0.1", remote))
        {
            Logger.trace(this, "isAcceptable", "request denied.");
            return false;
        }
        return true;
    }
    @Override
    public void onAccept(Server server, Client client)
    {

    }
    @Override
    public void onClose(Client client)
    {

    }
    @Override
    public void onClose(Server server)
    {

    }
    @Override
    public void onError(Client client)
    {

    }
    @Override
    public void onError(Server server)
    {
        // Sleeps ten times for one second each, checking after each sleep whether the inherited
        // server field has been cleared. If it is already null, the hook returns after one second.
        for(int i=0; i<10; i++)
        {
            Util.sleep(1000);
            Logger.trace(this, "onError", "sleeping.");
            if(this.server == null)
            {
                Logger.trace(this, "onError", "server is closed, exist sleeping.");
                break;
            }
        }
    }
    @Override
    public void onListen(Server server)
    {

    }
    @Override
    public void onRequest(Client client)
    {
        Logger.trace(this, "onRequest", "path is '%s'.", client.getPath());
        // A new servlet per request, so no servlet state carries across requests.
        IdSyncServlet servlet = new IdSyncServlet();
        servlet.execute(new Request(client), new Response(client));
    }
}
