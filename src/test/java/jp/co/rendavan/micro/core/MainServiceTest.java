/*
 * Tests MainService's loopback HTTP server on port 10318 and, separately, the Client and Request
 * classes that parse its requests. The first test installs a Play services package so an
 * advertising id exists, then starts the service. It talks to the service over raw sockets through
 * get(), which retries until the server accepts and reads each answer to the end of the stream;
 * body() cuts the headers off. The second test feeds a request line straight into Client and
 * Request without the service.
 */
package jp.co.rendavan.micro.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.ConnectException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Base64;

import javax.crypto.Cipher;

import jp.co.rendavan.android.server.Client;
import jp.co.rendavan.android.servlet.Request;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class MainServiceTest
{
    /**
     * Kept in a field so that stop() can destroy a service a failed test left running, freeing the
     * port for the next test.
     */
    private ServiceController<MainService> service;

    @After
    public void stop()
    {
        if(service != null)
        {
            service.destroy();
        }
    }

    @Test
    public void servesIdSyncOnLoopbackUntilDestroyed() throws Exception
    {
        Context context = RuntimeEnvironment.getApplication();
        // With Play services installed as a package, the service has an advertising id to report.
        PackageInfo gms = new PackageInfo();
        gms.packageName = "com.google.android.gms";
        gms.applicationInfo = new ApplicationInfo();
        gms.applicationInfo.packageName = gms.packageName;
        shadowOf(context.getPackageManager()).installPackage(gms);
        // startCommand(0, 1) passes no flags and start id 1.
        service = Robolectric.buildService(MainService.class).create().startCommand(0, 1);

        String get = get("/get");
        assertTrue(get, get.startsWith("HTTP/1.0 200 "));
        // advid is the ad id, RSA-encrypted with PKCS#1 padding and Base64-encoded; decrypting it
        // with the test resource's private key must give the id back.
        String advid = new JSONObject(body(get)).getString("advid");
        Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        // The PEM armor lines are removed and the MIME decoder skips line breaks, leaving PKCS#8
        // key bytes.
        cipher.init(Cipher.DECRYPT_MODE, KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(Base64.getMimeDecoder().decode(
                read(getClass().getResourceAsStream("/jp/co/rendavan/micro/http/idsync/private.pem")).replaceAll("-----[^-]+-----", "")))));
        assertEquals(AdvertisingIdClient.getAdvertisingIdInfo(context).getId(),
                new String(cipher.doFinal(Base64.getDecoder().decode(advid)), StandardCharsets.UTF_8));

        String sync = get("/sync?a=1");
        assertTrue(sync, sync.startsWith("HTTP/1.0 200 "));
        // /sync answers 200 with an empty body; an unknown path gets 404.
        assertEquals("", body(sync));
        assertTrue(get("/other").startsWith("HTTP/1.0 404 "));

        // a peer other than 127.0.0.1 is closed on without an answer.
        try(Socket socket = new Socket())
        {
            socket.bind(new InetSocketAddress("127.0.0.2", 0));
            socket.connect(new InetSocketAddress("127.0.0.1", 10318));
            socket.setSoTimeout(5000);
            // -1 means the server closed the connection without writing; the timeout turns a hang
            // into a failure.
            assertEquals(-1, socket.getInputStream().read());
        }

        service.destroy();
        // Nulled so that stop() does not destroy the service a second time.
        service = null;
        try(Socket socket = new Socket("127.0.0.1", 10318))
        {
            fail("still listening");
        }
        catch(ConnectException expected)
        {
        }
    }

    @Test
    public void readsPathAndDecodedQuery() throws Exception
    {
        // Uses a backlog of 1 on an ephemeral loopback port; accept returns the server side of
        // peer's connection.
        try(ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress()); Socket peer = new Socket("127.0.0.1", server.getLocalPort());
            Socket socket = server.accept())
        {
            peer.getOutputStream().write("GET /sync?x=a%20b&y=%E3%81%82&z HTTP/1.1\r\nHost: localhost\r\n\r\n".getBytes(StandardCharsets.UTF_8));
            Client client = new Client(socket);
            client.read();
            Request request = new Request(client);
            assertEquals("/sync", request.getPath());
            // %20 decodes to a space, and %E3%81%82 decodes as UTF-8 to U+3042.
            assertEquals("a b", request.getQueries().get("x"));
            assertEquals("\u3042", request.getQueries().get("y"));
            // A key without "=" maps to the empty string.
            assertEquals("", request.getQueries().get("z"));
        }
    }

    private static String get(String path) throws Exception
    {
        // Makes up to 101 attempts 100 ms apart, about ten seconds, since the server may not be
        // listening yet after startCommand; only ConnectException is retried.
        for(int i = 0; ; i++)
        {
            try(Socket socket = new Socket("127.0.0.1", 10318))
            {
                socket.setSoTimeout(10000);
                socket.getOutputStream().write(("GET " + path + " HTTP/1.1\r\nHost: 127.0.0.1\r\n\r\n").getBytes(StandardCharsets.UTF_8));
                // Reading to the end of the stream relies on the server closing the connection
                // after one answer.
                return read(socket.getInputStream());
            }
            catch(ConnectException ex)
            {
                if(i == 100)
                {
                    throw ex;
                }
                Thread.sleep(100);
            }
        }
    }

    private static String body(String response)
    {
        // Returns everything after the first blank line; with no blank line, indexOf gives -1 and
        // the cut starts at index 3.
        return response.substring(response.indexOf("\r\n\r\n") + 4);
    }

    private static String read(InputStream in) throws Exception
    {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        in.transferTo(out);
        return out.toString("UTF-8");
    }
}
