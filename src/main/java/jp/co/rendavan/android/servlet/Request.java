/*
 * Exposes the path and query parameters of a Client, which are set only once its read() has run.
 */
package jp.co.rendavan.android.servlet;

import jp.co.rendavan.android.HashMapEX;
import jp.co.rendavan.android.server.Client;

public class Request
{
    protected Client client;
    public Request(Client client)
    {
        this.client = client;
    }
    public String getPath()
    {
        return this.client.getPath();
    }
    public HashMapEX getQueries()
    {
        return this.client.getQueries();
    }
}
