/*
 * Serves the local HTTP paths. /sync answers 200 with an empty body, then posts the request's
 * query parameters, the stored device parameters and the advertising ID to the ID-sync endpoint.
 * /get answers with the advertising ID passed through RSAEncodingUtil. Any other path gets 404.
 */
package jp.co.rendavan.micro.http.idsync;

import jp.co.rendavan.android.HashMapEX;
import jp.co.rendavan.android.Logger;
import jp.co.rendavan.android.StringUtil;
import jp.co.rendavan.android.ad.AdvertisingIdClientUtil;
import jp.co.rendavan.android.net.NetUtil;
import jp.co.rendavan.android.servlet.Request;
import jp.co.rendavan.android.servlet.Response;
import jp.co.rendavan.android.servlet.Servlet;
import jp.co.rendavan.rightsegment.RightSegment;

public class IdSyncServlet extends Servlet
{
    @Override
    public void execute(Request req, Response res)
    {
        // The pattern is anchored only at the start, so /sync, /sync/ and /syncX all match.
        if(StringUtil.preg_match("^/sync/?", req.getPath()))
        {
            HashMapEX data = new HashMapEX();
            data.merge(req.getQueries());
            data.merge(new HashMapEX(RightSegment.getAll()));
            // The reply goes out before the blocking post, so the client does not wait for the
            // sync.
            res.response200("");
            sync(data);
        }
        else if(StringUtil.preg_match("^/get/?", req.getPath()))
        {
            HashMapEX data = new HashMapEX();
            data.set("advid", RSAEncodingUtil.getRsaAdid(AdvertisingIdClientUtil.getId()));
            res.response200(data);
        }
        else
        {
            res.response404();
        }
    }
    protected void sync(HashMapEX params)
    {
        NetUtil net = new NetUtil();
        net.setParam(params);
        net.setMultipart(false);
        net.setParam("idfa", AdvertisingIdClientUtil.getId());
        Logger.vardump(net.post("https://api.example/app/idsync"));
    }
}
