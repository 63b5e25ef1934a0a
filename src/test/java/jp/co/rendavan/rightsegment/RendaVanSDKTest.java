/*
 * Runs RendaVanSDK, its Cocos2d-x bridge and its deep-link activity against a RightSegmentServer
 * started fresh for each test. The server is reached through route(), which redirects the SDK's
 * https calls for hosts ending in ".example" to it. next() takes the requests the SDK sends one at
 * a time, checks the path and returns the posted fields. await() idles the main looper until a
 * background result shows up. Each test begins with the cached ad id cleared and ends with the
 * route switched off, the server closed and Resource's context dropped.
 */
package jp.co.rendavan.rightsegment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Looper;

import com.example.rightsegment.RightSegmentServer;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;

import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

import jp.co.rendavan.RendaVanSDK;
import jp.co.rendavan.RendaVanSDKCocos2dxBridge;
import jp.co.rendavan.android.Resource;
import jp.co.rendavan.android.URIUtil;
import jp.co.rendavan.rightsegment.deeplink.RightSegmentDeepLink;
import jp.co.rendavan.rightsegment.deeplink.RightSegmentMobileDeepLinkingActivity;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mobiledeeplinking.android.MobileDeepLinking;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class RendaVanSDKTest
{
    private Application app;
    private Activity activity;
    /**
     * Answers the SDK's requests; each test sets its launch answer with setLaunch.
     */
    private RightSegmentServer server;

    /**
     * The SDK posts to fixed https://*.example urls. Like a hosts entry, this sends those hosts to
     * the stand-in while a test has it running (and leaves them unknown, as offline, otherwise), so
     * the SDK's own calls run unchanged; other hosts keep the JDK's handler.
     */
    private static void route(RightSegmentServer server)
    {
        // An empty target leaves the .example hosts unknown, as if offline.
        System.setProperty("rightsegment.server", server == null ? "" : server.url(""));
        // putIfAbsent makes the factory install happen once per JVM, because
        // URL.setURLStreamHandlerFactory throws if it is called a second time.
        if(System.getProperties().putIfAbsent("rightsegment.routed", "true") == null)
        {
            try
            {
                // Created before the factory is set, so this URL keeps the JDK's own https
                // handler.
                final URL jdk = new URL("https://localhost/");
                // Returning null for other protocols leaves them on their default handlers.
                URL.setURLStreamHandlerFactory(protocol -> !protocol.equals("https") ? null : new URLStreamHandler()
                {
                    @Override
                    protected URLConnection openConnection(URL url) throws IOException
                    {
                        // Read on every connection, so route() can repoint or cut the hosts after
                        // the one-time install.
                        String to = System.getProperty("rightsegment.server", "");
                        if(!url.getHost().endsWith(".example"))
                        {
                            // Parsing against jdk reuses its handler for an https spec, so other
                            // hosts bypass this factory instead of recursing into it.
                            return new URL(jdk, url.toExternalForm()).openConnection();
                        }
                        if(to.isEmpty())
                        {
                            throw new java.net.UnknownHostException(url.getHost());
                        }
                        return new URL(to + url.getFile()).openConnection();
                    }
                });
            }
            catch(IOException e)
            {
                throw new AssertionError(e);
            }
        }
    }

    private static void await(BooleanSupplier done) throws InterruptedException
    {
        // Waits at most five seconds, idling the main looper every 10 ms so results posted there
        // get handled.
        long end = System.currentTimeMillis() + 5000;
        while(!done.getAsBoolean())
        {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private void playServices()
    {
        shadowOf(app.getPackageManager()).addPackage("com.google.android.gms");
    }

    /** as the Unity bridge does, with the game's activity. */
    private void initialize() throws InterruptedException
    {
        RendaVanSDK.initialize(activity);
        // initialize completes asynchronously; optout being set marks the point where its params
        // are in place.
        await(() -> RendaVanSDK.getParam("optout") != null);
    }

    private Map<String, String> next(String path) throws InterruptedException
    {
        // Waits up to five seconds for the next request, in arrival order.
        RightSegmentServer.Request request = server.poll(5000);
        assertEquals(path, request.path);
        return request.fields;
    }

    @Before
    public void setUp() throws IOException
    {
        app = RuntimeEnvironment.getApplication();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Cleared so that an ad id fetched in an earlier test is not reused.
        RightSegmentAsyncSupport.idfa = null;
        server = new RightSegmentServer("pocketfootballer").start();
        route(server);
    }

    @After
    public void tearDown()
    {
        // Cutting the route first makes any late SDK request fail as offline rather than reach a
        // closed server.
        route(null);
        server.close();
        // later tests start, as a new process does, with no kept context.
        Resource.initialize(null);
    }

    @Test
    public void initializeSetsDeviceParamsCountsBootsAndAddsAdId() throws Exception
    {
        // without Play services the ad id is empty and opted out.
        initialize();
        assertEquals("", RendaVanSDK.getParam("advid"));
        assertEquals("1", RendaVanSDK.getParam("optout"));
        // The first boot counts as 0; the second initialize below raises it to 1.
        assertEquals("0", RendaVanSDK.getParam("bootcnt"));

        playServices();
        initialize();
        Map<String, String> expected = new HashMap<>();
        expected.put("os", "Android");
        expected.put("osver", Build.VERSION.RELEASE);
        // The model is stored URL-encoded.
        expected.put("model", URIUtil.urlencode(Build.MODEL));
        expected.put("sdkver", "1.0.0");
        expected.put("appid", "com.melvodor.pocket_footballer");
        expected.put("appver", "1.0.0");
        expected.put("buildver", "1");
        expected.put("bootcnt", "1");
        expected.put("advid", AdvertisingIdClient.getAdvertisingIdInfo(app).getId());
        expected.put("optout", "0");
        // Exactly these ten params appear, both in RightSegment.params and through getAll.
        assertEquals(expected, RightSegment.params);
        assertEquals(expected, RendaVanSDK.getAll());
    }

    @Test
    public void storedParamsOutliveARestartAndEveryEventShapeReachesTheServer() throws Exception
    {
        playServices();
        RendaVanSDK.initialize(activity);
        // the first event, sent before the ad id is stored, carries it too.
        RendaVanSDK.sendEvent("first");
        assertEquals(AdvertisingIdClient.getAdvertisingIdInfo(app).getId(), next("/app/event").get("advid"));
        RendaVanSDK.setParam("user", "u1");
        RendaVanSDK.setParam("club", "[vip] Blue Lions");
        RendaVanSDK.setParam("kit", "{\"home\": \"blue\"}");
        // a restart: initialize starts the params in memory anew.
        initialize();
        // user is gone from memory after initialize, yet the next event still carries it, so set
        // params are stored and sent with every event.
        assertNull(RendaVanSDK.getParam("user"));

        RendaVanSDK.sendEvent("plain");
        Map<String, String> fields = next("/app/event");
        assertEquals("plain", fields.get("eventid"));
        // An event without a value sends no params field.
        assertFalse(fields.containsKey("params"));
        assertEquals("u1", fields.get("user"));
        assertEquals("[vip] Blue Lions", fields.get("club"));
        assertEquals("{\"home\": \"blue\"}", fields.get("kit"));
        assertEquals("1", fields.get("bootcnt"));
        assertEquals(AdvertisingIdClient.getAdvertisingIdInfo(app).getId(), fields.get("advid"));
        assertEquals("0", fields.get("optout"));

        RendaVanSDK.sendEvent("yes", true);
        // A boolean becomes "1" or "0"; strings and numbers go as their text.
        assertEquals("1", next("/app/event").get("params"));
        RendaVanSDK.sendEvent("no", false);
        assertEquals("0", next("/app/event").get("params"));
        RendaVanSDK.sendEvent("text", "x y");
        assertEquals("x y", next("/app/event").get("params"));
        RendaVanSDK.sendEvent("count", 7);
        assertEquals("7", next("/app/event").get("params"));

        RendaVanSDK.sendEvent("arr", new String[] {"a", "b"});
        fields = next("/app/event");
        // Arrays and lists both become JSON array text with ", " between items, plus json=arr.
        assertEquals("[\"a\", \"b\"]", fields.get("params"));
        assertEquals("arr", fields.get("json"));
        RendaVanSDK.sendEvent("list", new ArrayList<>(Arrays.asList("a", "b")));
        fields = next("/app/event");
        assertEquals("[\"a\", \"b\"]", fields.get("params"));
        assertEquals("arr", fields.get("json"));

        // a map value that is itself JSON text stays a string.
        HashMap<String, String> map = new HashMap<>();
        map.put("k", "v");
        map.put("n", "{\"x\":1}");
        RendaVanSDK.sendEvent("map", map);
        fields = next("/app/event");
        assertEquals("map", fields.get("eventid"));
        // Maps are sent as JSON object text, with json=obj.
        assertEquals("obj", fields.get("json"));
        JSONObject params = new JSONObject(fields.get("params"));
        assertEquals(2, params.length());
        assertEquals("v", params.getString("k"));
        assertEquals("{\"x\":1}", params.getString("n"));

        // sendEventJson passes the text unchanged and also marks it as obj.
        RendaVanSDK.sendEventJson("json", "{\"a\":[1]}");
        fields = next("/app/event");
        assertEquals("{\"a\":[1]}", fields.get("params"));
        assertEquals("obj", fields.get("json"));
    }

    @Test
    public void launchOpensTheAnsweredUrlWithAllParamsOnlyOnStartOne() throws Exception
    {
        playServices();
        // as a Cocos2d-x game does, with the application that RendaVanSDKApplication hands the bridge.
        RendaVanSDKCocos2dxBridge.initialize();
        await(() -> RendaVanSDK.getParam("optout") != null);
        // With launch set to 0 and no url, the info request is made without anything opening.
        server.setLaunch(0, null);
        RendaVanSDKCocos2dxBridge.launchIfNeeded();
        // The info request carries the device params, buildver among them.
        assertEquals("1", next("/app/info").get("buildver"));

        // tasks finish in order: once the second has opened the browser, the first opened nothing.
        server.setLaunch(1, server.url("/landing?from=rs"));
        RendaVanSDKCocos2dxBridge.launchIfNeeded();
        next("/app/info");
        await(() -> shadowOf(app).peekNextStartedActivity() != null);
        Intent view = shadowOf(app).getNextStartedActivity();
        // Exactly one activity was started across both launch checks.
        assertNull(shadowOf(app).getNextStartedActivity());
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        Uri uri = view.getData();
        // The opened url keeps the answered scheme, host and path.
        assertEquals(server.url("/landing"), uri.getScheme() + "://" + uri.getEncodedAuthority() + uri.getPath());
        assertEquals("rs", uri.getQueryParameter("from"));
        Map<String, String> all = RendaVanSDK.getAll();
        // Its query holds the answered "from" plus every SDK param, hence one more name than
        // getAll returns.
        assertEquals(all.size() + 1, uri.getQueryParameterNames().size());
        for(Map.Entry<String, String> param : all.entrySet())
        {
            assertEquals(param.getValue(), uri.getQueryParameter(param.getKey()));
        }
        // Once launched, a further launchIfNeeded sends no request, as shown by the 300 ms poll
        // finding nothing.
        assertTrue(RightSegmentLaunchSupport.isLaunched());

        RendaVanSDK.launchIfNeeded();
        assertNull(server.poll(300));
    }

    @Test
    public void deepLinksOpenTheAnsweredLinkOrTheOriginalOnError() throws Exception
    {
        // A link in the deep-link scheme, with an extra that should reach the opened activity.
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("pocketfootballer-link://stage/3?x=1")).putExtra("ref", "mail");
        Robolectric.buildActivity(RightSegmentMobileDeepLinkingActivity.class, link).create();
        Map<String, String> fields = next("/app/deeplink");
        // The posted deeplink is the full incoming uri, sent along with the device params.
        assertEquals("pocketfootballer-link://stage/3?x=1", fields.get("deeplink"));
        assertEquals("com.melvodor.pocket_footballer", fields.get("appid"));
        assertEquals("0", fields.get("optout"));
        await(() -> shadowOf(app).peekNextStartedActivity() != null);
        Intent open = shadowOf(app).getNextStartedActivity();
        assertEquals(MobileDeepLinking.class.getName(), open.getComponent().getClassName());
        // The answered link is opened in MobileDeepLinking, and the incoming intent's extras are
        // kept.
        assertEquals("pocketfootballer://stage/3?x=1", open.getDataString());
        assertEquals("mail", open.getStringExtra("ref"));

        // Called with an activity that has no link, it posts an empty deeplink and opens the bare
        // scheme.
        RightSegmentDeepLink.rightSegmentDeepLink(activity);
        assertEquals("", next("/app/deeplink").get("deeplink"));
        await(() -> shadowOf(app).peekNextStartedActivity() != null);
        open = shadowOf(app).getNextStartedActivity();
        assertEquals(MobileDeepLinking.class.getName(), open.getComponent().getClassName());
        assertEquals("pocketfootballer://", open.getDataString());

        // the server can't be reached.
        route(null);
        Robolectric.buildActivity(RightSegmentMobileDeepLinkingActivity.class, link).create();
        await(() -> shadowOf(app).peekNextStartedActivity() != null);
        open = shadowOf(app).getNextStartedActivity();
        assertEquals(MobileDeepLinking.class.getName(), open.getComponent().getClassName());
        // When the server is unreachable, the incoming link is opened as it came.
        assertEquals(link.getData(), open.getData());
    }
}
