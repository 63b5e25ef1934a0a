/*
 * Holds the advertising ID and the limit-ad-tracking flag in static fields and fills them on a
 * background thread. The initialize overloads must be called on the main thread, where they create
 * a Handler bound to its looper. The worker thread calls process to store both values. Then done
 * posts the caller's Runnable or Listener back through that Handler, so the callback runs on the
 * main thread after the fields are set.
 */
package jp.co.rendavan.android.ad;

import android.os.Handler;
import android.os.Looper;

public class Idfa
{
    public static String idfa = null;
    /**
     * Starts as true until a lookup stores the real flag.
     */
    public static boolean limit = true;

    public interface Listener
    {
        /**
         * 広告IDが取得できた時のコールバックです.
         * @param idfa 広告IDが渡されます.
         * @param limit 端末設定で広告追跡が制限されている場合は true が渡されます.
         */
        public abstract void onIDFAReady(final String idfa, boolean limit);
    }
    public static void initialize()
    {
        initialize((Listener)null);
    }
    public static boolean initialize(Runnable runnable)
    {
        // Off the main thread nothing is started and false is returned, so the Handler below is
        // always bound to the main looper.
        if(Looper.myLooper() != Looper.getMainLooper())
        {
            return false;
        }
        final Handler handler = new Handler();
        Runnable runner = new Runnable()
        {
            public void run()
            {
                Idfa.process();
                // A null runnable still stores the values, but no callback is posted.
                if(runnable != null)
                {
                    Idfa.done(handler, runnable);
                }
            }
        };
        Thread thread = new Thread(runner);
        thread.start();
        return true;
    }
    public static boolean initialize(final Listener listener)
    {
        if(Looper.myLooper() != Looper.getMainLooper())
        {
            return false;
        }
        final Handler handler = new Handler();
        Runnable runner = new Runnable()
        {
            public void run()
            {
                Idfa.process();
                if(listener != null)
                {
                    Idfa.done(handler, listener);
                }
            }
        };
        Thread thread = new Thread(runner);
        thread.start();
        return true;
    }
    protected static boolean process()
    {
        return AdvertisingIdClientUtil.execute();
    }
    protected static boolean done(Handler handler, final Listener listener)
    {
        // Wraps the listener in a Runnable that reads the static fields when it runs, not when it
        // is posted. Returns false if either argument is null.
        return handler != null && listener != null ? done(handler, new Runnable()
        {
            public void run()
            {
                listener.onIDFAReady(idfa, limit);
            }
        }):false;
    }
    protected static boolean done(Handler handler, Runnable runnable)
    {
        if(handler == null)
        {
            return false;
        }
        // A null runnable still returns true when a handler exists.
        if(runnable != null)
        {
            handler.post(runnable);
        }
        return true;
    }
    public static void setIdfa(String idfa)
    {
        Idfa.idfa = idfa;
    }
    public static void setLimit(boolean limit)
    {
        Idfa.limit = limit;
    }
}
