/*
 * Builds an HTTP/1.0 status line and headers, then writes them and the UTF-8 body through the
 * Client. A string is sent as plain text and a HashMapEX as its JSON.
 */
package jp.co.rendavan.android.servlet;

import java.nio.charset.StandardCharsets;

import jp.co.rendavan.android.HashMapEX;
import jp.co.rendavan.android.Logger;
import jp.co.rendavan.android.server.Client;

/**
 * writes one whole response to the client, then closes it.
 */
public class Response
{
    protected Client client;
    public Response(Client client)
    {
        this.client = client;
    }
    public void response200(String text)
    {
        response("200 OK", "text/plain; charset=UTF-8", text);
    }
    public void response200(HashMapEX data)
    {
        response("200 OK", "application/json; charset=UTF-8", data.getJSON());
    }
    public void response404()
    {
        response("404 Not Found", "text/plain; charset=UTF-8", "Not Found");
    }
    protected void response(String status, String type, String body)
    {
        // Content-Length counts UTF-8 bytes, not characters: "é" is one character but 2 bytes.
        byte[] content = body.getBytes(StandardCharsets.UTF_8);
        String header = "HTTP/1.0 " + status + "\r\n"
                + "Content-Type: " + type + "\r\n"
                + "Content-Length: " + content.length + "\r\n"
                + "Connection: close\r\n\r\n";
        try
        {
            this.client.write(header.getBytes(StandardCharsets.UTF_8));
            this.client.write(content);
        }
        catch(Exception ex)
        {
            // A failed write is only logged and close still runs, so the caller never sees the
            // error.
            Logger.error(this, "response", "failed to write: %s", ex.toString());
        }
        this.client.close();
    }
}
