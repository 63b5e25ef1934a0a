/*
 * Parses one HTTP request from an accepted socket. read() takes the request line, skips the
 * headers and splits the target into a path and decoded query parameters, which getPath and
 * getQueries expose afterwards. write sends raw bytes on the same socket, and close shuts it and
 * ignores errors. Nothing is kept from the headers or from any body.
 */
package jp.co.rendavan.android.server;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;

import jp.co.rendavan.android.HashMapEX;

/**
 * one connection: reads one HTTP request, writes the response and closes.
 */
public class Client
{
    protected Socket socket;
    protected String path;
    protected HashMapEX queries = new HashMapEX();
    public Client(Socket socket)
    {
        this.socket = socket;
    }
    /**
     * reads the request line and the headers; the path without its query, the query's decoded parameters.
     */
    public void read() throws IOException
    {
        BufferedReader reader = new BufferedReader(new InputStreamReader(this.socket.getInputStream(), StandardCharsets.UTF_8));
        String line = reader.readLine();
        // A connection closed before any line gives null. A line with fewer than two
        // space-separated parts, such as "GET", is refused.
        String[] parts = line == null ? new String[0] : line.split(" ");
        if(parts.length < 2)
        {
            throw new IOException("bad request line: " + line);
        }
        // the headers are read so that closing after the response does not reset the connection.
        String header = reader.readLine();
        while(header != null && !header.isEmpty())
        {
            header = reader.readLine();
        }
        // For "GET /a?x=1&y HTTP/1.1" the target is "/a?x=1&y", which gives the path "/a" and the
        // queries x="1" and y="".
        String target = parts[1];
        int index = target.indexOf('?');
        this.path = index < 0 ? target : target.substring(0, index);
        if(index < 0)
        {
            return;
        }
        for(String pair : target.substring(index + 1).split("&"))
        {
            // Empty pairs from "&&" or a trailing "&" are skipped; URLDecoder also turns "+" into
            // a space.
            if(pair.isEmpty())
            {
                continue;
            }
            int equal = pair.indexOf('=');
            String key = equal < 0 ? pair : pair.substring(0, equal);
            String value = equal < 0 ? "" : pair.substring(equal + 1);
            this.queries.set(URLDecoder.decode(key, "UTF-8"), URLDecoder.decode(value, "UTF-8"));
        }
    }
    public String getPath()
    {
        return this.path;
    }
    public HashMapEX getQueries()
    {
        return this.queries;
    }
    public void write(byte[] data) throws IOException
    {
        this.socket.getOutputStream().write(data);
    }
    public void close()
    {
        try
        {
            this.socket.close();
        }
        catch(IOException ex)
        {
        }
    }
}
