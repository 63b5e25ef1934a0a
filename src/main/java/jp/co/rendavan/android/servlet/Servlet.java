package jp.co.rendavan.android.servlet;

/**
 * Handles one request and writes its answer through the given Response.
 */
public abstract class Servlet
{
    public abstract void execute(Request req, Response res);
}
