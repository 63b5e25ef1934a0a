package jp.co.rendavan.android.service;

import jp.co.rendavan.android.server.Client;
import jp.co.rendavan.android.server.ServerListenerSupport;

public class HTTPServiceListenerSupport
{
    /**
     * a server's listener that is also handed each request.
     */
    public interface Listener extends ServerListenerSupport.Listener
    {
        public void onRequest(Client client);
    }
}
