/*
 * Shares the current ServerSocket and the closed flag between the listening thread and close()
 * under the object's lock. run calls listen until closed. listen binds, then loops on accept and
 * hands each acceptable socket to serve. close sets the flag, closes the socket to break accept,
 * and waits for listen's finally block to clear the field and notify.
 */
package jp.co.rendavan.android.server;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;

import jp.co.rendavan.android.Logger;
import jp.co.rendavan.android.service.HTTPServiceListenerSupport;

/**
 * listens on the listener's port of 127.0.0.1 on its own thread, and serves each accepted connection on a thread of its own.
 * close() returns once the port is let go.
 * when listening fails, it reports the error and listens again (the listener's onError is the wait) until closed.
 */
public class Server implements Runnable
{
    protected HTTPServiceListenerSupport.Listener listener;
    /**
     * Holds the socket of the current listen call, or null between calls.
     */
    protected ServerSocket socket;
    protected boolean closed = false;
    public Server(HTTPServiceListenerSupport.Listener listener)
    {
        this.listener = listener;
    }
    public void start()
    {
        new Thread(this, "Server").start();
    }
    public void close()
    {
        ServerSocket socket;
        synchronized(this)
        {
            this.closed = true;
            socket = this.socket;
        }
        // Null means listen has not stored a socket yet; when it does, it sees the closed flag and
        // closes the new socket itself.
        if(socket == null)
        {
            return;
        }
        try
        {
            socket.close();
        }
        catch(Exception ex)
        {
        }
        // a thread blocked in accept keeps the port open until it returns: wait for listen to let the socket go.
        synchronized(this)
        {
            // Loops until listen's finally block sets the field to null and calls notifyAll; an
            // interrupt ends the wait early and keeps the interrupt flag set.
            while(this.socket == socket)
            {
                try
                {
                    wait();
                }
                catch(InterruptedException ex)
                {
                    Thread.currentThread().interrupt();
                    return;
                }
            }
        }
    }
    protected synchronized boolean isClosed()
    {
        return this.closed;
    }
    @Override
    public void run()
    {
        while(!isClosed())
        {
            try
            {
                listen();
            }
            catch(Exception ex)
            {
                // A failure caused by close, such as accept throwing once its socket is closed,
                // ends the loop without reporting an error.
                if(isClosed())
                {
                    break;
                }
                Logger.error(this, "run", "failed to listen: %s", ex.toString());
                this.listener.onError(this);
            }
        }
        this.listener.onClose(this);
    }
    protected void listen() throws Exception
    {
        ServerSocket socket = new ServerSocket();
        synchronized(this)
        {
            // The check and the store share the lock, so either close sees this socket or this
            // call sees the closed flag.
            if(this.closed)
            {
                socket.close();
                return;
            }
            this.socket = socket;
        }
        try
        {
            // Reuse lets the bind succeed on the port right after an earlier socket on it has
            // closed.
            socket.setReuseAddress(true);
            socket.bind(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), this.listener.getPort()));
            this.listener.onListen(this);
            while(true)
            {
                Socket accepted = socket.accept();
                // A refused connection is closed at once and never reaches accept or onAccept.
                if(!this.listener.isAcceptable(accepted))
                {
                    accepted.close();
                    continue;
                }
                Client client = this.listener.accept(accepted);
                this.listener.onAccept(this, client);
                serve(client);
            }
        }
        finally
        {
            socket.close();
            synchronized(this)
            {
                this.socket = null;
                notifyAll();
            }
        }
    }
    protected void serve(final Client client)
    {
        Runnable runner = new Runnable()
        {
            @Override
            public void run()
            {
                // A failure reading or handling the request goes to onError; the client is closed
                // and onClose is called in either case.
                try
                {
                    client.read();
                    listener.onRequest(client);
                }
                catch(Exception ex)
                {
                    Logger.error(Server.this, "serve", "failed: %s", ex.toString());
                    listener.onError(client);
                }
                client.close();
                listener.onClose(client);
            }
        };
        new Thread(runner, "Client").start();
    }
}
