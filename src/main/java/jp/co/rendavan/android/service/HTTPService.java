package jp.co.rendavan.android.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import jp.co.rendavan.android.Resource;
import jp.co.rendavan.android.server.Server;

/**
 * a started service that runs a server, with itself as the server's listener, until it is destroyed.
 */
public abstract class HTTPService extends Service implements HTTPServiceListenerSupport.Listener
{
    protected volatile Server server;
    @Override
    public void onCreate()
    {
        super.onCreate();
        // keep context, as BroadcastReceiverEX does: the system may start this service in a new process.
        if(!Resource.hasContext())
        {
            Resource.initialize(getApplicationContext());
        }
    }
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        if(this.server == null)
        {
            this.server = new Server(this);
            this.server.start();
        }
        return super.onStartCommand(intent, flags, startId);
    }
    @Override
    public void onDestroy()
    {
        if(this.server != null)
        {
            this.server.close();
            this.server = null;
        }
        super.onDestroy();
    }
    @Override
    public IBinder onBind(Intent intent)
    {
        return null;
    }
}
